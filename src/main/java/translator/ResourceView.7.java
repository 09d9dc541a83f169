package translator;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.BreakIterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;

import translator.ai.CTLinguist;
import translator.browser.WebResourceFX;

public class ResourceView {
    private MainView topui;
    private JMenu libraryMenu;
    private JMenu glossaryMenu;
    private JMenu transMenu;
    private TabView tview;
    private Resource ooResource;
    private GlossaryResource glossary;
    private Translatable translatable;
    private JComboBox findCombo;
    private boolean mergeGlossaries;

    /**
     * Any mode other than 1 or 2 leaves t null, skips the tag pass and returns null. The project
     * locale is used when there is one, otherwise the JVM default.
     */
    private String changeCase(String s, int mode) {
        String t = null;
        Project p = topui.getProjectView().getProject();
        Locale locale;
        if (p != null) {
            locale = p.getLocale();
            if (locale == null) {
                locale = Locale.getDefault();
            }
        } else {
            locale = Locale.getDefault();
        }

        // The dutch flag is set only when s itself starts with "ij" in any case. It then makes
        // mode 1 capitalize both letters ("ijs" to "IJs") and lets mode 2 test every boundary for
        // a two-letter IJ.
        boolean dutch = false;
        int i = 1;
        if (s.length() > 1) {
            if (s.charAt(1) == '\'') {
                i = 2; // ignore apostrophe
            }
            // special case for dutch
             String lang = locale.getLanguage();
            if (lang.equals("nl")) {
                if ((s.charAt(0) == 'i' || s.charAt(0) == 'I') && (s.charAt(1) == 'j' || s.charAt(1) == 'J')) {
                    dutch = true;
                    i = 2;
                }

            }

        }
        // Mode 1 cycles the case and needs a non-empty s. "hello" becomes "Hello", "Hello" becomes
        // "HELLO" and "HELLO" becomes "hello". The second checked character is at i, so "L'eau"
        // goes to "L'EAU".
        if (mode == 1) {
            int len = s.length();
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                if (len > i) {
                    first = s.charAt(i);
                    if (Character.isUpperCase(first)) {
                        t = s.toLowerCase(locale);
                    } else if (Character.isLetter(first)) {
                        t = s.toUpperCase(locale);
                    } else {
                        t = s.toLowerCase(locale);
                    }
                } else {
                    t = s.toLowerCase(locale);
                }

            } else {
                StringBuffer sb = new StringBuffer(s);
                String upper =  sb.substring(0, 1).toUpperCase(locale);
                sb = sb.deleteCharAt(0);
                sb = sb.insert(0, upper);
                if (dutch) {
                    String upper2 =  sb.substring(1, 2).toUpperCase(locale);
                    sb = sb.deleteCharAt(1);
                    sb = sb.insert(1, upper2);
                }
                t = sb.toString();
            }

        } else if (mode == 2) {
            BreakIterator bi = BreakIterator.getWordInstance(locale);
            bi.setText(s);
            int bound = bi.current();
            StringBuffer sb = new StringBuffer(s);

            // Word boundaries come from the original s while sb is edited in place, so the indexes
            // stay valid only if each uppercased piece keeps its length. For "ijs en ijzer" in
            // Dutch the result is "IJs En IJzer"; a boundary before a space or punctuation only
            // rewrites that character unchanged.
            while (bound != BreakIterator.DONE && bound < sb.length()) {
                // special case for dutch IJ
                if (dutch && bound + 1 < sb.length()) {
                    String upper =  sb.substring(bound, bound+ 2).toUpperCase(locale);
                    if (upper.equals("IJ")) {
                        sb = sb.deleteCharAt(bound);
                        sb = sb.deleteCharAt(bound);
                        sb = sb.insert(bound, upper);
                        bound = bi.next();
                        continue;
                    }
                }

                String upper =  sb.substring(bound, bound+ 1).toUpperCase(locale);
                sb = sb.deleteCharAt(bound);
                sb = sb.insert(bound, upper);
                bound = bi.next();
            }
            t = sb.toString();
        }

        if (t != null) {
            int stag = t.indexOf("<");
            int etag = t.indexOf(">");
            StringBuffer sb = new StringBuffer(t);

            // Text inside each "<...>" is lowered again after the case change, so markup keeps its
            // lowercase form. For example, mode 2 turns "<b>word</b>" into "<b>Word</b>" because
            // the B uppercased at the tag boundary is lowered back.
            while (stag != -1 && etag != -1 && etag > stag) {
                String tag = t.substring(stag, etag);
                tag = tag.toLowerCase(locale);

                // The lowered slice has the same length as the original, so the indexes found in t
                // still fit sb. The slice stops before '>', and the next search starts after etag.
                sb.replace(stag, etag, tag);
                stag = t.indexOf("<", etag + 1);
                etag = t.indexOf(">", etag + 1);
            }
            t = sb.toString();
        }
        return t;
    }

    public void showUnicode() {
        JTextComponent comp = topui.getFocusedTextComponent();
        int pos = comp.getCaretPosition();
        Document doc = comp.getDocument();
        // The character right of the caret is shown as one UTF-16 unit, e.g. "é = U+00E9". With
        // the caret at the end, getText throws, the exception is logged and nothing is shown.
        if (doc.getLength() > 0 && pos > -1) {
            String s = null;
            try {
                s = doc.getText(pos, 1);
            } catch (BadLocationException ex) {
                Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (s != null) {
                char c = s.charAt(0);
                String u = String.format("U+%04X", (int) c);
                JLabel bar = topui.getMainStatusBar();
                bar.setText(s + " = " + u);

            }
        }
    }

    public void zoomPlus() {
        Resource resource = tview.getCurrentResource();
        if (resource != null) {
            // Web and image resources zoom their own content; everything else zooms the source and
            // target fonts. A CTLinguist resource gets both.
            if (resource instanceof WebResourceFX || resource instanceof WebResource
                    || resource instanceof ImageResource) {
                resource.plusResource();
            } else {
                topui.getSourceView().plusFont();
                topui.getTargetView().plusFont();

                if (resource instanceof CTLinguist) {
                    resource.plusResource();
                }
            }
        } else {
            topui.getSourceView().plusFont();
            topui.getTargetView().plusFont();
        }

    }

    public void zoomMinus() {
        Resource resource = tview.getCurrentResource();
        if (resource != null) {
            if (resource instanceof WebResourceFX || resource instanceof WebResource
                    || resource instanceof ImageResource) {
                resource.minusResource();
            } else {
                topui.getSourceView().minusFont();
                topui.getTargetView().minusFont();

                if (resource instanceof CTLinguist) {
                    resource.minusResource();
                }
            }
        } else {
            topui.getSourceView().minusFont();
            topui.getTargetView().minusFont();
        }

    }

    public String addOnlineResource() {
        final String s = ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).
                getString("WEB");
        String rp = AppPreferences.packagePath + "forms/InternetAddResource";
        final NewResource dlg = new NewResource(topui, s, rp, 0);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        // Centers the dialog over the main frame. A 1000x800 frame at (100,50) and a 400x300
        // dialog give (400,300).
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

        // if dialog is canceled  do not load resource
        boolean approve = dlg.approve;
        // Returns the info path only when the dialog was approved; a cancel returns null and
        // leaves the menu as it is.
        String path = dlg.infoPath;
        if (approve) {
        //refresh related menu
            refreshResourceMenu();
            return path;
        }
        return null;
    }

    public String addImageResource() {
        final String s = ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).
                getString("IMAGE");
        String rp = AppPreferences.packagePath + "forms/ImageAddResource";

        final NewResource dlg = new NewResource(topui, s, rp, 1);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

        // if dialog is canceled  do not load resource
        boolean approve = dlg.approve;
        String path = dlg.infoPath;
        if (approve) {
        //refresh related menu
            refreshResourceMenu();
            return path;
        }
        return null;
    }

    private void newGlossary(final boolean isNew) {
        String loc;
        if (AppPreferences.glossaryDir.length() > 0) {
            loc = AppPreferences.glossaryDir;
        } else {
          // default glossary location: user home or its Documents folder
          if (AppPreferences.operatingSystem == 0) {
            // On operating system 0 the chooser starts in the Documents folder under the user home
            // when it exists, otherwise in the home folder. A stored glossaryDir always takes
            // precedence.
            final String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
            File f = new File(wloc);
            if (!f.exists()) {
              loc = System.getProperty("user.home");
            } else {
              loc = wloc;
            }
          } else
            loc = System.getProperty("user.home");
        }
        // now choose file with JavaFX
        if (AppPreferences.isJavaFXReady()) {
            // The chooser runs on the JavaFX thread, and its result goes back to the Swing thread
            // through invokeLater, because showGlossaryInfoPanel opens a Swing dialog. loc and
            // file are each assigned exactly once so the inner classes can capture them, and
            // reassigning either would not compile.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file;
                        // When merging glossaries, adding one asks for a directory rather than a
                        // single file; creating a new glossary always asks for a file.
                        if (mergeGlossaries && !isNew) {
                            DirectoryChooser fileChooser = new DirectoryChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).
                                    getString("CHOOSE GLOSSARY"));
                            if (loc != null && loc.length() > 0) {
                                File f = new File(loc);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            file = fileChooser.showDialog(null);
                        } else {
                            final FileChooser fileChooser = new FileChooser();
                            if (loc != null && loc.length() > 0) {
                                File f = new File(loc);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            if (isNew) {
                                final FileChooser.ExtensionFilter extFilter
                                        = new FileChooser.ExtensionFilter("TEXT files (*.txt)", "*.txt");
                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                        AppPreferences.getUserLocale()).
                                        getString("CHOOSE GLOSSARY NAME"));
                                fileChooser.getExtensionFilters().add(extFilter);
                                file = fileChooser.showSaveDialog(null);
                                if (file != null) {
                                    // if file has no extension add .txt
                                    String n = file.getName();
                                    int dot = n.indexOf('.');
                                    if (dot == -1) {
                                        file.renameTo(new File (file.getPath() + ".txt"));
                                    }
                                }
                            } else {
                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                        AppPreferences.getUserLocale()).
                                        getString("CHOOSE GLOSSARY"));
                                file = fileChooser.showOpenDialog(null);
                            }
                        }
                        if (file != null) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    showGlossaryInfoPanel(file, isNew);
                                }
                            });
                        }
                    } // possible errors
                    catch (final Exception ex) {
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

        } // use Swing file chooser
        else {
            JFileChooser jch = new JFileChooser(loc);
            int option;
            if (isNew) {
                jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).
                        getString("CHOOSE GLOSSARY NAME"));
                option = jch.showSaveDialog(topui);
            } else {
                jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).
                        getString("CHOOSE GLOSSARY"));
                // The Swing open dialog accepts directories too, matching the directory choice in
                // the JavaFX path.
                jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                option = jch.showOpenDialog(topui);
            }
            if (option == JFileChooser.APPROVE_OPTION) {
                File file = jch.getSelectedFile();
                showGlossaryInfoPanel(file, isNew);
            }
        }

    }

    private void showGlossaryInfoPanel(File file, final boolean isNew) {
        // A chosen name that does not exist yet is created empty before the dialog opens.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                // Unexpected error
                JOptionPane.showMessageDialog(topui, ex.getMessage());
                Logger.getLogger(NewResource.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        String parent = file.getParent();
        if (parent != null) {
            // The parent folder is remembered so the next chooser starts there.
            AppPreferences.glossaryDir = parent;
        }
        // if glossary is inside resources dir take relative path
        String resourcePath = null;
        try {
            resourcePath = file.toURI().toURL().getPath();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        // Files under packagePath + "resources" are stored relative to packagePath. With
        // packagePath "/app/", the URL path "/app/resources/my%20gloss.txt" becomes "resources/my
        // gloss.txt". Only %20 is decoded.
        if (resourcePath != null && resourcePath.startsWith(AppPreferences.packagePath + "resources")) {
            resourcePath = resourcePath.substring(AppPreferences.packagePath.length());
            resourcePath = resourcePath.replaceAll("%20", " ");
        } else {
        // is standard path keep it
            resourcePath = file.getPath();
            // A directory path gets a trailing separator. The .txt suffix is added only if the
            // file still does not exist, which happens only when creating it failed.
            if (file.isDirectory()) {
                resourcePath += AppPreferences.fs;
            } // add .txt to a missing file without extension
            else if (!file.exists() && resourcePath.indexOf('.') == -1) {
                resourcePath += ".txt";
            }
        }
        String title;
        if (isNew) {
            title = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).
                    getString("NEW GLOSSARY");
        } else {
            title = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).
                    getString("ADD GLOSSARY");
        }
        String rp = AppPreferences.packagePath + "forms/GlossaryAddResource";

        NewResource dlg = new NewResource(topui, title, rp, 9);
        // preselect (file) combobox
        dlg.chooseGlossary(resourcePath);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point ploc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + ploc.x, (frmSize.height - dlgSize.height) / 2 + ploc.y);
        dlg.setVisible(true);

        // if dialog is canceled  do not load resource
        boolean approve = dlg.approve;
        String s = dlg.infoPath;
        // Resources are prepared only when the dialog was approved and produced an info path.
        if (approve && s != null) {
            topui.getResourceLoader().prepareResources(s);

        }
    }

    
    public void reloadGlossaries() {
        ResourceView rview = topui.getResourceView();
        // Every entry in the list is cast to GlossaryResource, so the list must hold only
        // glossaries.
        List glossList = rview.getGlossaries();
        if (glossList != null && glossList.size() > 0) {
            for (Object object : glossList) {
                GlossaryResource g = (GlossaryResource)object;
                g.reloadGlossary();
            }
        }
    }
    
    /**
     * The current tab is used if it holds a glossary; otherwise chooseGlossary() is expected to
     * set the glossary field. The field is cleared afterwards so a later action never reuses this
     * selection. The glossary actions below follow the same steps.
     */
    private void reloadGlossary() {
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.reloadGlossary();
            glossary = null;
        }
    }
      private void joinGlossary() {
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.joinGlossary();
            glossary = null;
        }
    }

      private void importExcelGlossary() {
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.importExcel();
            glossary = null;
        }
    }

      private void mergeGlossaryTargets() {
          Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.mergeTargets();
            glossary = null;
        }
    }

    private void sortGlossary(int type) {
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        // type = 0: alphabetical sorting, type = 1: by length and alphabet
        if (glossary != null) {
            if (type == 0) {
                glossary.sort();
            } else if (type == 1) {
                glossary.sortByLengthAlphabet();
            }
            glossary = null;
        }
    }

    private void removeDuplicateEntries() {
           Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.removeDuplicates();
            glossary = null;
        }
    }

     private void removeSourceEqualsTargetEntries() {
           Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.removeSourceEqualsTarget();
            glossary = null;
        }
    }

    /**
     * Edit resource information
     * @param ipath path to info file
     */
      public void editResourceInfo(final String ipath) {
        NewResource dlg = new NewResource(topui, ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).
                getString("RESOURCE INFORMATION"),
                ipath, -1);

        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

        // if dialog is approved refresh related menu
        if (dlg.approve) {
            refreshResourceMenu();
        }

    }

    /**
     * Edit resource information and update the glossary menu
     * @param ipath path to info file
     */
      public void editGlossaryInfo(final String ipath) {
        NewResource dlg = new NewResource(topui, ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).
                getString("RESOURCE INFORMATION"),
                ipath, -1);

        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

        // if dialog is approved refresh glossary menu
        if (dlg.approve) {
             // Only the glossary menu is rebuilt, from the same infos/resources folder that the
             // library menu uses.
             glossaryMenu.removeAll();
             setGlossaries(new File(AppPreferences.packagePath + "infos/resources"), glossaryMenu, 0);
        }

    }
     /**
     * Refresh resources menu
     */
    public void refreshResourceMenu() {
        // Both menus are cleared before they are rebuilt so entries are not doubled. The memories
        // submenu comes first, and the separator is added even when there is no memories menu.
        libraryMenu.removeAll();

      // start with memories menu if it exists
        if (transMenu != null) {
            transMenu.removeAll();
            setMemories(new File(AppPreferences.packagePath + "infos/memories"), transMenu, 0);
            libraryMenu.add(transMenu);
        }
        libraryMenu.addSeparator();

        setResources(new File(AppPreferences.packagePath + "infos/resources"), libraryMenu, 0);
    }
 
    /**
     * t must also be a Resource, or the cast throws after translatable has already been set and
     * added.
     */
    public void setExternalTranslatable(Translatable t) {
        translatable = t;
        addTranslatable(t);
        ooResource = (Resource) t;
    }

    public Translatable getExternalTranslatable() {
        return translatable;
    }

    /**
     * Availability depends only on an external translatable having been set.
     */
    public boolean isLibreOfficeAvailable() {
        if (ooResource != null) {
            return true;
        }
        return false;
    }

    public String getWordAtCaretPosition(JTextComponent pane, boolean selectWord) {
        String word = null;
        // Empty text returns null. On a BadLocationException the trace is printed and whatever
        // word was found so far is returned.
        int cpos = pane.getCaretPosition();
        try {
            Document doc = pane.getDocument();
            int len = doc.getLength();
            // do not try anything on empty text
            if (len == 0) {
                return null;
            }
            String all = doc.getText(0, len);
            // languages without word separators: take a single character
            if (AppPreferences.noWordSeparatorSourceLanguage) {
                int start;
                int end;
                if (cpos == 0) {
                    start = 0;
                    end = 1;
                } else {
                    start = cpos - 1;
                    end = cpos;
                }
                word = all.substring(start, end);
                if (selectWord) {
                    pane.setSelectionStart(start);
                    pane.setSelectionEnd(end);
                }
                return word;
            }
            int start = Utilities.getWordStart(pane, cpos);
            int end = Utilities.getWordEnd(pane, cpos);
            word = all.substring(start, end).trim();
            // When the caret sits on whitespace after a word, as in "cat |", the trimmed text is
            // empty, so the previous word "cat" is taken and selected.
            if (word.length() == 0 && cpos > 0) {
                int ppos = Utilities.getPreviousWord(pane, cpos);
                start = Utilities.getWordStart(pane, ppos);
                end = Utilities.getWordEnd(pane, ppos);
                word = all.substring(start, end).trim();
            }
            if (word != null && selectWord) {
                pane.setSelectionStart(start);
                pane.setSelectionEnd(end);
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
        return word;
    }

    public void searchDefaulScope() {
        Object o = findCombo.getSelectedItem();
        String s = null;
        if (o != null) {
            s = ((Object) o).toString();
        }
        // if find field is empty take the source pane text
        if (s == null || s.length() == 0) {
            s = topui.getSourcePane().getText();
            s = XMLHelper.parseTags(s);
        }
        // proceed with search
        if (s != null && s.length() > 0) {
            String r = null;
            Resource res = topui.getActiveResource();
            if (res == null) {
                res = tview.getCurrentResource();
            }
            lookUpResource(s, r, res);
        }

    }

    public void search(int mode) {
        // at first, check for search term
        JTextComponent textComp = topui.getFocusedTextComponent();
        // check if look up box has focus
        String s;
        // The search term is taken in this order: the search field text, the selection, the word
        // at the caret (which gets selected), then the look-up box item.
        String prop = (String)textComp.getClientProperty("type");
        if (prop != null && prop.equals("searchfield")) {
            s = textComp.getText();
        } else {// return selected text
            s = textComp.getSelectedText();
        }
        // try the word at the caret
        if (s == null || s.length() == 0) {
            s = getWordAtCaretPosition(textComp, true);
            // if no word found, take the look up box
            if (s == null || s.length() == 0) {
                //try text pattern as last resort
                s = (String) findCombo.getSelectedItem();
            }
        }
        // if  selected text found, perform search
        if (s != null && s.length() > 0) {
        // store look up history
            s = XMLHelper.parseTags(s);
            getLookUpBox().setSelectedItem(s);
            // Negative modes other than -4 go to fixed actions, and -3 runs both the AI service
            // and machine translation. A negative mode not listed here does nothing. Every other
            // mode is applied as the find mode for this one look-up, then the previous mode is
            // restored.
            if (mode < 0 && mode != -4) {
                if (mode == -1) {
                    searchDefaulScope();
                } else if (mode == -2) {
                    searchDesktop(s);
                } else if (mode == -3) {
                    translateAIService(s);
                    translateMTSelection(s);
                } else if (mode == -5) {
                    findInWebResources(s);
                }
            } else {

                String r = null;
                Resource res = topui.getActiveResource();
                if (res == null) {
                    res = topui.getTabView().getCurrentResource();
                }
                int m = getFindMode();
                // modify find mode for single action
                setFindMode(mode);
                lookUpResource(s, r, res);
                // reset find mode 
                setFindMode(m);
            }
        }
    }

    public void searchInLibreOffice(String query, String replace) {
        if (ooResource != null) {
            ooResource.search(query, replace);
        }
    }
}
