package translator;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;
import translator.xliff.XLIFF;

/**
 * Class to manage translation resources
 *   (<code>Resources</code>, for example: dictionaries,
 * web pages, etc.)
 */
public class ResourceView {

    private MainView topui;
    private TabView tview;
    private Resource resource;
    
    /**
     * Builds a menu from the resource folder tree and, for the top-level call only, appends the
     * fixed Tools entries. Subfolders become submenus and ".res" files become items that load that
     * resource. The path must be a listable directory, since its entries are sorted and walked
     * directly. Call with pos 0 for the root menu; any other value builds only the folder and file
     * part.
     */
    private void setResources(File path, JMenu rmenu, int pos){
                                                                
            // Each subdirectory replaces this parameter with itself in the loop below, so path
            // must not be used as the original folder after this point.
            File[] listOfFiles = path.listFiles();
            // The entries are sorted by path name, but directories are inserted at index 0 further
            // down, so submenus appear in reverse sorted order above the file items. For example,
            // folders A, B and C end up listed as C, B, A.
            Arrays.sort(listOfFiles);
            // level is 0 only for the top-level call. It decides whether Glossaries is skipped,
            // whether folder icons are shown, and whether the fixed Tools entries are added.
            int level = pos;
            for (int i = 0; i < listOfFiles.length; i++){
                path = listOfFiles[i];
                String oname = path.getName();
                if (path.isDirectory()){
                    String mname = "";
                    if (oname.equals("Glossaries") && level == 0){
                        // the top-level "Glossaries" folder is not listed
                        continue;
                    }
                    
                    // The known folder names are replaced with localized labels. Any other folder
                    // keeps its file-system name as the menu text.
                    if (oname.equals("Dictionaries")){
                        oname = ResourceBundle.getBundle("translator/Bundle", 
                        AppPreferences.getUserLocale()).getString("DICTIONARIES");;
                    }else if (oname.equals("Internet")){
                        oname = ResourceBundle.getBundle("translator/Bundle", 
                        AppPreferences.getUserLocale()).getString("WEB");;
                        // Only the Web and Images submenus get a component name. Other folder
                        // menus stay unnamed.
                        mname = "MenuToolsWeb";
                    }else if (oname.equals("Images")){
                        oname = ResourceBundle.getBundle("translator/Bundle", 
                        AppPreferences.getUserLocale()).getString("IMAGES");
                        mname = "MenuToolsImages";
                    }else if (oname.equals("Examples")){
                        oname = ResourceBundle.getBundle("translator/Bundle", 
                        AppPreferences.getUserLocale()).getString("EXAMPLES");
                    }   
                    JMenu jms = new JMenu(oname);
                    if (!mname.isEmpty())
                        jms.setName(mname);
                    // Inserting at 0 puts folder submenus ahead of any ".res" items already added
                    // to this menu.
                    rmenu.insert(jms, 0);
                    // Top-level folders are shown without an icon. Nested folders get a folder
                    // icon sized and coloured like the menu font.
                    if (level > 0){
                        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FOLDER, jms.getFont().getSize(), jms.getForeground());
                        jms.setIcon(ficon);
                    }
                    // The child level is i+1, which is at least 1. Nested menus therefore never
                    // get the Tools entries, and a nested folder named Glossaries is still listed.
                    setResources(path, jms, i+1);
                }else if (oname.endsWith(".res")){
                    // The label is the file name without its last extension, so "glossary.en.res"
                    // becomes "glossary.en".
                    String fname = oname.substring(0, oname.lastIndexOf("."));
                    String dictionaryPath = path.getPath();
                    JMenuItem jch;
                    // The action keeps its own copy of the file path in a field, so each item
                    // loads the file it was built from. That field shadows the loop variable
                    // inside actionPerformed.
                    jch = new JMenuItem(new AbstractAction(fname) {
                        String name = fname;
                        String path = dictionaryPath;
                        @Override
                        public void actionPerformed(ActionEvent event) {
                           topui.getResourceLoader().prepareResources(path);
                        }
                    }); 
                    // i counts every directory entry, including folders and skipped files, so a
                    // separator goes before whichever ".res" item sits at index 6, 12, 18 and so
                    // on. It does not come after every six items.
                    if (i>0 && i%6 == 0){
                        rmenu.addSeparator();
                    }
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_WEB, jch.getFont().getSize(), jch.getForeground());
                    jch.setIcon(ficon);
                    rmenu.add(jch);
                }
            }
            
            // The fixed Tools entries are built only once, for the root menu. Everything added
            // with add() lands below the resource folders and files.
            if (level == 0){
                final JCheckBoxMenuItem swsMenu;
                String oname = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SWS");
                swsMenu = new JCheckBoxMenuItem(oname);
                swsMenu.setName("MenuToolsSimultaneousWebSearch");
                swsMenu.setSelected(AppPreferences.sws);
                swsMenu.addActionListener(new ActionListener(){
                   public void actionPerformed(ActionEvent e){
                       JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                       AppPreferences.sws = item.isSelected();
                   }
                });
                // This is inserted only after the loop, so the check box goes above the folder
                // submenus, which were themselves inserted at index 0.
                rmenu.insert(swsMenu, 0);
                // The separator at index 1 divides the check box from the folder submenus below
                // it.
                rmenu.insertSeparator(1);
                JMenuItem jmi = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD WEB RESOURCE") + "...") {
                    public void actionPerformed(ActionEvent event) {
                        addOnlineResource();
                    }
                });
                jmi.setName("MenuToolsAddResource");
                JMenuItem jmi2 = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD IMAGE") + "...") {
                    public void actionPerformed(ActionEvent event) {
                        addImageResource();
                    }
                });
                jmi2.setName("MenuToolsAddResource");
                JMenuItem jmwebimport = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT WEB RESOURCE INFO") + "...") {
                    public void actionPerformed(ActionEvent event) {
                         // When JavaFX is available its file chooser is used. Otherwise the Swing
                         // chooser in the else branch does the same job on the event thread.
                         if (AppPreferences.isJavaFXReady()){
                              // The JavaFX chooser has to be created and shown on the JavaFX
                              // application thread.
                              Platform.runLater(new Runnable(){
                                  public void run(){
                                        try{                              
                                                final javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
                                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", 
                                                AppPreferences.getUserLocale()).getString("CHOOSE FILE"));
                                                 // The chooser has no owner window, so it is not tied
                                                 // to the main frame.
                                                 File file = fileChooser.showOpenDialog(null);
                                                if (file != null){
                                                    // The dialog and menu refresh are Swing work, so
                                                    // they are handed back to the Swing event thread.
                                                    SwingUtilities.invokeLater(new Runnable(){
                                                        public void run(){
                                                             // The existence check runs on the Swing thread just
                                                             // before the dialog opens. A file removed in between
                                                             // is ignored silently.
                                                             if (file.exists()){           
                                                                    String ipath = file.getPath();
                                                                    NewResource dlg = new NewResource(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESOURCE INFORMATION"), ipath, 10);
                                                                    Dimension dlgSize = dlg.getPreferredSize();
                                                                    Dimension frmSize = topui.getSize();
                                                                    Point loc = topui.getLocationOnScreen();
                                                                    // Centres the dialog over the main frame. For a
                                                                    // frame of 800x600 at (100,50) and a dialog of
                                                                    // 400x300, the dialog goes to (300,200).
                                                                    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                                                                    dlg.setVisible(true);
                                                                    // The resource menu is rebuilt only when the dialog
                                                                    // was approved, so a cancelled import leaves it
                                                                    // unchanged.
                                                                    if (dlg.approve){
                                                                        refreshResourceMenu();
                                                                    }
                                                             }
                                                        }
                                                    });
                                                }             
                                            }catch(Exception ex){
                                                // The message is captured on the JavaFX thread and
                                                // shown on the Swing thread, because the Swing
                                                // dialog must not be opened from the JavaFX thread.
                                                String s = ex.getMessage();
                                                SwingUtilities.invokeLater(new Runnable(){
                                                    public void run(){
                                                            JOptionPane.showMessageDialog(topui, s);
                                                    }
                                                });
                                            }
                                  }
                             });    
                         }else{
                                // This branch runs directly on the Swing event thread, so no
                                // thread hand-off is needed.
                                JFileChooser jch = new JFileChooser();    
                                jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE FILE"));
                                jch.setFileSelectionMode(JFileChooser.FILES_ONLY);
                                int result = jch.showOpenDialog(topui);
                                // Cancelling the chooser or closing it does nothing.
                                if (JFileChooser.APPROVE_OPTION ==  result){
                                    File file = jch.getSelectedFile();
                                    if (file != null && file.exists()){
                                        String ipath = file.getPath();
                                             NewResource dlg = new NewResource(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESOURCE INFORMATION"), ipath, 10);
                                             Dimension dlgSize = dlg.getPreferredSize();
                                             Dimension frmSize = topui.getSize();
                                             Point loc = topui.getLocationOnScreen();
                                             dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                                             dlg.setVisible(true);
                                             if (dlg.approve){
                                                  refreshResourceMenu();
                                             }
                                    }
                                }                                
                         }
                    }
                });
                jmwebimport.setName("MenuToolsImportWebResourceInfo");
                JMenuItem jminfo = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT RESOURCE INFO")) {
                    public void actionPerformed(ActionEvent event) {
                        // This does nothing when no resource tab is current or the resource has no
                        // info path.
                        Resource res = tview.getCurrentResource();
                        if (res == null)
                            return;
                        String ipath = res.getInfoPath();
                        if (ipath == null)
                            return;
                        editResourceInfo(ipath);
                    }
                });
                jminfo.setName("MenuToolsEditResourceInfo");
                JMenuItem jmsave = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE RESOURCE")) {
                    public void actionPerformed(ActionEvent event) {
                        Resource resource = tview.getCurrentResource();
                        if (resource != null)
                            resource.saveResource();
                    }
                });
                jmsave.setName("MenuToolsSaveResource");
                // The preview, movie and target-highlight entries are added only when JavaFX is
                // ready, because they depend on the JavaFX chooser or JavaFX views.
                if (AppPreferences.isJavaFXReady()){
                    JMenuItem realTimeLocalPreviewMenuItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN HTML PAGE FOR PREVIEW...")) {
                        public void actionPerformed(ActionEvent event) {
                            Platform.runLater(new Runnable(){
                                public void run(){
                                    final javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
                                    fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE DOCUMENT"));
                                    // All three preview choosers share sourcePreviewDirectory as
                                    // their starting folder.
                                    File f = new File(AppPreferences.sourcePreviewDirectory);
                                    // A stored folder that no longer exists or can't be read is
                                    // ignored, and the chooser opens at its default location.
                                    if (f.isDirectory() && f.canRead()){
                                        fileChooser.setInitialDirectory(f);
                                    }
                                    File file = fileChooser.showOpenDialog(null);
                                    if (file != null){
                                        // Remembering the parent folder makes the next preview,
                                        // LibreOffice or movie chooser open in the same place.
                                        AppPreferences.sourcePreviewDirectory = file.getParent();
                                        try{
                                            // A local file is turned into a file: URL so it can be
                                            // loaded as a web resource.
                                            String url = file.toURI().toURL().toExternalForm();
                                            topui.getResourceLoader().prepareWebResource(url, "Source Preview", false, false, 0);
                                        }catch(MalformedURLException ex){
                                            JOptionPane.showMessageDialog(topui, ex.getMessage());
                                            Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
                                        }                     
                                    }
                                }
                            });
                        }
                    });
                    realTimeLocalPreviewMenuItem.setName("MenuToolsOpenHTMLPageForSrcPreview");
                    JMenuItem realTimeLibreOfficePreviewMenuItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN LIBREOFFICE FOR PREVIEW..."))  {
                        public void actionPerformed(ActionEvent event) {
                            // These checks run on the Swing thread before any JavaFX work is
                            // queued.
                            if (!isLibreOfficeAvailable()) {
                                JOptionPane.showMessageDialog(topui, "Install and choose LibreOffice in Preferences > Application connection.");
                                return;
                            } 
                            Project project = topui.getProjectView().getProject();
                            // When the project's LibreOffice mode is 1, the user only gets a
                            // message and no chooser is opened.
                            if (project != null && project.getLibreOfficeMode() == 1){
                                JOptionPane.showMessageDialog(topui, "LibreOffice document set in real-time preview.");
                                return;
                            }      
                                Platform.runLater(new Runnable(){
                                    public void run(){
                                        final javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
                                        fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN LIBREOFFICE DOCUMENT")); 
                                        File f = new File(AppPreferences.sourcePreviewDirectory);
                                        if (f.isDirectory() && f.canRead()){
                                            fileChooser.setInitialDirectory(f);
                                        }
                                        File file = fileChooser.showOpenDialog(null);
                                        if (file != null){
                                            AppPreferences.sourcePreviewDirectory = file.getParent();
                                            openOOForPreview(file.getPath());
                                        }
                                    }
                                });    
                        }
                    });
                    realTimeLibreOfficePreviewMenuItem.setName("MenuToolsLibreOfficeForSrcPreview");
                    JMenuItem videoResourceMenuItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MOVIE") + "...") {
                        public void actionPerformed(ActionEvent event) {
                            Platform.runLater(new Runnable(){
                                public void run(){
                                    final javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
                                    fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MOVIE"));
                                    File f = new File(AppPreferences.sourcePreviewDirectory);
                                    if (f.isDirectory() && f.canRead()){
                                        fileChooser.setInitialDirectory(f);
                                    }                                   
                                    File file = fileChooser.showOpenDialog(null);
                                    if (file != null){
                                        AppPreferences.sourcePreviewDirectory = file.getParent();
                                        topui.getResourceLoader().prepareVideoResource(file);
                                    }
                                }
                            });
                        }
                    });
                    // This check box has no component name, unlike most items in this menu.
                    JCheckBoxMenuItem reviewTargetSegments = new JCheckBoxMenuItem();
                    reviewTargetSegments.setSelected(AppPreferences.reviewTargetSegments);
                    reviewTargetSegments.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIGHLIGHT TARGET SEGMENTS"));
                    reviewTargetSegments.addItemListener(
                        new ItemListener() {
                            public void itemStateChanged(ItemEvent e) {
                                // 1 is ItemEvent.SELECTED, so the preference follows the check box
                                // state.
                                if (e.getStateChange() == 1){
                                    AppPreferences.reviewTargetSegments = true;
                                }else{
                                    AppPreferences.reviewTargetSegments = false;
                                }
                            }
                        });
                    rmenu.add(reviewTargetSegments);
                    rmenu.add(realTimeLibreOfficePreviewMenuItem);
                    rmenu.add(realTimeLocalPreviewMenuItem);
                    rmenu.add(videoResourceMenuItem);
                    rmenu.addSeparator();    
                }
                // The Notepad submenu is added to the menu now and filled in afterwards. Swing
                // shows the later items because the submenu object is shared.
                JMenu notepadMenu = new JMenu("Notepad");
                notepadMenu.setName("MenuToolsNotepad");
                rmenu.add(notepadMenu); 
                rmenu.addSeparator();
                JMenuItem documentNoteItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT NOTE"));
                documentNoteItem.setName("MenuToolsNotepadDocumentNote");
                documentNoteItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                         String s = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT NOTE");
                         // The Document Note tab is found by its localized title. It is opened
                         // only when no tab with that title exists, so at most one is created from
                         // here.
                         if (!topui.getTabView().selectTab(s))
                             openDocumentNote(true);
                   }
                });
                notepadMenu.add(documentNoteItem); 
                notepadMenu.addSeparator();
                newDocumentItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW DOCUMENT..."));
                newDocumentItem.setName("MenuToolsNotepadNewDocument");
                
                // An accelerator is set only when the key preferences return a key stroke for this
                // id. Otherwise the item has none. The same pattern is used for the ids below.
                KeyStroke ks = KeyPreferences.getKeyStroke("k53");
                if (ks != null)
                    newDocumentItem.setAccelerator(ks);
                newDocumentItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                       ResourceView rview = topui.getResourceView();
                       rview.newTextDocument(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW"));
                   }
                });
                notepadMenu.add(newDocumentItem);
                JMenuItem newClipDoc = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW DOCUMENT FROM CLIPBOARD"));
                newClipDoc.setName("MenuToolsNotepadNewDocumentFromClipboard");
                newClipDoc.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                       ResourceView rview = topui.getResourceView();
                       rview.importClipboardText();
                   }
                });
                notepadMenu.add(newClipDoc);
                openDocumentItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN DOCUMENT..."));
                openDocumentItem.setName("MenuToolsNotepadOpenDocument");
                openDocumentItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        DocumentChooser ch = new DocumentChooser(topui);
                        ch.fileOpen();
                   }
                });
                notepadMenu.add(openDocumentItem);
                openImageDocumentItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN IMAGE DOCUMENT..."));
                openImageDocumentItem.setName("MenuToolsNotepadOpenImageDocument");
                ks = KeyPreferences.getKeyStroke("k55");
                if (ks != null)
                    openImageDocumentItem.setAccelerator(ks);
                openImageDocumentItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                       ResourceView rview = topui.getResourceView();
                       rview.openImageResource();
                   }
                });
                notepadMenu.add(openImageDocumentItem);
                final JMenuItem view = new JMenuItem();
                view.setName("MenuToolsNotepadViewDocument");
                view.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VIEW DOCUMENT"));
                view.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e){
                            topui.getResourceView().viewDocument();
                    }
                });                
                notepadMenu.add(view);
                printItem = new JMenuItem();
                printItem.setName("MenuToolsNotepadPrint");
                ks = KeyPreferences.getKeyStroke("k56");
                if (ks != null)
                    printItem.setAccelerator(ks);
                printItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRINT"));
                printItem.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e){
                            // With a resource tab current, that resource is printed. Otherwise the
                            // main text component is printed.
                            Resource resource = topui.getTabView().getCurrentResource();
                            if (resource != null)
                                resource.printResource();
                            else
                                topui.printTextComponent();
                    }
                });                
                notepadMenu.add(printItem);
                JMenuItem saveAsDoc = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE DOCUMENT AS..."));
                saveAsDoc.setName("MenuToolsNotepadSaveDocumentAs");
                saveAsDoc.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        ResourceView rview = topui.getResourceView();
                        rview.saveAsTextResource();
                   }
                });
                JMenuItem menuItemEncoding = new JMenuItem();
                menuItemEncoding.setName("MenuToolsNotepadCharacterEncoding");
                menuItemEncoding.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHARACTER ENCODING"));
                menuItemEncoding.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        EnChooser dlg = new EnChooser(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHARACTER ENCODING"), true);
                        Dimension dlgSize = dlg.getPreferredSize();
                        Dimension frmSize = topui.getSize();
                        Point loc = topui.getLocationOnScreen();
                        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                        dlg.setVisible(true);
                   }
                });
                notepadMenu.add(saveAsDoc);
                notepadMenu.addSeparator();
                notepadMenu.add(menuItemEncoding);
                JMenu menuPlaceable = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS"));
                menuPlaceable.setName("MenuToolsNonTransFrags");
                replaceCharsItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE CHARS AT SOURCE TRANSFER"));
                replaceCharsItem.setName("MenuToolsNonTransFragsReplaceCharsAtSrcTransfer");
                ks = KeyPreferences.getKeyStroke("k19");
                if (ks != null)
                    replaceCharsItem.setAccelerator(ks);
                replaceCharsItem.setSelected(AppPreferences.replaceAtTransfer);
                replaceCharsItem.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e){
                        JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                        AppPreferences.replaceAtTransfer = item.isSelected();
                    }
                });
                menuPlaceable.add(replaceCharsItem);
                menuPlaceable.addSeparator();
                transferPlaceablesItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LIST NON-TRANSLATABLE FRAGMENTS")); 
                transferPlaceablesItem.setName("MenuToolsNonTransFragsList");
                ks = KeyPreferences.getKeyStroke("k20");
                if (ks != null)
                    transferPlaceablesItem.setAccelerator(ks);                
                transferPlaceablesItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        // Positions the popup a quarter of the way across and halfway down the
                        // frame. For a 1000x800 frame at (0,0): w=500, x=250, y=400.
                        Dimension frmSize = topui.getSize();
                        Point loc = topui.getLocation();
                        int w = frmSize.width/2;
                        int x = w - w/2 + loc.x;
                        int y = frmSize.height/2 + loc.y;
                        topui.getTargetView().showPlaceablesPopUp(topui, x, y);
                   }
                });
                menuPlaceable.add(transferPlaceablesItem);
                addPlaceableItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD SELECTION TO NON-TRANSLATABLE FRAGMENTS"));
                addPlaceableItem.setName("MenuToolsNonTransFragsAddSelection");
                ks = KeyPreferences.getKeyStroke("k21");
                if (ks != null)
                    addPlaceableItem.setAccelerator(ks);   
                addPlaceableItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        topui.getWorkflowView().addToPlaceables();
                   }
                });
                menuPlaceable.add(addPlaceableItem);
                menuPlaceable.addSeparator();
    
                JCheckBoxMenuItem showHiddenPlaceablesItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW HIDDEN NON-TRANSLATABLE FRAGMENTS"));
                showHiddenPlaceablesItem.setSelected(AppPreferences.showHiddenPlaceables);
                showHiddenPlaceablesItem.addItemListener(
                   new ItemListener() {
                      public void itemStateChanged(ItemEvent e) {
                        int i = e.getStateChange();
                        if (i == ItemEvent.SELECTED)
                            AppPreferences.showHiddenPlaceables = true;
                        else
                            AppPreferences.showHiddenPlaceables = false;
                        // After the preference changes, the current project's translation units
                        // are checked again so the display follows the new setting.
                        Project project = topui.getProjectView().getProject();
                        if (project != null){
                            XLIFF xliff = project.getXLIFF();
                            if (xliff != null){
                                // A negative index means no unit is selected. The check start is
                                // then left as it was before the next unit is checked.
                                int current = xliff.getView().getCurrentTUIndex();
                                if (current >= 0)
                                    xliff.getWorkflow().setCheckStart(current);
                                xliff.getWorkflow().checkNextTU();
                            }
                        }
                      }
                   });
                menuPlaceable.add(showHiddenPlaceablesItem);
                JCheckBoxMenuItem matchHiddenPlaceablesItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MATCH HIDDEN NON-TRANSLATABLE FRAGMENTS"));
                matchHiddenPlaceablesItem.setSelected(AppPreferences.matchHiddenPlaceables);
                matchHiddenPlaceablesItem.addItemListener(
                  new ItemListener() {
                      public void itemStateChanged(ItemEvent e) {
                        int i = e.getStateChange();
                        if (i == ItemEvent.SELECTED)
                            AppPreferences.matchHiddenPlaceables = true;
                        else
                            AppPreferences.matchHiddenPlaceables = false;
                      }
                   });
                menuPlaceable.add(matchHiddenPlaceablesItem);
                JMenuItem editPlaceablesItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT NON-TRANSLATABLE FRAGMENTS"));
                editPlaceablesItem.setName("MenuToolsNonTransFragsEdit");
                editPlaceablesItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        topui.getResourceView().editPlaceables();
                   }
                });
                menuPlaceable.addSeparator();
                menuPlaceable.add(editPlaceablesItem);
                JMenuItem reloadPlaceablesItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RELOAD NON-TRANSLATABLE FRAGMENTS"));
                reloadPlaceablesItem.setName("MenuToolsNonTransFragsReload");
                reloadPlaceablesItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        Placeables.loadPlaceables();
                   }
                });
                menuPlaceable.add(reloadPlaceablesItem);
                rmenu.add(menuPlaceable);
                JMenu menuTextShortCuts = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TEXT SHORTCUTS"));
                menuTextShortCuts.setName("MenuToolsTextShorcuts");
                textShortcutsItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD SELECTION TO TEXT SHORTCUTS")); 
                textShortcutsItem.setName("MenuToolsTextShorcutsAddSelection");
                ks = KeyPreferences.getKeyStroke("k36");
                if (ks != null)
                    textShortcutsItem.setAccelerator(ks);                  
                textShortcutsItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                       JTextPane pane = topui.getTargetPane();
                       // With no selection, the shortcut list is shown instead of adding an empty
                       // entry.
                       String word = pane.getSelectedText();
                       if (word == null){
                           TextShortcuts ts = getTextShortcuts();
                           ts.showShortcuts();
                       }else{
                           TextShortcuts ts = getTextShortcuts();
                           ts.addShortcut(word);
                           // Moving the caret to the selection end collapses the selection, so the
                           // same text is not added twice by a repeated key press.
                           pane.setCaretPosition(pane.getSelectionEnd());
                       }
                   }
                });
                JMenuItem listTextShortcutsItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LIST TEXT SHORTCUTS")); 
                listTextShortcutsItem.setName("MenuToolsTextShorcutsList");
                listTextShortcutsItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                       TextShortcuts ts = getTextShortcuts();
                       ts.showShortcuts();
                   }
                });
                JCheckBoxMenuItem changeStraightQuotesToGuillemetsFrench = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHANGE DOUBLE STRAIGHT QUOTES TO GUILLEMETS IN FRENCH"));
                changeStraightQuotesToGuillemetsFrench.setSelected(AppPreferences.changeQuotesToGuillemetsFrench);
                changeStraightQuotesToGuillemetsFrench.addItemListener(
                  new ItemListener() {
                      public void itemStateChanged(ItemEvent e) {
                        int i = e.getStateChange();
                        if (i == ItemEvent.SELECTED)
                            AppPreferences.changeQuotesToGuillemetsFrench = true;
                        else
                            AppPreferences.changeQuotesToGuillemetsFrench = false;
                      }
                   });
                JCheckBoxMenuItem addNonBreakingSpaceFrench = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD NON-BREAKING SPACE BEFORE FRENCH PUNCTUATION CHARACTERS"));
                addNonBreakingSpaceFrench.setSelected(AppPreferences.addNonBreakingSpaceFrench);
                addNonBreakingSpaceFrench.addItemListener(
                  new ItemListener() {
                      public void itemStateChanged(ItemEvent e) {
                        int i = e.getStateChange();
                        if (i == ItemEvent.SELECTED)
                            AppPreferences.addNonBreakingSpaceFrench = true;
                        else
                            AppPreferences.addNonBreakingSpaceFrench = false;
                      }
                   });
                menuTextShortCuts.add(textShortcutsItem);
                menuTextShortCuts.add(listTextShortcutsItem);
                menuTextShortCuts.addSeparator();
                menuTextShortCuts.add(changeStraightQuotesToGuillemetsFrench);
                menuTextShortCuts.add(addNonBreakingSpaceFrench);
                rmenu.add(menuTextShortCuts);
                JMenu menuAbbreviations = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ABBREVIATIONS"));
                menuAbbreviations.setName("MenuToolsAbbrevs");
                addAbbreviationItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD SELECTION TO ABBREVIATIONS"));
                addAbbreviationItem.setName("MenuToolsAbbrevsAddSelection");
                ks = KeyPreferences.getKeyStroke("k91");
                if (ks != null)
                    addAbbreviationItem.setAccelerator(ks); 
                addAbbreviationItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        topui.getWorkflowView().addAbbreviation();
                   }
                });
                JMenuItem editAbbreviationsItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT ABBREVIATIONS"));
                editAbbreviationsItem.setName("MenuToolsAbbrevsEdit");
                editAbbreviationsItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        topui.getResourceView().editAbbrevaitions();
                   }
                });
                JMenuItem scanAbbreviationsItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SCAN PROJECT FOR ABBREVIATIONS"));
                scanAbbreviationsItem.setName("MenuToolsAbbrevsScanProject");
                scanAbbreviationsItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        Abbreviations abb = new Abbreviations(topui);
                        abb.findProjectAbbreviations();
                   }
                });
                menuAbbreviations.add(addAbbreviationItem);
                menuAbbreviations.add(editAbbreviationsItem);
                menuAbbreviations.add(scanAbbreviationsItem);
                rmenu.add(menuAbbreviations);
                rmenu.addSeparator();
                rmenu.add(jmi2);
                rmenu.add(jmi);
                rmenu.add(jmwebimport);
                rmenu.add(jminfo);
                rmenu.addSeparator();
                rmenu.add(jmsave);
            }            
    }   
    
    /**
     * These items are created only by the level-0 build of the resource menu and stay null until
     * it runs. Each rebuild replaces them with new instances.
     */
    JCheckBoxMenuItem replaceCharsItem;
    JMenuItem transferPlaceablesItem;
    JMenuItem addPlaceableItem;
    JMenuItem textShortcutsItem;
    JMenuItem addAbbreviationItem;
    JMenuItem newDocumentItem;
    JMenuItem openDocumentItem;
    JMenuItem openImageDocumentItem;
    JMenuItem printItem;
    
}
