package translator;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;
import translator.browser.WebResourceFX;
import translator.database.DatabaseView;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.translatables.TextDocument;

/**
 * Routes lookups and saves, closes and opens resources for the main window. It also builds the
 * regex text used by project, memory and database searches.
 */
public class ResourceView  {

    private MainView topui;
    private TabView tview;
    private Resource resource;
    private GlossaryResource glossary;
	private List webresources;
	private HashMap translatables;
	private Translatable translatable;
    private JComboBox findCombo;
    private int findMode;
    private int MTLimit;
    
    


    int webMTcount = 0;
    boolean mtTrialMessageShown = false;
	
    
    

   void saveTextResource() {
        Resource _resource = tview.getCurrentResource();
        if (_resource != null && _resource instanceof TextDocument) {
            _resource.saveResource();
        } else {
            JOptionPane.showMessageDialog(topui,
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).
                    getString("SELECT A DOCUMENT FOR SAVE"));
        }
    }

     void saveAsTextResource() {
        Resource _resource = tview.getCurrentResource();
        if (_resource != null && _resource instanceof TextDocument) {
            _resource.saveAsResource();
        } else {
            JOptionPane.showMessageDialog(topui,
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).
                    getString("SELECT A DOCUMENT FOR SAVE"));
        }
    }


      void openImageResource () {
       
        String locationString = null;
        topui.getResourceLoader().prepareImageResource(locationString);
        resource.openResource();

    }


      /**
       * A translatable is dropped from the open set before its resource closes. With no resource
       * or memory in the tab, the tab itself is removed.
       */
      public void close() {
        Resource r = tview.getCurrentResource();
        Memory m = tview.getCurrentMemory();
        if (r != null) {
            if (r instanceof Translatable) {
                Translatable tr = (Translatable) r;
                removeTranslatable(tr);
            }
            
            r.closeResource();
        } else if (m != null) {
            m.closeMemory();
        } else {
            tview.removeCurrentTab();
        }
    }
     
      public void closeAll() {
          
        // Floating frames are closed and the layout saved before tabs are undocked, so the saved
        // state reflects the docked layout. Size and position are read from the main window
        // afterwards.
        topui.closeFloatingFrames();
        
        topui.saveUIState();
        topui.undockAllTabs();

        AppPreferences.width = topui.getWidth();
        AppPreferences.heigth = topui.getHeight();
        AppPreferences.posX = topui.getLocation().x;
        AppPreferences.posY = topui.getLocation().y;
        AppPreferences.joinedTabsNames = 
                topui.getTabView().getSynchronizedTabsNames();

        Project p = topui.getProjectView().getProject();
        if (p != null) {
            // The package path is preferred over the project path when saving the template and
            // when choosing the project to reopen.
            String projectFilePath = p.getPackagePath();
            if (projectFilePath == null) {
                projectFilePath = p.getProjectPath();
            }
            if (projectFilePath != null) {
                ResourceLoader rl = topui.getResourceLoader();
                rl.saveProjectTemplate(projectFilePath, false);
                AppPreferences.currentProject = projectFilePath;
            }
        }
        tview.closeAllTabs();
        // The join and floating-frame maps are rebuilt empty once all tabs are closed.
        TabView.createJoinResourcesMap();
        TabView.createFloatingFramesMap();

        topui.getMemoryView().removeAllMemories();
        
        if (translatables != null) {
            translatables.clear();
        }

        translatable = null;
 
         topui.getMemoryView().resetAssembleParser();
    }
      
      /**
       * searchString must not be null. An empty string does nothing and leaves the history box
       * unchanged.
       */
      public void lookUpResource(String searchString, String replacemntString, Resource r) {

        if (searchString.length() > 0) {
            ProjectView prview = topui.getProjectView();
            // A segment number or range is tried first. When it resolves, the lookup stops there
            // and no text search runs.
            if (AppPreferences.searchSegmentNumbers) {
                boolean searched = prview.goToTU(searchString);
                if (searched) {
                    setSearchBoxText(searchString);
                    return;
                }
                searched = prview.viewRange(searchString);
                if (searched) {
                    setSearchBoxText(searchString);
                    return;
                }
            }
            boolean searchThisResource = false;
            boolean searchProject = false;

            boolean searchFloatingResources = true;
            
            //find modes: -4 manual glossaries, 6/7 database tables, 2/3 memories,
            //4/5 and 8 or more project segments, the rest the current resource
            if (findMode == -4) {
                searchManualGlossaries(searchString, replacemntString);
                searchFloatingResources = false;
            } else if (findMode == 6
                    || findMode == 7) {
                DatabaseView dbview = topui.getDatabaseView();
                Map tables = dbview.getTables();
                if (!tables.isEmpty()) {
                    String matchFormedString =
                            prepareSearchString(searchString);
                    dbview.searchTables(matchFormedString, replacemntString, findMode);
                    topui.getTabView().selectResourceTab(findMode);
                }
                searchFloatingResources = false;
            } else if (findMode == 2
                    || findMode == 3) {
                MemoryView mrview = topui.getMemoryView();
                String matchFormedString = prepareSearchString(searchString);
                
                mrview.searchMemories(matchFormedString, replacemntString, findMode);
                searchFloatingResources = false;
            } else if (findMode == 4
                    || findMode == 5
                    || findMode >= 8) {
                searchProject = true;
                if (findMode >= 8) {
                    topui.setSegmentsFilter();   
                }
                prview = topui.getProjectView();
                String matchFormedString = prepareSearchString(searchString);
                prview.searchEntry(matchFormedString, replacemntString, findMode);
                searchFloatingResources = false;
            } else {
                if (r != null) {
                    if (r instanceof TextDocument) {
                        // With a text document, only find mode 1 searches the given resource.
                        // Other modes fall back to the resource remembered from an earlier lookup.
                        if (findMode == 1) {
                            r.search(searchString, replacemntString);
                            topui.getTabView().selectResourceTab(r);
                        } else if (resource != null) {
                            searchThisResource = true;
                        }
                    } else {
                        // A non-text resource becomes the remembered resource, so it is the target
                        // of later lookups that pass no resource.
                        resource = r;
                        searchThisResource = true;
                    }
                } else if (resource != null) {
                    searchThisResource = true;
                }
            }
            int exclude = -1;
            if (searchThisResource) {
                //search in browser bar
                if (searchString.startsWith("www")
                        || searchString.startsWith("http")
                        || searchString.startsWith("file:")) {
                    Resource wr = topui.getTabView().getCurrentResource();
                    if (wr != null && wr instanceof WebResourceFX) {
                        WebResourceFX browser = (WebResourceFX)wr;
                        browser.loadPage(searchString);
                        return;
                    }
                }
                if (resource instanceof Terminal) {
                    searchDesktop(searchString);
                    topui.getTabView().selectResourceTab(resource);
                } else if (AppPreferences.sws) {
                    searchWebResources(searchString);
                    exclude = 1;//exclude all browsers
                    boolean exc = resource instanceof WebResource
                            || resource instanceof WebResourceFX;
                    if (!exc) {
                        resource.search(searchString, replacemntString);
                        topui.getTabView().selectResourceTab(resource);
                    }
                } else {
                     
                      resource.search(searchString, replacemntString); 
                    topui.getTabView().selectResourceTab(resource);
                    
                }
            }
            if (searchFloatingResources) {
                ArrayList floating = topui.getFloatingResources();
                if (floating != null && !floating.isEmpty()) {
                    // Floating resources are searched as well as the tab, minus any kind marked by
                    // exclude.
                    for (int i = 0; i < floating.size(); i++) {
                        Resource fres = (Resource) floating.get(i);
                        boolean exc = fres instanceof GlossaryResource
                                && exclude == 0;
                        exc |= (fres instanceof WebResource
                                || fres instanceof WebResourceFX)
                                && exclude == 1;
                        if (!exc) {
                            fres.search(searchString, replacemntString);
                        }
                    }
                }
            }
            // Project segments are added unless the project was the target already. Modes 3 and 7
            // map to project mode 5, and every other mode maps to 4.
            if (!searchProject
                    && AppPreferences.includeProjectSegmentsSearch) {
                int searchWhat = findMode != 7
                        && findMode != 3
                        ? 4
                        : 5;
                prview = topui.getProjectView();
                String matchFormedString = prepareSearchString(searchString);
                prview.searchEntry(matchFormedString, replacemntString, searchWhat);
            }
            setSearchBoxText(searchString);
        }
    }

    
      public void searchForDuplicateUnits (String source) {

        // Segment-number lookup and the search type are switched off and then put back. This makes
        // the source match as plain regex text against project segments, because find mode 37
        // falls in the 8-or-more range.
        boolean isSearchSource = AppPreferences.searchSegmentNumbers;
        AppPreferences.searchSegmentNumbers = false;
        int initSearchType = AppPreferences.searchType;
        AppPreferences.searchType = 0;

        setFindMode(37);
        topui.setSegmentsFilter();
        lookUpResource(source, null, null);
        AppPreferences.searchType = initSearchType;
        AppPreferences.searchSegmentNumbers = isSearchSource;
    }
    
    public void searchMTWebResources(String source) {
         if (webresources != null) {
            // In the trial version the limit counts calls per instance, not per web resource. The
            // notice is shown once, and later calls return silently.
            if (AppPreferences.isTrialVersion && webMTcount >= MTLimit) {
                if (!mtTrialMessageShown) {
                    String info = "The free version of Lingo Studio lets you connect to the supported Machine Translation services"
                    + "\na limited number of times in one session. You have reached this limit."
                    + "\nTo unlock the program for use without the limit, it is necessary to purchase a license file from the lingostudio.example website.";
                     showTrialVersionLimitMessage(info);
                    mtTrialMessageShown = true;
                }
                return;
            }
            // The count rises before any service is contacted, even when no MT resource is
            // present.
            webMTcount++;
            // Placeables are masked before the text reaches the MT or QA services.
            source = Placeables.maskSource(source);
            Iterator it = webresources.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof WebResourceFX) {
                    WebResourceFX fx = (WebResourceFX) o;
                    if (fx.isMTWebResurces()) {
                        fx.search(source, null);
                    }
                }
            }
        }
    }

    public void searchQAWebResources(String source) {
         if (webresources != null) {
            source = Placeables.maskSource(source);
            Iterator it = webresources.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                 if (o instanceof WebResourceFX) {
                     WebResourceFX fx = (WebResourceFX) o;
                     if (fx.isQAWebResurces()) {
                         fx.search(source, null);
                     }
                 }
            }
        }
    }

    public void searchWebResources(String searchString) {
    	 if (webresources != null) {
             for (int i = 0; i < webresources.size(); i++) {
                 Object o = webresources.get(i);
                  if (o != null) {
                  // Every non-null entry is cast to Resource, so webresources must hold only
                  // resources.
                  Resource r = (Resource) o; 
                  r.search(searchString, null);
                  }
             }
         }
      }
    
   
     public void findInWebResources(String searchString) {
        // With sws set, all browsers search in their pages. Otherwise only the remembered resource
        // does, and only if it is a browser.
        if (AppPreferences.sws && webresources != null) {
            for (int i = 0; i < webresources.size(); i++) {
                Object o = webresources.get(i);
                 if (o != null) {
                 Resource r = (Resource) o;
                    if (r instanceof WebResourceFX) {
                        WebResourceFX fx = (WebResourceFX) r;
                        fx.findInPage(searchString, false);
                    }
                }
            }
        } else if (resource != null) {
            if (resource instanceof WebResourceFX) {
                WebResourceFX fx = (WebResourceFX) resource;
                fx.findInPage(searchString, false);
                topui.getTabView().selectResourceTab(resource);
            }
        }
    }


    
    /**
     * Keeps up to 20 distinct entries in the history, newest first. Duplicates are not moved.
     */
    public void setSearchBoxText(String s) {
        boolean addText = true;
        int sizeCombo = findCombo.getItemCount();
        for (int i = 0; i < sizeCombo; i++) {
            Object rowText = findCombo.getItemAt(i);
            if (rowText != null && rowText.toString().equals(s)) {
                addText = false;
                break;
            }
        }
        if (addText) {
            findCombo.insertItemAt(s, 0);
            // After inserting at 0, the old last item sits at index sizeCombo. With 20 items, the
            // insert makes 21 and index 20 is dropped.
            if (sizeCombo + 1 > 20) {
                findCombo.removeItemAt(sizeCombo);
            }
        }
    }
    
    public void setFindMode(int m) {
        this.findMode = m;
    }

    public int getFindMode() {
        return this.findMode;
    }

    /**
     * Turns the typed text into a regex according to AppPreferences.searchType. Type 0 passes the
     * text through as a regex, type 1 matches it literally (with + for AND and | for OR), and type
     * 2 matches each word loosely. Any other type yields an empty string.
     */
    public String prepareSearchString(String s_in) {
        StringBuilder sb = new StringBuilder();
        if (AppPreferences.searchType == 2) {
            Pattern p = Pattern.compile("\\s+");
            String in = s_in.trim();
            in = in.replaceAll("\\s+", " "); //replace multiple spaces with single space
            // Each word is cut to a prefix and may then end in any letters. With
            // searchTermAccuracy 70, "translation" (11 letters) keeps 11*70/100 = 7 letters and
            // becomes \btransla[^\s]*.
            String[] words = p.split(in);
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                int accuracy;
                boolean exact = false;
                // A '|' inside a word sets the cut point by hand: "trans|lation" keeps "trans". A
                // leading '|' gives 0, which the next check raises to 1.
                if (word.indexOf('|') != -1) {
                    accuracy = word.indexOf('|');
                    word = word.replace("|", "");
                } else if (word.indexOf('*') == -1) { //don't count length when using wildcards
                    int length = word.length();
                    accuracy = length * AppPreferences.searchTermAccuracy / 100;
                } else {
                    accuracy = word.length();
                    exact = true;
                }
                if (accuracy == 0) {
                    accuracy = 1; //search at least one letter
                }

                if (word.length() != 0) {
                    // The prefix is taken only after any '|' has been removed, so the cut is
                    // measured on the cleaned word.
                    word = word.substring(0, accuracy);
                    if (word.startsWith("*")) {
                        sb.append("\\b[^\\s]*"); //leading wildcard
                        word = word.substring(1);
                    } else {
                        sb.append("\\b");
                    }
                    // Pattern.quote wraps the word in \Q...\E. Each '*' is then swapped for
                    // \E[^\s]*\Q to step out of the quoting, so the wildcard stays live while
                    // every other character stays literal.
                    word = Pattern.quote(word);
                    if (word.indexOf("*") != -1) {
                        word = word.replace("*", "\\E[^\\s]*\\Q");
                    }
                    sb.append(word);
                    if (!exact) {
                        sb.append("[^\\s]*"); //search for all forms of the word
                    } else {
                        sb.append("\\b"); //if accurate word is requested, search word boundary too
                    }
                    // Words are joined by (\s+) but not after the last word, so "big  red" matches
                    // "big red" across any run of whitespace.
                    if (i < words.length - 1) {
                        sb.append("(\\s+)");
                    }

                }

            }
        } else if (AppPreferences.searchType == 1) {

            if (s_in.indexOf("+") != -1) {
                //AND operator
                Pattern p = Pattern.compile("+", Pattern.LITERAL);
                String[] l = p.split(s_in);
                for (int i = 0; i < l.length; i++) {
                    String word = l[i];
                    word = Pattern.quote(word);
                    if (AppPreferences.searchWholewords) {
                        word = "\\b" + word + "\\b";
                    }
                    // Each part becomes a lookahead, so a match needs every part somewhere in the
                    // text, in any order.
                    sb.append("(?=.*");
                    sb.append(word);
                    sb.append(")");
                }
            } else if (s_in.indexOf("|") != -1) {
                //or operator
                Pattern p = Pattern.compile("|", Pattern.LITERAL);
                String[] l = p.split(s_in);
                for (int i = 0; i < l.length; i++) {
                    String word = l[i];
                    word = Pattern.quote(word);
                    if (AppPreferences.searchWholewords) {
                        word = "\\b" + word + "\\b";
                    }
                    sb.append("(");
                    sb.append(word);
                    if (i == l.length - 1) {
                        sb.append(")");
                    } else {
                        sb.append(")|");
                    }
                }
            } else {
                //search literal string
                String word = Pattern.quote(s_in);
                if (AppPreferences.searchWholewords) {
                    word = "\\b" + word + "\\b";
                }
                sb.append(word);
            }

        } else if (AppPreferences.searchType == 0) {
            sb.append(s_in);
        }
        return sb.toString();
    }
    
    /**
     * Without Desktop BROWSE support only a notice is shown. An IOException is printed and the
     * call returns.
     */
    public static void browse(URI uri) {
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(uri);
            } catch (IOException eio) {
                eio.printStackTrace();
            }
        } else {
            JOptionPane.showMessageDialog(null,
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("THIS ACTION IS NOT SUPPORTED ON YOUR SYSTEM."),
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
    


   public void viewFile(File f) {
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop desktop = Desktop.getDesktop();
            try {

                desktop.open(f);
            } catch (IOException eio) {
                eio.printStackTrace();
            }
        } else {
            JOptionPane.showMessageDialog(topui,
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("THIS ACTION IS NOT SUPPORTED ON YOUR SYSTEM."),
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

     void viewDocument () {

        Resource r = topui.getTabView().getCurrentResource();
      if (r != null) {
            String url = r.getLocation();
            // Nothing happens when the resource has no location or its file does not exist.
            if (url != null) {
                File f = new File(url);
                if (f.exists()) {
                    viewFile(f);
                }
            }
        }
    }
    
     void viewGlossary () {
       
        Resource r = topui.getTabView().getCurrentResource();
        String path = null;
        if (r != null && r instanceof DictionaryResource) {
                DictionaryResource d = (DictionaryResource) r; 

                path = d.getLocation();

        } else {
            // With no dictionary tab selected, a glossary is chosen. It is cleared after use, so
            // the next call asks again.
            chooseGlossary();
            if (glossary != null) {
                path = glossary.getLocation();
                glossary = null;
            }
        }

        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                viewFile(f);
            }
        }
    }

        
    void sendMail() {
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            
            String ref = topui.getSourcePane().getSelectedText();
            if (ref != null) {
                Pattern p =
                    Pattern.compile("^", Pattern.MULTILINE);

                // Each line of the selected source text is quoted with "> ", and two line
                // separators follow it.
                ref = p.matcher(ref).replaceAll("> ");
                ref += AppPreferences.ls + AppPreferences.ls;
            } else {
                ref = "";
            }
                String subject = "SUBJECT=";
                String sub = getLookUpText();
                if (sub == null) {
                    sub = "";
                }
                subject += sub;
                String body = "&BODY=" + ref;
                body += topui.getTargetView().getTargetPaneText();
                StringBuffer buf = new StringBuffer();
                Resource r = topui.getTabView().getCurrentResource();
                if (r != null && r instanceof TextDocument) {

                    TextDocument tr = (TextDocument) r;
                    JTextComponent textcomp = tr.getTextPane();
                    if (textcomp != null && textcomp.isEditable()) {
                        String text = textcomp.getSelectedText();
                        if (text == null) {
                            text = textcomp.getText();
                        }
                        if (text.length() > 0) {
                            Pattern p = Pattern.compile("\\s+");
                            // Only whitespace-separated fields containing '@' are used. The first
                            // field becomes the address before '?', and later ones become CC=
                            // entries, or BCC= entries when the text ends with "BCC".
                            String[] fields = p.split(text);
                            String type = "CC=";
                            if (text.endsWith("BCC")) {
                                type = "BCC=";
                            }
                            for (int j = 0; j < fields.length; j++) {
                                String line = fields[j];
                                if (line.indexOf('@') != -1) {
                                    if (j == 0) {
                                        buf.append(line);
                                        buf.append('?');
                                    } else {
                                        buf.append(type);
                                        buf.append(line);
                                        buf.append('&');
                                    }
                                }
                            }
                        }
                    }
                }
                String recipients = buf.toString();
                if (recipients.length() == 0) {
                    // With no recipient, the text starts with '?' so that SUBJECT= is still read
                    // as a query field.
                    recipients = "?";
                }
                String mailTo = recipients + subject + body;
                Desktop desktop = Desktop.getDesktop();
                URI uriMailTo = null;
                try {
                    if (mailTo.length() > 0) {
                        // The three-part URI constructor quotes characters that are illegal in a
                        // URI, such as spaces and line breaks in the body.
                        uriMailTo = new URI("mailto", mailTo, null);
                        desktop.mail(uriMailTo);
                    } else {
                        desktop.mail();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (URISyntaxException use) {
                    use.printStackTrace();
                }
            
        } else {
            JOptionPane.showMessageDialog(topui,
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("SYSTEM MAIL IS NOT SUPPORTED ON YOUR SYSTEM."),
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
     /**
      * Changes the case of the selection or of the word at the caret by rewriting the whole
      * document. Components typed "langview2" are left unchanged.
      */
     public synchronized void cycleCase (JTextComponent tc, int mode) {
         
        String clientprop = (String) tc.getClientProperty("type");
        if (clientprop != null) {
            if (clientprop.equals("langview2")) {
                return;
            }
        }
        try {
            Document doc = tc.getDocument();
            int cpos = tc.getCaretPosition();
            String all = doc.getText(0, doc.getLength());
            String ucs = tc.getSelectedText();
            int start = -1;
            int end = -1;
            boolean select = false;
            if (ucs != null) {
                start = tc.getSelectionStart();
                end = tc.getSelectionEnd();
                ucs = all.substring(start, end);
                int len = ucs.length();
               
                //skip leading non-letters and tags of the selection
                for (int i=0; i < len; i++) {
               char d = ucs.charAt(i);
                    if (!Character.isLetter(d)) {
                        if (d == '<') {
                            int close = ucs.indexOf('>', i);
                            if (close != -1) {
                                i = close;
                            }
                        }
                    } else {
                        if (i > 0) {
                            ucs = ucs.substring(i, len);
                            start += i;
                        }
                        break;
                    }

                }
                select = true;
            } else {
            
            
            // select word if text is not selected
            start = Utilities.getWordStart(tc, cpos);
            end = Utilities.getWordEnd(tc, cpos);

            ucs = all.substring(
                    start, end).trim();

            // When the caret sits in whitespace, the word before it is used instead.
            if (ucs.length() == 0) {
                start = Utilities.getWordStart(tc,
                        Utilities.getPreviousWord(tc, cpos));
                end = Utilities.getWordEnd(tc, Utilities.getPreviousWord(
                        tc, cpos));
                ucs = all.substring(start, end).trim();
            }
            } //select word

            if (ucs != null && ucs.length() > 0) {
                String ucs_rep = changeCase(ucs, mode);

                StringBuffer sb = new StringBuffer(all);
                sb = sb.replace(start, end, ucs_rep);

                // The whole text is removed and reinserted so that, for "langview" panes, the
                // workflow can restyle the tags over the new text.
                doc.remove(0, doc.getLength());
                String p = (String) tc.getClientProperty("type");
                if (p != null) {
                    if (p.equals("langview")) {

                        Workflow w =
                                topui.getWorkflowView().getWorkflowManager().
                                getWorkflow();
                        if (w != null) {
                            w.markTargetTags((StyledDocument) doc, sb.toString());
                        } else {
                            doc.insertString(0, sb.toString(), null);
                        }
                    } else {
                        doc.insertString(0, sb.toString(), null);
                    }
                } else {
                    doc.insertString(0, sb.toString(), null);
                }
                tc.setCaretPosition(cpos);
                if (select) {
                    // The selection end grows by any characters the case change added, so the
                    // selection still covers the changed text.
                    if (ucs_rep.length() > ucs.length()) {
                        end += ucs_rep.length() - ucs.length();
                    }
                    tc.setSelectionStart(start);
                    tc.setSelectionEnd(end);
                }
                tc.requestFocusInWindow();

            }
        } catch (BadLocationException ex) {
            Logger.getLogger(SourceView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
