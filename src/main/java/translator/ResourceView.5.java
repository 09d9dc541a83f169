package translator;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

import translator.ai.CTLinguist;
import translator.browser.WebResourceFX;
import translator.mt.MTRefinement;
import translator.tmx.MemoryView;
import translator.translatables.TextDocument;
import translator.web.TMTown;
import translator.xliff.XLIFF;
import translator.xliff.XliffFile;

public class ResourceView {
    private MainView topui;

    private TabView tview;

    private Resource resource;
    private Resource ooResource;
    private List glossaries;
    private List webresources;

    private Translatable translatable;
    private Spellcheckable spellcheckable;
    private MT mt;

    GlossaryNewEntryEditor glossaryNewEntryEditor;

    private int MTLimit;
    private int AutoClipboardLimit;

    /**
     * Session counter of MT requests shared by translateMT and translateMTSelection; nothing in
     * this class resets it.
     */
    int mtcount = 0;
    boolean mtTrialMessageShown = false;
    
    /**
     * A separate counter for transfers to the segment editor, compared against AutoClipboardLimit.
     */
    int transferMTCount = 0;
    boolean transferMTTrialMessageShown = false;

    /**
     * Returns the current Spellcheckable object.
     * @return the current Spellcheckable object
     */
    public Spellcheckable getSpellcheckable() {
        return spellcheckable;
    }

    /**
     * Sets the current Spellcheckable object.
     * @param sp an object implementing the Spellcheckable interface
     */
    public void setSpellcheckable(Spellcheckable sp) {
        this.spellcheckable = sp;
    }


    /**
     * Loads an MT engine class from a classpath built out of ResourceInfo, and the class needs a
     * public no-argument constructor. Any failure is printed, shown in a dialog, and the method
     * returns null. On success the engine becomes this.resource and gets the main view. An object
     * that is not an MT leaves resource unchanged and also yields null.
     */
    private MT prepareMTResource(ResourceInfo ri) {
        MT mt = null;
        Object object = null;
        try {
            String jclassPath = ri.getClassPath();
            URL[] urls = null;
            if (jclassPath != null) {
                File dir = new File(jclassPath);
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    //the last slot is kept for the resource path
                    urls = new URL[files.length + 1];
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        urls[i] = file.toURI().toURL();
                    } //for
                } else { //assume multiple jar files separated by path.separator
                    String[] cp = jclassPath.split(System.getProperty("path.separator"));
                    if (cp != null) {
                        // Each path.separator part becomes one URL, again with one extra slot at
                        // the end.
                        urls = new URL[cp.length + 1];
                        for (int i = 0; i < cp.length; i++) {
                            File file = new File(cp[i]);
                            urls[i] = file.toURI().toURL();
                        } //for
                    }
                } //else
            }
            String classPath = ri.getResourcePath();
            // With no class path, only the resource path is loaded, in a one-slot array.
            if (urls == null) {
                urls = new URL[1];
            }
            File file = new File(classPath);
            if (file.exists()) {
                urls[urls.length - 1] = file.toURI().toURL();  //classPath is a local file
            } else {
                // Anything that is not an existing local file must parse as a URL; a
                // MalformedURLException lands in the catch below.
                urls[urls.length - 1] = new URL(classPath);  //classPath is a URL
            } //else

            URLClassLoader loader = new URLClassLoader(urls);
            String className = ri.getName();
            Class loadedClass = loader.loadClass(className);
            object = loadedClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, e.toString());
        }
        if (object != null) {
            if (object instanceof MT) {
                mt = (MT) object;
                // The cast needs every MT implementation to also be a Resource, and a
                // ClassCastException here is thrown outside the try.
                Resource res = (Resource) object;
                this.resource = res;
                ((Resource) object).setMainView(topui);
            }
        }
        return mt;
    }

    /**
     *
     * @param query the search text
     * @param replace the replacement text, or null for a plain search
     */
    public void searchManualGlossaries(String query, String replace) {
        // Every entry is cast to GlossaryResource, so the list must hold nothing else. Read-only
        // glossaries still take part in a plain search.
        Iterator it = glossaries.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            GlossaryResource gr = (GlossaryResource) o;
            boolean ro = gr.isReadOnly();
            if (ro == true && replace != null) {
                continue;
            } //read-only glossaries are skipped when replacing
            gr.search(query, replace);
        } // loop
    }


    public void realTimeHTMLSourcePreview(String segment,boolean back){
        if (webresources != null) {
            Iterator it = webresources.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                if (object instanceof WebResourceFX) {
                    WebResourceFX wr = (WebResourceFX) object;
                    if (wr.getRealTimePreview() == 0) {
                        wr.findAndFrame(segment, back);
                    } //preview not created
                } //instanceof
            } //loop
        } //wr not null
    }

    public void speakToAI() {
        CTLinguist ai = getCTLinguist();
        if (ai != null) {
            ai.voicePrompt();
        } //ai
    }

    public void translateWebService(String content) {
        TMTown tmTown = getTMTownService();
        if (tmTown != null) {
            // The content goes to the web service only while automatic search is on.
            if (AppPreferences.tmTownAutoSearch) {
                tmTown.translate(content);
            } //auto search is on
        } //tmTown
    }

    public void translateAIService(String content) {
        CTLinguist ai = getCTLinguist();
        if (ai != null) {
            ai.message(content,false);
        } //ai
    }

    public void clearAISelection() {
        CTLinguist ai = getCTLinguist();
        if (ai != null) {
            ai.clearSelection();
        } //ai
    }    

    /**
     * In trial mode the limit is checked once before any engine runs, and each enabled engine then
     * adds one. A single call can therefore pass MTLimit: with MTLimit 10, mtcount 9 and four
     * engines on, mtcount ends at 13. The message shows once per session, and later calls return
     * silently.
     */
    public void translateMT(String content) {
        if (AppPreferences.isTrialVersion) {
            if (mtcount >= MTLimit) {
                if (mtTrialMessageShown == true) {
                    return;
                } else {
                    String message = "The free version of CafeTran Espresso lets you connect to the supported Machine Translation services\n" +
                            "a limited number of times in one session. You have reached this limit.\n" +
                            "To unlock the program for use without the limit, it is necessary to purchase a license file from the CafeTran.com website.";
                    showTrialVersionLimitMessage(message);
                    mtTrialMessageShown = true;
                    return;
                }
            }
        }
        
        // Both masks are applied before the first engine is called, so every engine receives the
        // same masked text.
        content = MTRefinement.maskSource(content);
        content = Placeables.maskSource(content);
        
        MT mt6 = getMT6();
        if (mt6 != null) {
            if (AppPreferences.autoMT6) {
                mt6.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt6
        MT mt = getMT();
        if (mt != null) {
            if (AppPreferences.autoMT) {
                mt.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt
        MT mt2 = getMT2();
        if (mt2 != null) {
            if (AppPreferences.autoMT2) {
                mt2.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt2
        MT mt3 = getMT3();
        if (mt3 != null) {
            if (AppPreferences.autoMT3) {
                mt3.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt3

        MT mt5 = getMT5();
        if (mt5 != null) {
            if (AppPreferences.autoMT5) {
                mt5.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt5
        MT mt7 = getMT7();
        if (mt7 != null) {
            if (AppPreferences.autoMT7) {
                mt7.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt7
        
        MT mt8 = getMT8();
        if (mt8 != null) {
            if (AppPreferences.autoMT8) {
                mt8.translate(content);
                mtcount ++;
            } //auto search is on
        } // mt8        
        
        // mt4 has no AppPreferences switch, so it runs whenever it is loaded, and it always runs
        // last.
        MT mt4 = getMT4();
        if (mt4 != null) {
            mt4.translate(content);
            mtcount ++;
        } // mt4
    }
    
    /**
     * Unlike translateMT, this sends the raw text without masking, ignores the autoMT switches and
     * leaves out mt4. Each engine must also be a Resource, or the cast throws ClassCastException.
     * It shares mtcount and the trial message flag with translateMT.
     */
    public void translateMTSelection(String content){
        if (AppPreferences.isTrialVersion) {
            if (mtcount >= MTLimit) {
                if (mtTrialMessageShown == true) {
                    return;
                } else {
                    String message = "The free version of CafeTran Espresso lets you connect to the supported Machine Translation services\n" +
                            "a limited number of times in one session.You have reached this limit.\n" +
                            "To unlock the program for use without the limit, it is necessary to purchase a license file from the CafeTran.com website.";
                    showTrialVersionLimitMessage(message);
                    mtTrialMessageShown = true;
                    return;
                }
            }
        }        
        MT mt6 = getMT6();
        if (mt6 != null) {
            Resource r = (Resource)mt6;
            r.search(content,null);
            mtcount ++;
        }
        MT mt = getMT();
        if (mt != null) {
            Resource r = (Resource)mt;
            r.search(content,null);
            mtcount ++;
        }
        MT mt2 = getMT2();
        if (mt2 != null) {
            Resource r = (Resource)mt2;
            r.search(content,null);
            mtcount ++;
        } //mt2
        MT mt3 = getMT3();
        if (mt3 != null) {
            Resource r = (Resource)mt3;
            r.search(content,null);
            mtcount ++;
        } //mt3

        MT mt5 = getMT5();
        if (mt5 != null) {
            Resource r = (Resource)mt5;
            r.search(content,null);
            mtcount ++;
        } //mt5
        MT mt7 = getMT7();
        if (mt7 != null){
            Resource r = (Resource)mt7;
            r.search(content,null);
            mtcount ++;
        }
        MT mt8 = getMT8();
        if (mt8 != null){
            Resource r = (Resource)mt8;
            r.search(content,null);
            mtcount ++;
        }
    }

    /**
     * Counts every call, including refused ones, and counts before the check. With
     * AutoClipboardLimit 5, calls one to four transfer and the fifth shows the message, so limit
     * minus one transfers go through per session.
     */
    public void transferMTFormWebPage() {
        transferMTCount ++;
        if (AppPreferences.isTrialVersion) {
            if (transferMTCount >= AutoClipboardLimit) {
                if (transferMTTrialMessageShown == true) {
                    return;
                } else {
                    String message = "The free version of CafeTran Espresso enables the transfer of translation to the segment editor\n" +
                            "a limited number of times in one session. You have reached this limit.\n" +
                            "To unlock the program for use without the limit, it is necessary to purchase a license file from the CafeTran.com website.";
                    showTrialVersionLimitMessage(message);
                    transferMTTrialMessageShown = true;
                    return;
                }
            }
        }
        // The resource in the current tab is tried first. MT and QA web pages, loaded MT engines
        // and CTLinguist each apply their own result.
        boolean transferred = false;
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof WebResourceFX) {
            WebResourceFX wr = (WebResourceFX) r;
            if (wr.isMTWebResurces() || wr.isQAWebResurces()) {
                wr.transferToTargetSegment();
                transferred = true;
            } //mt resource
        } else if (r != null && r instanceof MT) {
            MT mt = (MT)r;
            mt.apply(false);
            transferred = true;        
        } else if (r instanceof CTLinguist) {
            CTLinguist gpt = (CTLinguist) r;
            gpt.apply(false);
            transferred = true;
        }
        // Fallback: only the first MT or QA web resource in list order transfers, and the rest are
        // left untouched.
        if (transferred == false) { //not transferred
            List webresources = getWebResources();
            if (webresources != null) {
                Iterator iterator = webresources.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (next instanceof WebResourceFX) {
                        WebResourceFX fx = (WebResourceFX) next;
                        if (fx.isMTWebResurces() || fx.isQAWebResurces()) {
                            fx.transferToTargetSegment();
                            break;
                        } //mt wr
                    } //webresource
                } //loop
            } //wr List
        } //tranferred not done
    }

    /**
     * Besides clearing every engine's cache, this closes the CTLinguist instance.
     */
    public void clearMTCache() {
        MT mt6 = getMT6();
        if (mt6 != null) {
            mt6.clearCache();
        } //mt6
        MT mt = getMT();
        if (mt != null) {
            mt.clearCache();
        } //mt
        MT mt2 = getMT2();
        if (mt2 != null) {
            mt2.clearCache();
        } //mt2
        MT mt3 = getMT3();
        if (mt3 != null) {
            mt3.clearCache();
        } //mt3
        MT mt4 = getMT4();
        if (mt4 != null) {
            mt4.clearCache();
        } //mt4
        MT mt5 = getMT5();
        if (mt5 != null) {
            mt5.clearCache();
        } //mt5 
        MT mt7 = getMT7();
        if (mt7 != null) {
            mt7.clearCache();
        } //mt7
        
        MT mt8 = getMT8();
        if (mt8 != null) {
            mt8.clearCache();
        } //mt8        
        
        CTLinguist gpt = getCTLinguist();
        if (gpt != null) {
            gpt.close();
        }

    }

    /**
     * Read-only glossaries are never saved.
     */
    public void saveGlossaries() {
        List list = getGlossaries();
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                GlossaryResource g = (GlossaryResource) it.next();
                if (!g.isReadOnly()) {
                    g.saveResource();
                }
            }
        }
    }

    /**
     * Returns the first glossary whose name equals the argument, or null. name must not be null,
     * and entries of other types are skipped.
     */
    public GlossaryResource getGlossary(String name) {
        GlossaryResource gloss = null;
        for (int i = 0; i < glossaries.size(); i++) {
            Object object = glossaries.get(i);
            if (object instanceof GlossaryResource) {
                GlossaryResource g = (GlossaryResource) object;
                if (name.equals(g.getName())) {
                    gloss = g;
                    break;
                }
            }
        }
        return gloss;
    }

    public List getGlossaries() {
        return glossaries;
    }

    /**
     * Adding a glossary also makes the glossary search button visible.
     */
    public void addGlossary(GlossaryResource g) {
        this.glossaries.add(g);
        topui.getResourceView().showGlossarySearchButton();
    }

    public void removeGlossary(GlossaryResource g) {
        glossaries.remove(g);
    }

    /**
     * True when at least one glossary is writable and has a non-null name; both
     * addTermToGlossaries variants without a map refuse to open the dialog otherwise.
     */
    public boolean hasGlossaries4Terms() {
        List glist = getGlossaries();
        Iterator it = glist.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            GlossaryResource g = (GlossaryResource) object;
            if (g != null) {
                boolean ro = g.isReadOnly();
                if (ro == false) {
                    String name = g.getName();
                    if (name != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void addTermToGlossaries(String key, String entry) {
        boolean found = hasGlossaries4Terms();
        if (found == false) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("GLOSSARY IS NOT OPEN."));
            return;
        }

        // An editor already showing is reused. Only non-null arguments overwrite its fields, so
        // passing null keeps what is there.
        if (glossaryNewEntryEditor != null && glossaryNewEntryEditor.isVisible()) {
            if (key != null) {
                glossaryNewEntryEditor.setKey(key);
            }
            if (entry != null) {
                glossaryNewEntryEditor.setEntry(entry);
            }
            return;
        }

        glossaryNewEntryEditor = new GlossaryNewEntryEditor(topui);
        if (key != null) {
            glossaryNewEntryEditor.setKey(key);
        }
        if (entry != null) {
            glossaryNewEntryEditor.setEntry(entry);
        }

        Dimension dlgSize;
        // The stored size is used only when both sides exceed 50 pixels; otherwise the preferred
        // size is used for centering.
        if (AppPreferences.newEntryDialogWidth > 50 && AppPreferences.newEntryDialogHeight > 50) {
            dlgSize = new Dimension(AppPreferences.newEntryDialogWidth, AppPreferences.newEntryDialogHeight);
            glossaryNewEntryEditor.setSize(dlgSize);
        } else {
            dlgSize = glossaryNewEntryEditor.getPreferredSize();
        }
        // The stored position is used only when both coordinates are zero or more.
        if (AppPreferences.newEntryDialogPosX > -1 && AppPreferences.newEntryDialogPosY > -1) {
            glossaryNewEntryEditor.setLocation(AppPreferences.newEntryDialogPosX, AppPreferences.newEntryDialogPosY);
        } else {
            // Centers the dialog over the main frame. A 1200x800 frame at (100,50) with a 400x300
            // dialog puts it at (500,300). A dialog larger than the frame is placed left of or
            // above the frame.
            Dimension frmSize = topui.getSize();
            Point loc = topui.getLocationOnScreen();
            glossaryNewEntryEditor.setLocation(
                    (frmSize.width - dlgSize.width) / 2 + loc.x,
                    (frmSize.height - dlgSize.height) / 2 + loc.y);
        }
        glossaryNewEntryEditor.setVisible(true);
    }

    public void addTermToGlossaries() {
        boolean found = hasGlossaries4Terms();
        if (found == false) { //no glossaries
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("GLOSSARY IS NOT OPEN."));
            return;
        }

        TargetView pview = topui.getTargetView();
        JTextPane jps = topui.getSourcePane();
        String key = jps.getSelectedText();
        // Moving the caret to the selection end collapses the selection. No selection gives an
        // empty string, which clears the matching field of an open editor.
        if (key != null) {
            jps.setCaretPosition(jps.getSelectionEnd());
        } else {
            key = "";
        } //key selection scrolling
        JTextPane jpt = pview.getTargetPane();
        String entry = jpt.getSelectedText();
        if (entry != null) {
            jpt.setCaretPosition(jpt.getSelectionEnd());
        } else {
            entry = "";
        } //entry selection srolling


        if (glossaryNewEntryEditor != null && glossaryNewEntryEditor.isVisible()) {
            glossaryNewEntryEditor.setKey(key);
            glossaryNewEntryEditor.setEntry(entry);
            return;
        }

        glossaryNewEntryEditor = new GlossaryNewEntryEditor(topui);
        glossaryNewEntryEditor.setKey(key);
        glossaryNewEntryEditor.setEntry(entry);

        Dimension dlgSize;
        if (AppPreferences.newEntryDialogWidth > 50 && AppPreferences.newEntryDialogHeight > 50) {
            dlgSize = new Dimension(AppPreferences.newEntryDialogWidth, AppPreferences.newEntryDialogHeight);
            glossaryNewEntryEditor.setSize(dlgSize);
        } else {
            dlgSize = glossaryNewEntryEditor.getPreferredSize();
        }
        if (AppPreferences.newEntryDialogPosX > -1 && AppPreferences.newEntryDialogPosY > -1) {
            glossaryNewEntryEditor.setLocation(AppPreferences.newEntryDialogPosX, AppPreferences.newEntryDialogPosY);
        } else {
            Dimension frmSize = topui.getSize();
            Point loc = topui.getLocationOnScreen();
            glossaryNewEntryEditor.setLocation(
                    (frmSize.width - dlgSize.width) / 2 + loc.x,
                    (frmSize.height - dlgSize.height) / 2 + loc.y);
        }
        glossaryNewEntryEditor.setVisible(true);
    }

    /**
     * Each side falls back to the whole pane text on its own when nothing is selected there. The
     * pair goes into every glossary that is writable and not blocked.
     */
    public void addTermToGlossariesDirect() {
        JTextPane sp = topui.getSourcePane();
        JTextPane tp = topui.getTargetPane();
        String key = sp.getSelectedText();
        String entry = tp.getSelectedText();
        if (key == null) {
            key = sp.getText();
        }
        if (entry == null) {
            entry = tp.getText();
        }

        Iterator it = glossaries.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            GlossaryResource dic = (GlossaryResource) object;
            if (dic.isReadOnly() == false && !dic.isBlocked()) { //writable
                dic.addDirectEntry(key, entry);
            } //writable dictionary
        } //loop dictionaries


        int cp = sp.getSelectionEnd();
        if (cp != -1) {
            sp.setCaretPosition(cp);
        } //selection
        cp = tp.getSelectionEnd();
        if (cp != -1) {
            tp.setCaretPosition(cp);
        } //selection

    }

    public void addTermToGlossariesDirect(GlossaryResource dic) {
        JTextPane sp = topui.getSourcePane();
        JTextPane tp = topui.getTargetPane();
        String key = sp.getSelectedText();
        String entry = tp.getSelectedText();
        // If either side lacks a selection, both sides fall back to the whole pane text, so a
        // selected key is dropped when the target has no selection. Read-only and blocked flags
        // are not checked here.
        if (key == null || entry == null) {
            key = sp.getText();
            entry = tp.getText();
        }
        if (key != null && entry != null) {
            dic.addDirectEntry(key, entry);

            int cp = sp.getSelectionEnd();
            if (cp != -1) {
                sp.setCaretPosition(cp);
            } //selection
            cp = tp.getSelectionEnd();
            if (cp != -1) {
                tp.setCaretPosition(cp);
            } //selection
        }
    }

    /**
     * Every writable, unblocked glossary gets the entry. The current segment is then matched again
     * so that new terms show up.
     */
    public void addTermToGlossaries(String source, String target, Map map) {
        Iterator it = glossaries.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            GlossaryResource dic = (GlossaryResource) object;
            if (dic.isReadOnly() == false && !dic.isBlocked()) { //writable dictionary
                //add a pre-translated entry
                dic.updateDictionary(source, target, map);
                //keep track of new entries added
                dic.addToSourceMap();
                // other entries may now be detectable, update status bar
                TranslateEvent event = topui.getMemoryView().getTranslateEvent();
                if (event != null) {
                    dic.findGlossaryMatches(event);
                } //event not null
                //auto save Dictionary after max number of entries added
                if (dic.newEntryIndex >= AppPreferences.gautosave) {
                    // With gautosave 10, the save runs once newEntryIndex reaches 10.
                    dic.saveResource();
                } //autosave

            } //writable dictionary

        } //loop dictionaries

    }

    /**
     * Returns the GlossaryNewEntryEditor object from the resource view.
     * @return the GlossaryNewEntryEditor object
     */
    public GlossaryNewEntryEditor getGlossaryNewEntryEditor() {
        return glossaryNewEntryEditor;
    }


    /**
     * Stays null until the first addWebResource call, so callers must check for null.
     */
    public List getWebResources() {
        return webresources;
    }

    public void addWebResource(Resource wr) {
        if (webresources == null) {
            webresources = new ArrayList();
        }
        webresources.add(wr);
    }

    public void removeWebResource(Resource wr) {
        if (webresources != null) {
            webresources.remove(wr);
        }
    }


    boolean openOOResource() {
        if (ooResource != null) {
            ooResource.openResource();
            return true;
        }
        return false;
    }

    public boolean openOOForPreview(String path){
        if (ooResource != null) {
            //set the same reference document for preview
            Project pro = topui.getProjectView().getProject();
            // The reference is set before opening so the opened resource already sees it.
            pro.setPreviewReference(path,"LibreOffice");
            ooResource.openResource();
            return true;
        }
        return false;
    }

    void closeOOResource() {
        if (ooResource != null) {
            ooResource.closeResource();
        }
    }

    /**
     * Nothing happens when the placeables path is unset or the file is missing; the file is read
     * as UTF-8.
     */
    public void editPlaceables(){  
        String s = Placeables.getPlaceablesPath();
        if (s != null) {
            File file = new File(s);
            if (file.exists()) {
                TextResource tresource = new TextResource();
                tresource.editNonTranslatables();
                tresource.setParagraphView(false);
                tresource.setMainView(topui);
                tresource.openFile(file, "UTF-8");
            } //placeables file exists
        } //placeables path
    }    
    
    //abbreviations
    public void editAbbrevaitions() {
        String s = Abbreviations.getAbbreviationsPath();
        if (s != null) {
            File file = new File(s);
            if (file.exists()) {
                TextResource tresource = new TextResource();
                tresource.editNonTranslatables();
                tresource.setParagraphView(false);
                tresource.setMainView(topui);
                tresource.openFile(file, "UTF-8");
            } //exist abbt
        } //abb
    }

    public void openDocumentNote(boolean createNew) {
        Project p = topui.getProjectView().getProject();
        if (p != null) {
            XLIFF xliff = p.getXLIFF();
            if (xliff != null && xliff.isCafeTranXLIFF) {
                XliffFile xliffFile = xliff.getFile(0);
                if (xliffFile != null) {
                    String note = xliffFile.getHeaderNote();
                    // With createNew set, the editor opens even when the stored note is null or
                    // empty; otherwise only a non-empty note opens. Only the first file of a
                    // CafeTran XLIFF is read.
                    if (createNew) {
                        ResourceView rview = topui.getResourceView();
                        rview.editDocumentNote(note);
                    } else {
                        if (note != null && note.length() > 0) {
                            ResourceView rview = topui.getResourceView();
                            rview.editDocumentNote(note);
                        } //not empty
                    }
                } //file ok
            } //xliff
        }//project open
    }

    private void editDocumentNote(String note) {
        TextResource tresource = new TextResource();
        tresource.setMainView(topui);
        tresource.editDocumentNote(note);
    }

    public TextResource newTextResource(String name) {
        TextResource tresource = new TextResource();
        tresource.setMainView(topui);
        tresource.newDocument(name);
        return tresource;
    }

    public TextDocument newTextDocument(String name) {
        TextDocument tresource = new TextDocument();
        tresource.setParagraphView(false);
        tresource.setMainView(topui);
        tresource.newDocument(name);
        return tresource;
    }

    /**
     * editor true opens the file for editing and false loads it. Only Translatable results are
     * kept, and they replace the current translatable.
     */
    void openDocument(File f, boolean editor, Map filters) {

        DocumentChooser ch = new DocumentChooser(topui);
        Resource r;
        if (editor == true) {
            r = ch.fileOpen(f, AppPreferences.format, AppPreferences.en, null,filters);
        } else {
            r = ch.fileLoad(f, AppPreferences.format, AppPreferences.en, null,filters);
        }
        if (r instanceof Translatable) {
            translatable = (Translatable) r;
            addTranslatable(translatable);
        }
    }

    public void openDocument(File f, String format, String encoding, String zName) {
        DocumentChooser ch = new DocumentChooser(topui);
        Resource r = ch.fileOpen(f, format, encoding, zName,null);
        if (r instanceof Translatable) {
            translatable = (Translatable) r;
            addTranslatable(translatable);
        }
    }

    /**
     * The current tab is saved first if it is a document note, a non-translatables list or a
     * Spellcheckable TextResource. Project, glossaries and memories are then saved whichever tab
     * is active.
     */
    void save() {
        Resource res = tview.getCurrentResource();
        if (res != null && res instanceof TextResource) {
            TextResource tres = (TextResource) res;
            if (tres.isDocumentNote()) {
                tres.saveDocumentNote();
            } //document note
            if (tres.isEditNonTranslatables()){ //abb,perf,lf
                tres.saveResource();
            } else if (res instanceof Spellcheckable) {
                res.saveResource();
            } //spellcheck not saved for tab views
        } //TextResource
        ProjectView prview = topui.getProjectView();
        prview.saveProject();
        ResourceView resview = topui.getResourceView();
        resview.saveGlossaries();
        MemoryView mv = topui.getMemoryView();
        mv.saveMemories();
    }


}
