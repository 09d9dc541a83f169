/*
 * Loads and tracks the translation resources an editing session uses: translation memories,
 * glossaries, dictionaries, web, image and Java resources, project templates, and the
 * recently-used path lists that AppPreferences keeps as pipe-separated strings.
 * loadTranslationResources is the startup entry point. It gathers pending paths from the project's
 * XLIFF header or the current template, from the queued sets and from the loader list, counts
 * them, creates a CountDownLatch of that size, and then starts the loads. Loaders do their heavy
 * work in SwingWorker or MySwingWorker threads and call countDownLatch when they finish; when the
 * count reaches zero, finishLoadingResources refreshes the UI and, if lookup was armed,
 * pretranslates and looks up the current segment. Callers queue work through
 * prepareLoaderResources, prepareLoaderMemories and prepareSDLMemory before
 * loadTranslationResources runs, and the set...String methods write the lists back into
 * preferences.
 */
package translator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import translator.browser.WebResourceFX;
import translator.database.DatabaseView;
import translator.database.TermBase;
import translator.hunspell.HunSpellChecker;
import translator.player.VideoResourceFX;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.xliff.FileHeader;
import translator.xliff.Glossary;
import translator.xliff.Reference;
import translator.xliff.XLIFF;
import translator.xliff.XliffFile;

public final class ResourceLoader {
    
    /**
     * Main window that every loaded resource is attached to; it also supplies the memory,
     * resource, project, database and tab views used throughout.
     */
    private MainView topui;    
    /**
     * Queue of resource paths to open at startup: .res files go to prepareResources and .tmx files
     * to loadMemory. loadMemories and removeMemoryReference take entries out of it, and its size
     * counts toward the latch.
     */
    private List loader;
    /**
     * Returned by getDocumentLoaderList; nothing in this class adds to or reads from it.
     */
    private List dloader;
    /**
     * Recent project paths, most recent first and capped at 32 by addProject;
     * setLastProjectsString saves them to AppPreferences.projects.
     */
    private List lastprojects;
    /**
     * Recent template file paths, most recent first and capped at 12 by addProjectTemplate.
     */
    private List lastProjectTemplates;
    /**
     * Recent memory paths, capped at 100 by addSegmentMemory and saved across two preference
     * strings.
     */
    private List lastSegmentMemories;
    /**
     * Recent .res resource paths, capped at 64 by addResource.
     */
    private List lastResources;    
    /**
     * Recent glossary paths, capped at 64 by addGlossary; .res entries and other entries are saved
     * to different preference strings.
     */
    private List lastGlossaries;
    /**
     * Paths open in the current session, without duplicates; they are saved so the next start can
     * tell which resources were in use.
     */
    private Set lastSessionResources;    
    /**
     * Set handed in by prepareLoaderResources; loadResourcesPaths reads it once and then drops it.
     */
    private HashSet resourcesToLoad;
    /**
     * Memory objects handed in by prepareLoaderMemories; loadMemories loads and clears them.
     */
    private HashSet memoriesToLoad;
    /**
     * Memory paths added by prepareSDLMemory; it is created lazily and opened read-only by
     * loadSDLMemories.
     */
    private HashSet SDLMemoriesToLoad;
    /**
     * File names (not full paths) already queued, so two .res files with the same name in
     * different folders are queued only once per loading pass.
     */
    private HashSet uniqueInfoNames;
    /**
     * Counts outstanding startup loads; it is null whenever no counted load is in progress, which
     * turns countDownLatch into a no-op.
     */
    private CountDownLatch startLatch;
    /**
     * True from the start of loadTranslationResources until finishLoadingResources runs.
     */
    private boolean startUpLoading = true;
    /**
     * Armed by setStartupLoading(false) and consumed once by finishLoadingResources, which then
     * runs pretranslation and the segment lookup.
     */
    private boolean lookup = false;
    private ProjectTemplate currentProjectTemplate;
    
    /**
     * Preview locations taken from project references whose uid is "Source Preview" or
     * "LibreOffice"; loadPreview opens them.
     */
    private String HTMLPreviewPath;
    private String LibreOfficePreviewPath;
    /**
     * Project TM and terms paths of the project being opened; both are reset to null and
     * reassigned by loadTranslationResources.
     */
    String mpath2;
    String gpath2;
    
    /**
     * Builds the recent lists from preferences, reopens the last project template if its file
     * still exists, then fills the memory, resource, glossary and session lists.
     * Project.loadFieldLists runs last.
     */
    public ResourceLoader(MainView t) {
        
        topui = t;   
        loader = new ArrayList();
        dloader = new ArrayList();
        lastprojects = new ArrayList(13);
        lastProjectTemplates = new ArrayList(12);
        uniqueInfoNames = new HashSet();

        // The regex escapes the pipe. Splitting "a.xlf|b.xlf|" gives ["a.xlf", "b.xlf"], while an
        // empty preference gives [""], which the length check drops.
        String[] s = AppPreferences.projects.split("\\|");
        for (int i = 0; i < s.length; i++) {           
            String string = s[i];
            if (string != null && string.length() > 0)
                lastprojects.add(string);
        }
        
        String[] t2 = AppPreferences.projectTemplates.split("\\|");
        for (int i = 0; i < t2.length; i++) {           
            String string = t2[i];
            if (string != null && string.length() > 0)
                lastProjectTemplates.add(string);
        }

        lastSegmentMemories = new ArrayList(13);
        lastResources = new ArrayList(7);
        lastGlossaries = new ArrayList(7);
        lastSessionResources = new HashSet(10);
        // The template is loaded here, before the other lists are built, so currentProjectTemplate
        // is already set by the time resources are loaded.
        if (AppPreferences.currentProject != null && AppPreferences.currentProject.length() > 0) {
            File f = new File(AppPreferences.currentProject);
            if (f.exists()) 
                loadProjectTemplate(AppPreferences.currentProject);
        }
        createMemoriesList();
        createResourcesList();
        createGlossariesList();
        createLastSessionResourcesList();      
        Project.loadFieldLists();        
    }
    
    /**
     * Rebuilds lastSegmentMemories from the main preference string and then appends the overflow
     * string, which setLastMemoriesString fills once the main one reaches its 8192-character
     * budget.
     */
    public void createMemoriesList() {
        
        lastSegmentMemories.clear();
        String[] s = AppPreferences.segmentMemories.split("\\|");
        for (int i = 0; i < s.length; i++) {           
            String string = s[i];
            if (string != null && string.length() > 0)
                lastSegmentMemories.add(string);
        }
        
        // segmentMemories2 is optional; its entries land after those of the main string, so the
        // saved order is kept.
        if (AppPreferences.segmentMemories2 != null && AppPreferences.segmentMemories2.length() > 0) {
            String[] ss = AppPreferences.segmentMemories2.split("\\|");
            for (int i = 0; i < ss.length; i++) {
                String string = ss[i];
                if (string != null && string.length() > 0)
                    lastSegmentMemories.add(string);
            }
        }
    }
    
    public void createResourcesList() {
        
        lastResources.clear();
        String[] s = AppPreferences.resources.split("\\|");
        for (int i = 0; i < s.length; i++) {           
            String string = s[i];
            if (string != null && string.length() > 0)
                lastResources.add(string);
        }
    }
    
    /**
     * Rebuilds lastGlossaries from glossaries (the .res entries) followed by glossaries2 (non-.res
     * entries and overflow), so after a reload the .res glossaries come first.
     */
    public void createGlossariesList() {
        
        lastGlossaries.clear();
        String[] s = AppPreferences.glossaries.split("\\|");
        for (int i = 0; i < s.length; i++) {           
            String string = s[i];
            if (string != null && string.length() > 0)
                lastGlossaries.add(string);
        }
        
        if (AppPreferences.glossaries2 != null && AppPreferences.glossaries2.length() > 0) {
            String[] ss = AppPreferences.glossaries2.split("\\|");
            for (int i = 0; i < ss.length; i++) {
                String string = ss[i];
                if (string != null && string.length() > 0)
                    lastGlossaries.add(string);
            }
        }
    }
    
    /**
     * Keeps the caller's set itself; loadResourcesPaths later picks out the .res paths from it.
     */
    public void prepareLoaderResources(HashSet infos) {        
        resourcesToLoad = infos;        
    }
    
    /**
     * Keeps the caller's set itself, so the clear() in loadMemories also empties the set the
     * caller passed in.
     */
    public void prepareLoaderMemories(HashSet memories) {    
        memoriesToLoad = memories;        
    }    
    
    /**
     * The set is created on first use; adding the same path twice leaves one entry, so it is
     * counted and opened once.
     */
    public void prepareSDLMemory(String m) {
        
        if (SDLMemoriesToLoad == null)
            SDLMemoriesToLoad = new HashSet(2);        
        SDLMemoriesToLoad.add(m);        
    }

    /**
     * True when h is the project TM path set by loadTranslationResources or the path of any queued
     * Memory. The comparison is by exact string, so two spellings of the same file do not match.
     */
    private boolean isMemoryToLoad(String h) {
        
        if (mpath2 != null && mpath2.equals(h))
            return true;

        if (memoriesToLoad != null) {
            
            Iterator it = memoriesToLoad.iterator();           
            while (it.hasNext()) {
                
                Memory m = (Memory)it.next();
                String p = m.getPath();
                if (p.equals(h))
                    return true;
            }
        }
        
        return false;
    }
    
    /**
     * Loads every queued Memory object and records its path in the recent and session lists.
     * Afterwards the queue is emptied and dropped, so a second call does nothing.
     */
    private void loadMemories() {
        
        if (memoriesToLoad != null) {
            
            List loader = getResourceLoaderList();
            Iterator it = memoriesToLoad.iterator();           
            while (it.hasNext()) {
                
                Memory m = (Memory)it.next();
                String p = m.getPath();
                // Removing the path from the loader list keeps loadResources from opening the same
                // .tmx a second time through loadMemory(String).
                loader.remove(p);
                addSegmentMemory(p);
                addLastSessionResource(p);
                loadMemory(m);
            }
        
            memoriesToLoad.clear();
            memoriesToLoad = null;
        }
    }

    /**
     * Opens each queued path with startMemory(path, true), so these memories are read-only;
     * startMemory skips read-only paths when updating the recent lists.
     */
    private void loadSDLMemories() {
        
        if (SDLMemoriesToLoad != null) {
            
            Iterator it = SDLMemoriesToLoad.iterator();           
            while (it.hasNext()) {
                
                String m = (String)it.next();
                startMemory(m, true);
            }
        
            SDLMemoriesToLoad.clear();
            SDLMemoriesToLoad = null;
        }
    }
    
    /**
     * Used instead of recallMemories when the project is in mode 2: it opens every database table
     * the Total Recall memory names, on a background thread.
     */
    private void openTotalRecallTables() {
        
        SwingWorker worker = new SwingWorker() {
            
            @Override
            public String doInBackground() {

                Memory totalRecallMemory = topui.getMemoryView().getTotalRecallMemory();
                if (totalRecallMemory != null) {
                    
                    java.util.ArrayList tables = totalRecallMemory.getDatabaseTableNames();
                    if (tables != null) {
                        Iterator iterator = tables.iterator();
                        while (iterator.hasNext()) {
                            String next = (String) iterator.next();
                            topui.getDatabaseView().openTable(next);
                        }
                    }
                }
                
                return null;
            }
            
            @Override
            protected void done() {
                // done() counts down whether or not a memory or any table was found, so this path
                // uses up exactly one latch slot.
                countDownLatch();
            }
        };
        
        worker.execute();
    }
    
    // recall segments from the Total Recall database
    
    public void recallMemories() {

        // When a Total Recall memory exists, it is bound to a term base and its segments are
        // loaded in the background; if the term base cannot be reached, one latch slot is released
        // at once so startup still completes.
        Memory TotalRecallMemory = topui.getMemoryView().getTotalRecallMemory();
        if (TotalRecallMemory != null) {
            
            String slang = TotalRecallMemory.getSourceLangCode();
            String tlang = TotalRecallMemory.getTargetLangCode();
            // When either language code is missing, both are replaced by the file languages from
            // preferences, keeping the pair consistent.
            if (slang == null || tlang == null) {
                TotalRecallMemory.setSourceLangCode(AppPreferences.fileSLang);
                TotalRecallMemory.setTargetLangCode(AppPreferences.fileTLang);
            }
            TotalRecallMemory.setMatchType(AppPreferences.matchType);

            DatabaseView dv = topui.getDatabaseView();
            // The term base is opened with the memory's language pair; after the fallback above,
            // neither code is null.
            final TermBase base = dv.connectToTermBase("Total Recall", TotalRecallMemory.getSourceLangCode(), TotalRecallMemory.getTargetLangCode());
            if (base != null) {
                
                base.setMainView(topui);
                TotalRecallMemory.setTable(base);
                String name = base.getName();
                // The tab and memory name get the suffix, e.g. a base named "Recall" becomes
                // "Recall_TM".
                name = name + "_TM";
                TotalRecallMemory.setName(name);        
                MemoryView t = topui.getMemoryView();
                t.createTranslationTab(name, TotalRecallMemory);
                t.addLocalMemory(TotalRecallMemory);
                // An empty TM of the preferred initial capacity is created before the background
                // fill, so the tab exists and can be used while segments stream in.
                TotalRecallMemory.newTM(AppPreferences.initialCapacity);
                // The indeterminate bar labelled "Recalling segments..." stays until done()
                // removes it on the event thread.
                final JProgressBar bar = topui.getPretranslateProgressBar();
                bar.setIndeterminate(true);
                bar.setStringPainted(true);
                bar.setString("Recalling segments...");
                SwingWorker worker = new SwingWorker() {
                    
                    @Override
                    public String doInBackground() {

                        TotalRecallMemory.loadDatabaseTM(base);
                        return null;
                    }

                    @Override
                    protected void done() {
                        topui.removePretranslateProgressBar(bar);
                        countDownLatch();
                    }
                };
                worker.execute();
            }
            else
                countDownLatch();
        }
    }
    
    /**
     * Used when a project template is active. It reads the preview locations from the project
     * view's references instead of the XLIFF header; empty values leave the previous path in
     * place.
     */
    public void loadPreviewPath() {
        
        String href = topui.getProjectView().getReference("LibreOffice");
        if (href != null && href.length() > 0)
            LibreOfficePreviewPath = href;
        
        href = topui.getProjectView().getReference("Source Preview");
        if (href != null && href.length() > 0)
            HTMLPreviewPath = href;
    }
    
    /**
     * Without a template, resource locations come from the first file element of the project XLIFF
     * header. Glossary references that point to .res files are queued for loading, and reference
     * entries supply the preview paths.
     */
    public void loadReferencePaths(Project project) {
        
        XLIFF xliff = project.getXLIFF();
        if (xliff != null) {
            
            // Only file 0 is examined, so references stored on later file elements of a multi-file
            // XLIFF are ignored.
            XliffFile pfile = xliff.getFile(0);
            if (pfile != null) {
                
                List loader = getResourceLoaderList();                    
                FileHeader header = pfile.getHeader();
                if (header != null) {

                    List refs = header.getGlossaries();
                    if (refs != null) {
                        
                        Iterator i = refs.iterator();
                        while (i.hasNext()) {

                            Glossary r = (Glossary) i.next();
                            XMLElement ext = r.getExternalFile();
                            if (ext != null) {

                                String href = ext.getAttribute("href");
                                // A glossary reference is queued only when its href ends with
                                // .res, is not queued already, names an existing file and has a
                                // file name not yet seen in this pass.
                                if (href != null && href.endsWith(".res") && !loader.contains(href)) {
                                    
                                    File rfile = new File(href);
                                    if (rfile.exists()) {
                                        
                                        String fname = rfile.getName();  
                                        // For example, a/Terms.res and b/Terms.res share the name
                                        // Terms.res, so only the first one encountered is queued.
                                        if (!uniqueInfoNames.contains(fname)) {
                                        
                                            loader.add(href);
                                            uniqueInfoNames.add(fname);
                                        }
                                    }
                                }
                            }
                        }                    
                    }

                    refs = header.getReferences();
                    if (refs != null) {
                        
                        Iterator i = refs.iterator();
                        while (i.hasNext()) {

                            Reference r = (Reference) i.next();
                            XMLElement ext = r.getExternalFile();
                            if (ext != null) {

                                String href = ext.getAttribute("href");
                                String uid = ext.getAttribute("uid");
                                // Reference entries are never added to the loader list; they only
                                // set LibreOfficePreviewPath or HTMLPreviewPath, and only when
                                // their uid matches and the href is not empty.
                                if (href != null && !loader.contains(href)) {
                                
                                    if (uid != null && uid.equals("LibreOffice") && href.length() > 0)
                                        LibreOfficePreviewPath = href;
                                    else if (uid != null && uid.equals("Source Preview") && href.length() > 0)
                                        HTMLPreviewPath = href;
                                }
                            }                            
                        }                    
                    }                    
                }
            }
        }
    }

    // preview last resources
    
    public void loadPreview(Project project) {
        
        // The LibreOffice preview opens only when the preference allows it, a project exists, and
        // that project's LibreOffice mode is 0.
        if (LibreOfficePreviewPath != null && AppPreferences.previewWithLibreOffice && project != null && project.getLibreOfficeMode() == 0) {            
            ResourceView rv = topui.getResourceView();
            if (rv != null)
                topui.getResourceView().openOOForPreview(LibreOfficePreviewPath);
        }
        // The HTML preview is not counted in the latch, and prepareWebResource(String, ...) does
        // not count down, so startup completion never waits for it.
        if (HTMLPreviewPath != null)
            prepareWebResource(HTMLPreviewPath, "Source Preview", false, false, 0);    
    }
    
    // load the resources queued in the loader list
    
    public void loadResources() {
        
        // Walks the shared loader list; any entry ending in neither .res nor .tmx is skipped
        // without releasing a latch slot.
        List loader = getResourceLoaderList();
        Iterator it = loader.iterator();
        while(it.hasNext()) {
            
            String info = (String)it.next();
            // Choosing by suffix: "x/Terms.res" goes through prepareResources, which reads the
            // info file to find its type, and "x/Main.tmx" is opened directly as a memory.
            if (info.endsWith(".res"))
                prepareResources(info);
            else if (info.endsWith(".tmx"))
                loadMemory(info);            
        }
    }
    
    /**
     * Moves queued .res paths into the loader list using the same filters as loadReferencePaths:
     * not already queued, file exists, file name unique in this pass.
     */
    public void loadResourcesPaths() {
        
        if (resourcesToLoad != null) {
            
            List loader = getResourceLoaderList();
            Iterator it = resourcesToLoad.iterator();           
            while (it.hasNext()) {
                
                String info = it.next().toString();
                if (info != null && !loader.contains(info) && info.endsWith(".res")) {
                    
                    File rfile = new File(info);
                    if (rfile.exists()) {
                        
                        String fname = rfile.getName();  
                        if (!uniqueInfoNames.contains(fname)) {
                                        
                            loader.add(info);
                            uniqueInfoNames.add(fname);
                        }
                    }
                }
            }

            // Only the field is nulled; the caller's set is not cleared.
            resourcesToLoad = null;
        }
    }
    
    public List getResourceLoaderList() {
        return loader;
    }
    
    public List getDocumentLoaderList() {
        return dloader;
    }
        
    public void addLastSessionResource(String p) {
        lastSessionResources.add(p);
    }
    
    /**
     * Move-to-front list: a new path is inserted at index 0, and when that makes 65 entries the
     * one at index 64, the oldest, is dropped; a known path is moved from its old index to the
     * front instead.
     */
    public void addResource(String p) {
        
        int i = lastResources.indexOf(p);
        if (i == -1) {

            lastResources.add(0, p);
            if (lastResources.size() > 64)
                lastResources.remove(64);
        }
        else {
            
            lastResources.remove(i);
            lastResources.add(0, p);
        }
    }
    
    public void addGlossary(String p) {
        
        int i = lastGlossaries.indexOf(p);
        if (i == -1) {

            lastGlossaries.add(0, p);
            if (lastGlossaries.size() > 64)
                lastGlossaries.remove(64);
        }
        else {
            
            lastGlossaries.remove(i);
            lastGlossaries.add(0, p);
        }
    }

    public List getLastResources() {
        return lastResources;
    }
    
    /**
     * Only .res paths are saved, and each is added only while the running length plus its own
     * length stays below 8192. Since the check leaves out the separator, the string can reach at
     * most 8191 + 1 = 8192 characters; a path that does not fit is skipped, but a shorter later
     * one can still go in.
     */
    public void setLastResourcesString() {
        
        String infos = "";
        Iterator it = lastResources.iterator();
        while (it.hasNext()) {
            
            String info = it.next().toString();
            if (info.endsWith(".res") && infos.length() + info.length() < 8192)
                infos += info + "|";
        }
        
        AppPreferences.resources = infos;        
    }
    
    public List getLastGlossaries() {
        return lastGlossaries;
    }
    
    /**
     * Splits the glossary list across two preference strings, each with its own 8192-character
     * budget: .res paths that fit go to glossaries, and all other non-empty paths, including .res
     * paths that overflowed, go to glossaries2.
     */
    public void setLastGlossariesString() {
        
        String infos = "";
        String infos2 = "";
        Iterator it = lastGlossaries.iterator();
        while (it.hasNext()) {
            
            String info = it.next().toString();
            if (info.endsWith(".res") && infos.length() + info.length() < 8192)
                infos += info + "|";
            else if (info != null && info.length() > 0) {
                
                if (infos2.length() + info.length() < 8192)                
                    infos2 += info + "|";
            }
        }
        
        AppPreferences.glossaries = infos;        
        // glossaries2 is written only when it has content, so an empty result leaves the earlier
        // stored value unchanged.
        if (infos2.length() > 0)
            AppPreferences.glossaries2 = infos2;        
    }

    public List getLastProjects() {
        return lastprojects;
    }
    
    /**
     * Saves recent projects under the same 8192-character budget; paths that do not fit are left
     * out, since there is no overflow string here.
     */
    public void setLastProjectsString() {
        
        String infos = "";
        Iterator it = lastprojects.iterator();
        while (it.hasNext()) {
            
            String info = it.next().toString();
            if (info != null && info.length() > 0 && infos.length() + info.length() < 8192)
                infos += info + "|";
        }
        
        AppPreferences.projects = infos;        
    }
    
    public List getlastProjectTemplates() {
        return lastProjectTemplates;
    }

    public void setLastProjectTemplatesString() {
        
        String infos = "";
        Iterator it = lastProjectTemplates.iterator();
        while (it.hasNext()) {
            
            String info = it.next().toString();
            if (info != null && info.length() > 0 && infos.length() + info.length() < 8192)
                infos += info + "|";
        }
        
        AppPreferences.projectTemplates = infos;        
    }
    
    public void createLastSessionResourcesList() {
        
        lastSessionResources.clear();

        String[] s = AppPreferences.resourcesLastSession.split("\\|");        
        for (int i = 0; i < s.length; i++) {           
            
            String string = s[i];
            if (string != null && string.length() > 0)
                addLastSessionResource(string);
        }
        
        s = AppPreferences.resourcesLastSession2.split("\\|");        
        for (int i = 0; i < s.length; i++) {           
            
            String string = s[i];
            if (string != null && string.length() > 0)
                addLastSessionResource(string);
        }
    }
    
    public void clearLastSessionResources() {
        lastSessionResources.clear();
    }
    
    public boolean isLastSessionResource(String r) {      
        return lastSessionResources.contains(r);
    }
    
    /**
     * While the main view is exiting, removals are ignored, so resources closed during shutdown
     * stay in the set that is then saved.
     */
    public void removeLastSessionResource(String r) {
        if (!topui.exit)
            lastSessionResources.remove(r);
    }
            
    public Set getLastSessionResources() {
        return lastSessionResources;
    }
    
    /**
     * Same two-string layout as the memory list: entries go to resourcesLastSession until the
     * budget is reached, then to resourcesLastSession2. The set has no defined order, so which
     * paths overflow can differ from run to run.
     */
    public void setLastSessionResourcesString() {
        
        String infos = "";
        String infos2 = "";
        Iterator it = lastSessionResources.iterator();
        while (it.hasNext()) {
            
            String info = it.next().toString();
            if (info != null && info.length() > 0 && infos.length() + info.length() < 8192)
                infos += info + "|";
            else if (info != null && info.length() > 0) {
                
                if (infos2.length() + info.length() < 8192)                
                    infos2 += info + "|";
            }
        }
        
        AppPreferences.resourcesLastSession = infos;
        if (infos2.length() > 0)
            AppPreferences.resourcesLastSession2 = infos2;        
    }
        
    /**
     * Same move-to-front rule as addResource, but capped at 32: the 33rd entry, index 32, is
     * removed after an insert.
     */
    public void addProject(String p) {
        
        int i = lastprojects.indexOf(p);
        if (i == -1) {

            lastprojects.add(0, p);
            if (lastprojects.size() > 32)
                lastprojects.remove(32);
        }
        else {
            
            lastprojects.remove(i);
            lastprojects.add(0, p);
        }
    }
    
    public void removeProject(String p) {
        lastprojects.remove(p);
    }
    
    public ProjectTemplate getCurrentProjectTemplate() {        
        return currentProjectTemplate;        
    }
    
    /**
     * Returns false when no template is current. Otherwise it removes the template's path from the
     * recent list, lets the template remove itself, and clears the current reference.
     */
    public boolean removeCurrentProjectTemplate() {        
        
        if (currentProjectTemplate == null)
            return false;
        
        File fp = currentProjectTemplate.getTemplateFile();
        if (fp != null) {
            
            String p = fp.getPath();
            if (p != null && p.length() > 0)
                lastProjectTemplates.remove(p);
        }

        currentProjectTemplate.removeProjectTemplate();        
        currentProjectTemplate = null;        
        
        return true;
    }
        
    /**
     * A template becomes current only when it has a file with a non-empty path; the path then
     * moves to the front of the recent list, capped at 12 entries (index 12 is dropped).
     */
    public void addProjectTemplate(ProjectTemplate pt) {
        
        File fp = pt.getTemplateFile();
        if (fp != null) {
            
            String p = fp.getPath();
            if (p != null && p.length() > 0) {
            
                currentProjectTemplate = pt;
                int i = lastProjectTemplates.indexOf(p);
                if (i == -1) {

                    lastProjectTemplates.add(0, p);
                    if (lastProjectTemplates.size() > 12)
                        lastProjectTemplates.remove(12);
                }
                else {

                    lastProjectTemplates.remove(i);
                    lastProjectTemplates.add(0, p);
                }
            }
        }
    }
    
    /**
     * True when pp is the project the current template is mapped to, or when pp resolves to the
     * same template file as the current one; with no current template it is false.
     */
    public boolean isCurrentTemplate(String pp) {
        
        ProjectTemplate t = getCurrentProjectTemplate();
        if (t != null) {
            
            String pp2 = t.getCurrentProject();
            if (pp2 != null && pp2.equals(pp))
                return true;
        
            // A throwaway template resolves pp to its template file so the files can be compared
            // with File.equals.
            ProjectTemplate t2 = new ProjectTemplate();
            t2.setProjectTemplate(pp);
            File templateFile = t2.getTemplateFile();
            File templateFile2 = t.getTemplateFile();
            if (templateFile != null && templateFile2 != null && templateFile.equals(templateFile2))
                return true;
        }
        
        return false;
    }
    
    /**
     * On success the template becomes current and the tab-join and floating-frame maps are rebuilt
     * from it. A null path or a failed load returns false and leaves the current template
     * unchanged.
     */
    public boolean loadProjectTemplate(String pp) {        
    
        if (pp == null)
            return false;

        ProjectTemplate t = new ProjectTemplate();
        t.setProjectTemplate(pp);
        boolean success = t.loadTemplate();
        if (success) {
            
            addProjectTemplate(t);
            TabView.createJoinResourcesMap();
            TabView.createFloatingFramesMap();
            return true;
        }
        
        return false;
    }
    
    /**
     * Captures the open resources and preferences into the current template, maps the project path
     * to it when one is given, and writes it; with no current template nothing happens.
     */
    public void saveProjectTemplate(String pp, boolean exit) {
        
        ProjectTemplate pt = getCurrentProjectTemplate();
        if (pt != null) {
            
            pt.setProjectResources(topui);
            pt.setCTPreferences();
            if (pp != null && pp.length() > 0)
                pt.mapProjectToTemplate(pp);
            pt.saveTemplate();
            // On exit the template node is removed; otherwise the session list is reread from
            // preferences so it matches what was just saved.
            if (exit)
                pt.removeTemplateNode();
            else
                createLastSessionResourcesList();
        }   
    }
    
    /**
     * With no current template, a fresh ProjectTemplate is created only to clear the stored map.
     */
    public void clearTemplateMap() {
        
        if (currentProjectTemplate != null) {
            
            currentProjectTemplate.clearTemplateMap();
        }
        else {
            
            ProjectTemplate pt = new ProjectTemplate();
            pt.clearTemplateMap();         
        }
    }
    
    public void closeProjectTemplate() {       
        currentProjectTemplate = null;        
    }
            
    public List getLastSegmentMemories() {
        return lastSegmentMemories;
    }
    
    public void setLastMemoriesString() {
        
        String infos = "";
        String infos2 = "";
        Iterator it = lastSegmentMemories.iterator();
        while (it.hasNext()) {
            
            String info = it.next().toString();
            if (info != null && info.length() > 0 && infos.length() + info.length() < 8192)
                infos += info + "|";
            else if (info != null && info.length() > 0) {
                
                if (infos2.length() + info.length() < 8192)                
                    infos2 += info + "|";
            }
        }
        
        AppPreferences.segmentMemories = infos;
        if (infos2.length() > 0)
            AppPreferences.segmentMemories2 = infos2;        
    }
    
    /**
     * Move-to-front with a cap of 100; after an insert that makes 101 entries, index 100 is
     * dropped.
     */
    public void addSegmentMemory(String p) {
        
        int i = lastSegmentMemories.indexOf(p);
        if (i == -1) {

            lastSegmentMemories.add(0, p);
            if (lastSegmentMemories.size() > 100)
                lastSegmentMemories.remove(100);
        }
        else {
            
            lastSegmentMemories.remove(i);
            lastSegmentMemories.add(0, p);
        }
    }
    
    /**
     * Opens a queued Memory object. The language pair and match type come from preferences, a
     * project reference is recorded, and a translation tab is created before the data is loaded.
     * Every branch releases one latch slot.
     */
    public void loadMemory(final Memory m) {
        
        MemoryView t = topui.getMemoryView();
        String name = m.getName();

        // A memory whose name already has a tab is not opened again, but its latch slot is still
        // released so the startup count can reach zero.
        if (t.memoryExists(name)) {
            countDownLatch();
            return;
        }

        m.setSourceLangCode(AppPreferences.fileSLang);
        m.setTargetLangCode(AppPreferences.fileTLang);
        m.setMatchType(AppPreferences.matchType);     
        
        String path = m.getPath();
        setMemoryReference(path, name);

        // The case-insensitive check means "Glossary.TXT" also marks the memory as a tab-separated
        // text TM.
        if (path.toLowerCase().endsWith(".txt")) 
            m.tabbedTM = true;

        t.createTranslationTab(name, m);
        t.addLocalMemory(m);        
        
        // Pretranslate-only memories get an empty TM of the initial capacity and are not read from
        // disk, so the latch slot is released right away.
        if (m.isPretranslateOnly()) {

            m.newTM(AppPreferences.initialCapacity);
            countDownLatch();
        }
        else {
            
        // loadTM runs off the event thread; finishLoadTM and the countdown run in done() on the
        // event thread once reading ends.
        SwingWorker worker = new SwingWorker() {
            
            @Override
            public String doInBackground() {

                m.loadTM();
                return null;
            }
            
            @Override
            protected void done() {
                
                m.finishLoadTM();
                countDownLatch();
            }
        };
        
        worker.execute();
        }
    }
    
    /**
     * Opens a .tmx path from the loader list by building a segments memory for it. The steps match
     * loadMemory(Memory), except that the match type is left as created and directories are opened
     * read-only.
     */
    public void loadMemory(String tmx) {

        MemoryView mview = topui.getMemoryView();
        final Memory m = mview.createSegmentsMemory(false);        

        m.setPath(tmx);
        String name = m.getName();

        if (mview.memoryExists(name)) {
            countDownLatch();
            return;
        }

        m.setMainView(topui);
        
        File file = new File(tmx);
        // A directory path is treated as a memory source that cannot be written, so it is opened
        // read-only.
        if (file.isDirectory())
            m.setReadOnly(true);
        
        m.setSourceLangCode(AppPreferences.fileSLang); 
        m.setTargetLangCode(AppPreferences.fileTLang);

        String path = m.getPath();
        setMemoryReference(path, name);
            
        if (path.toLowerCase().endsWith(".txt")) 
            m.tabbedTM = true;

        MemoryView t = topui.getMemoryView();
        t.createTranslationTab(name, m);
        t.addLocalMemory(m);

        if (m.isPretranslateOnly()) {

            m.newTM(AppPreferences.initialCapacity);
            countDownLatch();
        }
        else {
            
            SwingWorker worker = new SwingWorker() {

                @Override
                public String doInBackground() {

                    m.loadTM();
                    return null;
                }

                @Override
                protected void done() {

                    m.finishLoadTM();
                    countDownLatch();
                }
            };

            worker.execute();
        }
    }   
    
    /**
     * Opens a memory the user picked, after the start dialog confirms it. The result is also added
     * to the recent and session lists unless it is read-only. A duplicate, a declined dialog and a
     * completed load each release one latch slot.
     */
    public void startMemory(String mpath, boolean readonly) {
                
        final Memory ntr = new Memory(mpath);
        ntr.setReadOnly(readonly);
        MemoryView mview = topui.getMemoryView();

        if (mview.memoryExists(ntr.getName())) {
            countDownLatch();
            return;
        }

        ntr.setNewlyAdded(true);
        ntr.setMainView(topui);        
        // The dialog title is the file name after the last separator, e.g. ".../tm/Main.tmx" gives
        // "Main.tmx"; a path with no separator gives a null title.
        int i = mpath.lastIndexOf(AppPreferences.fs);
        String title = null;
        if (i != -1)
            title = mpath.substring(i + 1); 

        if (mpath.toLowerCase().endsWith(".txt")) 
            ntr.tabbedTM = true;
        
        // The dialog may change settings such as read-only, which is why the read-only check below
        // runs after it.
        ntr.showStartDialog(title);
        if (ntr.canLoad()) {
            
            String name = ntr.getName();
            setMemoryReference(mpath, name);

            String ext = mpath.toLowerCase();
            // Only writable .tmx or .txt memories are remembered, so the read-only SDL memories
            // opened by loadSDLMemories do not enter the recent lists.
            if (!ntr.isReadOnly() && (ext.endsWith(".tmx") || ext.endsWith(".txt"))) {

                addSegmentMemory(mpath);
                addLastSessionResource(mpath);
            }
        
            MemoryView t = topui.getMemoryView();
            t.createTranslationTab(name, ntr);
            t.addLocalMemory(ntr);
        
            if (ntr.isPretranslateOnly()) {

                ntr.newTM(AppPreferences.initialCapacity);
                countDownLatch();                
            }
            else {
                
                SwingWorker worker = new SwingWorker() {

                    @Override
                    public String doInBackground() {

                        ntr.loadTM();
                        return null;
                    }

                    @Override
                    protected void done() {

                        ntr.finishLoadTM();                    
                        countDownLatch();
                    }
                };

                worker.execute();
            }
        }
        else {
            
            // When the dialog is declined, the path is removed from the loader queue, the project
            // references and the session list, so it is not offered again on the next start.
            removeMemoryReference(mpath);
            countDownLatch();
        }
    }
    
    /**
     * Like startMemory, but mode selects a format flag: 3 sets sdlTM, 4 sets wfTM and reads the
     * file as UTF-16, and 6 sets multitermTM; any other mode sets no flag.
     */
    public void startExternalMemory(String mpath, int mode) {
        
        Memory ntr = new Memory(mpath);
        MemoryView mview = topui.getMemoryView();
        // A memory whose name already has a tab is left as it is and the method returns at once.
        if (mview.memoryExists(ntr.getName()))
            return;
        
        if (mode == 3)
            ntr.sdlTM = true;
        else if (mode == 4) {
            ntr.wfTM = true;
            ntr.encoding = "UTF-16";
        }        
        else if (mode == 6)
            ntr.multitermTM = true;
        
        ntr.setMainView(topui);
        
        int i = mpath.lastIndexOf(AppPreferences.fs);
        String title = null;
        if (i != -1)
            title = mpath.substring(i + 1);
        ntr.showStartDialog(title);
        
        if (ntr.canLoad()) {

            String name = ntr.getName();
            setMemoryReference(mpath, name);

            String ext = mpath.toLowerCase();
            if (!ntr.isReadOnly() && (ext.endsWith(".tmx") || ext.endsWith(".txt"))) {

                addSegmentMemory(mpath);
                addLastSessionResource(mpath);
            }

            MemoryView t = topui.getMemoryView();
            t.createTranslationTab(name, ntr);
            t.addLocalMemory(ntr);
        
            if (ntr.isPretranslateOnly()) {

                ntr.newTM(AppPreferences.initialCapacity);
                countDownLatch();           
            }
            else {
                
                SwingWorker worker = new SwingWorker() {

                    @Override
                    public String doInBackground() {

                        ntr.loadTM();
                        return null;
                    }

                    @Override
                    protected void done() {

                        ntr.finishLoadTM();                    
                        countDownLatch();
                    }
                };

                worker.execute();
            }
        }
        else
            removeMemoryReference(mpath);
    }
    
    /**
     * Opens a caller-built Memory through the start dialog. Only writable .tmx paths, not .txt,
     * are added to the recent and session lists.
     */
    public void startPretranslationMemory(final Memory ntr) {

        MemoryView mview = topui.getMemoryView();
        if (mview.memoryExists(ntr.getName()))
            return;

        String mpath = ntr.getPath();
        ntr.setMainView(topui); 
        ntr.setNewlyAdded(true);
        
        int i = mpath.lastIndexOf(AppPreferences.fs);
        String title = null;
        if (i != -1)
            title = mpath.substring(i + 1);
        
        ntr.showStartDialog(title);
        if (ntr.canLoad()) {
            
            String name = ntr.getName();
            setMemoryReference(mpath, name);

            String ext = mpath.toLowerCase();
            if (!ntr.isReadOnly() && ext.endsWith(".tmx")) {

                addSegmentMemory(mpath);
                addLastSessionResource(mpath);
            }
        
            MemoryView t = topui.getMemoryView();
            t.createTranslationTab(name, ntr);
            t.addLocalMemory(ntr);
        
            if (ntr.isPretranslateOnly()) {

                ntr.newTM(AppPreferences.initialCapacity);
                countDownLatch();            
            }
            else {
                
                SwingWorker worker = new SwingWorker() {

                    @Override
                    public String doInBackground() {

                        ntr.loadTM();
                        return null;
                    }

                    @Override
                    protected void done() {

                        ntr.finishLoadTM();                    
                        countDownLatch();
                    }
                };

                worker.execute();
            }
        }
        else
            removeMemoryReference(mpath);        
    }
    
    /**
     * Opens a memory imported from another format, marked with the given type. It always loads in
     * the background, since there is no pretranslate-only branch, and releases a latch slot in
     * done().
     */
    public void importMemory(String mpath, int type) {
        
        final Memory ntr = new Memory(mpath);
        MemoryView mview = topui.getMemoryView();
        if (mview.memoryExists(ntr.getName()))
            return;
        
        ntr.setMainView(topui);
        ntr.setImported(type);
        int i = mpath.lastIndexOf(AppPreferences.fs);
        String title = null;
        if (i != -1)
            title = mpath.substring(i + 1);        

        ntr.showStartDialog(title);
        if (ntr.canLoad()) {
            
            String name = ntr.getName();
            setMemoryReference(mpath, name);

            MemoryView t = topui.getMemoryView();
            t.createTranslationTab(name, ntr);
            t.addLocalMemory(ntr);     
            
            // The dialog result is the only gate here; when the user declines, no reference is
            // recorded and nothing is counted down.
            SwingWorker worker = new SwingWorker() {

                @Override
                public String doInBackground() {

                    ntr.loadTM();
                    return null;
                }

                @Override
                protected void done() {

                    ntr.finishLoadTM();                    
                    countDownLatch();
                }
            };

            worker.execute();
        }
    }
    
    /**
     * Opens a memory described by a .res info file. The info file's path, not the memory file's,
     * becomes the project reference, so the next start reaches it through loadReferencePaths.
     */
    public void startMemoryFromInfo(ResourceInfo ri) {
        
        Memory ntr = new Memory(ri); 
        MemoryView mview = topui.getMemoryView();
        if (mview.memoryExists(ntr.getName())) {
            countDownLatch();
            return;
        }
        
        ntr.setNewlyAdded(true);
        ntr.setMainView(topui);
        String title = ntr.getName();
        ntr.showStartDialog(title);        
        if (ntr.canLoad()) {
            
            String name = ntr.getName();
            
            if (currentProjectTemplate == null) {
                
                ProjectView prview = topui.getProjectView();
                String uid = ri.getName();
                // A missing name is stored as an empty uid rather than null.
                if (uid == null) uid = "";
                
                String href = ri.getInfoPath();
                if (href != null)
                    prview.setReference(href, uid);
            }
            
            MemoryView t = topui.getMemoryView();
            t.createTranslationTab(name, ntr);
            t.addLocalMemory(ntr);
            
            SwingWorker worker = new SwingWorker() {

                @Override
                public String doInBackground() {

                    ntr.loadTM();
                    return null;
                }

                @Override
                protected void done() {

                    ntr.finishLoadTM();                    
                    countDownLatch();
                }
            };

            worker.execute();
        }
        else
            countDownLatch();
    }
    
    /**
     * Records a memory as a project reference unless it is the project's own TM (compared
     * case-insensitively) or a template is active, in which case the template holds the resources.
     */
    public void setMemoryReference(String href, String uid) {
        
        if (!uid.equalsIgnoreCase("ProjectTM") && currentProjectTemplate == null) {
            
            ProjectView prview = topui.getProjectView(); 
            prview.setReference(href, uid);
        }
    }
    
    /**
     * Removes a path from all three places it can be tracked: the loader queue, the project
     * references and the session set.
     */
    public void removeMemoryReference(String href) {
        
        List loader = getResourceLoaderList();
        if (loader.contains(href))
            loader.remove(href);
        
        ProjectView prview = topui.getProjectView();
        prview.removeReference(href);

        removeLastSessionResource(href);
    }
        
    /**
     * Startup entry point: it counts the loads that will call countDownLatch, creates the latch
     * with that count, and starts them in order: project TM, project terms, queued memories, Total
     * Recall, loader list, SDL memories.
     */
    public void loadTranslationResources(Project project, boolean newProject) {
        
        String mpath = null;
        String gpath = null;
        
        if (newProject) {
            
            // For a new project, the project TM and terms files sit directly in the configured
            // project directory.
            mpath = AppPreferences.projectDirectory + AppPreferences.fs + "ProjectTM.tmx";
            gpath = AppPreferences.projectDirectory + AppPreferences.fs + "ProjectTerms.txt";
        }
        
        int threads = 0;
        // Cleared so isMemoryToLoad and the loads below never see the paths of a previously opened
        // project.
        mpath2 = null;
        gpath2 = null;

        startUpLoading = true;
        AssembleParser.setMatchingType(AppPreferences.matchType);
        
        if (newProject) {
            
            // New-project assets are set up here but not counted in threads.
            assertProjectTM(mpath);
            if (AppPreferences.projectGlossary)
                assertProjectGlossary(gpath);
        }
        else if (project != null) {
            
            // An existing project's TM and terms file each count one slot; when a path is missing,
            // the file is created instead if the matching preference is on, and nothing is
            // counted.
            mpath2 = project.getProjectTMPath();
            if (mpath2 != null)
                threads++;
            else if (AppPreferences.projectTMX)
                project.createProjectTM();
            
            gpath2 = project.getProjectTermsPath();
            if (gpath2 != null)
                threads++;
            else if (AppPreferences.projectGlossary)
                project.createProjectGlossary();
            
            // load user.dic if there is one
            
            String dir = project.getProjectDirectory();
            // Words from the project's resources/spellchecker/user.dic are given to the spell
            // checker as ignored words when that file exists.
            if (dir != null) {
                
                String s = dir + AppPreferences.fs + "resources" + AppPreferences.fs + "spellchecker" +
                        AppPreferences.fs + "user.dic";
                
                File f = new File(s);
                if (f.exists()) {
                    
                    HunSpellChecker hp = topui.getSpellChecker();
                    if (hp != null)
                        hp.loadIgnoredWords(f);
                }
            }
        }
        
        // References come from the XLIFF header when there is no template, and from the project
        // view when a template is active.
        if (!newProject && project != null) {
            
            if (currentProjectTemplate == null) {                
                
                loadReferencePaths(project);
            }
            else {
                
                loadPreviewPath();
            }
        }
        
        // uniqueInfoNames is cleared right after the last queueing step, so name deduplication
        // applies within one startup pass only.
        loadResourcesPaths();
        uniqueInfoNames.clear();
        
        List loader = getResourceLoaderList();
        // Example: a project TM and terms file (2), three queued .res files (3), one queued memory
        // (1) and a Total Recall memory (1) give a latch count of 7.
        threads += loader.size();
        
        if (memoriesToLoad != null)
            threads += memoriesToLoad.size();
        
        if (SDLMemoriesToLoad != null)
            threads += SDLMemoriesToLoad.size();
        
        if (topui.getMemoryView().getTotalRecallMemory() != null)
            threads++;            

        loadPreview(project);
        
        // With nothing to load, the finish step runs at once because no loader will count down.
        if (threads == 0) {
            
            finishLoadingResources();
            return;
        }

        // The latch must exist before any loader starts, because countDownLatch does nothing while
        // startLatch is null and an early completion would otherwise be lost.
        startLatch = new CountDownLatch(threads);
        
        if (mpath2 != null)
            loadProjectTM(mpath2);
        
        if (gpath2 != null)
            loadProjectTerms(gpath2);
        
        loadMemories();        
        // Mode 2 projects open the Total Recall database tables instead of recalling segments into
        // a memory.
        if (project != null && project.mode == 2) 
            openTotalRecallTables();
        else
            recallMemories();        
        loadResources();
        loadSDLMemories();
    }
    
    /**
     * Adds a ProjectTerms glossary for the given path unless one with that name is already open.
     * The glossary is tab-separated, UTF-8 and priority 2, and the path is not checked for
     * existence.
     */
    public void assertProjectGlossary(String gpath) {
        
        boolean loaded = false; 
        ResourceView mv = topui.getResourceView();
        List gloss = mv.getGlossaries();
        if (gloss != null) {
            
            Iterator it = gloss.iterator();
            while (it.hasNext()) {

                GlossaryResource m = (GlossaryResource)it.next();
                String mname = m.getName();
                if (mname != null && mname.equals("ProjectTerms")) {

                    loaded = true;
                    break;
                }
            }
        }
        
        if (!loaded) {

            ResourceInfo ri = new ResourceInfo();
            ri.setEntry("Path", gpath);
            ri.setEntry("Name", "ProjectTerms");
            ri.setEntry("Encoding", "UTF-8");
            ri.setEntry("Entry word separator", "\t");   
            ri.setEntry("Priority", "2");
            GlossaryResource g = new GlossaryResource(ri);
            g.setMainView(topui);
            topui.getResourceView().addGlossary(g);
            g.checkTrialVersionLimit(false);
        }
    }
    
    /**
     * Makes sure the open ProjectTM memory and the file at mPath agree: a missing file is written
     * from the open memory, an open memory with no path is bound to the existing file and loaded
     * on the calling thread, and if no ProjectTM is open an existing file is opened through
     * loadProjectTM.
     */
    public void assertProjectTM(String mPath) {
       
        File mfile = new File(mPath);
        boolean loaded = false; 
        MemoryView mv = topui.getMemoryView();
        List mems = mv.getLocalMemories();
        Iterator it = mems.iterator();
        while (it.hasNext()) {
            
            Memory m = (Memory)it.next();
            String name = m.getName();
            if (name != null && name.equals("ProjectTM")) {
                
                loaded = true;
                // The match type is set before saving so the new file is written with the current
                // preference.
                if (!mfile.exists()) {
                    
                    m.setMatchType(AppPreferences.matchType);
                    m.saveMemory(mPath);
                }
                else {
                    
                    String p = m.getPath();
                    // loadTM and finishLoadTM run here synchronously, not in a worker, so this
                    // call blocks until the memory is read.
                    if (p == null || p.length() == 0) {

                        m.setMatchType(AppPreferences.matchType);
                        m.setSavedStatus(true);
                        m.setPath(mPath);
                        m.loadTM();
                        m.finishLoadTM();
                    }
                }
                
                break;
            }
        }
        
        if (mfile.exists() && !loaded)
            loadProjectTM(mPath);
    }
            
    /**
     * Opens the project TM with fixed settings (UTF-8, writable, tag positions kept) and the
     * project-TM preferences for priority, match modes and duplicates. It accounts for one latch
     * slot on every path.
     */
    private void loadProjectTM(final String mPath) {

        final Memory ntr = new Memory(mPath); 
        MemoryView mview = topui.getMemoryView();
        if (mview.memoryExists(ntr.getName())) {
            countDownLatch();
            return;
        }

        ntr.setMainView(topui);        
        ntr.setEncoding("UTF-8");        
        ntr.setSourceLangCode(AppPreferences.fileSLang);        
        ntr.setTargetLangCode(AppPreferences.fileTLang);

        // The user ID is applied only when the preference is not empty.
        String id = AppPreferences.userid;
        if (id.length() > 0)
            ntr.setUserID(id);

        if (AppPreferences.prefixMatchMemoryPR) {
            
            ntr.setPrefixMatch(true);
            ntr.setPrefixAccuracy(AppPreferences.memPrefixAccuracy);
        }
        
        ntr.setMatchType(AppPreferences.matchType);
        ntr.setPriority(AppPreferences.priorityMemoryPR);
        ntr.setWorkflowMode(0);
        ntr.setReadOnly(false);
        ntr.setSegmentsMode(AppPreferences.forSegmentsMemoryPR);
        ntr.setTermsMode(AppPreferences.forTermsMemoryPR);
        ntr.setTermsCheck(AppPreferences.termsCheckMemoryPR);
        ntr.setWithTagPositions(true);
        ntr.setDuplicatesMode(AppPreferences.duplicatesMemoryPR);
        ntr.setCaseMatch(AppPreferences.matchCaseMemoryPR);
        ntr.setGreedyMatching(AppPreferences.exactGreedyMatchMemoryPR);
        
        String name = ntr.getName();
        MemoryView t = topui.getMemoryView();
        t.createTranslationTab(name, ntr);
        t.addLocalMemory(ntr);

        if (ntr.isPretranslateOnly()) {

            ntr.newTM(AppPreferences.initialCapacity);
            countDownLatch();            
        }
        else {
            
            SwingWorker worker = new SwingWorker() {

                @Override
                public String doInBackground() {

                    ntr.loadTM();
                    return null;
                }

            @Override
                protected void done() {

                    ntr.finishLoadTM();
                    countDownLatch();
                }
            };

            worker.execute();
        }
    }
    
    /**
     * Adds the project terms glossary on the calling thread with the same settings as
     * assertProjectGlossary and releases its latch slot immediately.
     */
    private void loadProjectTerms(String gPath) {
        
            ResourceInfo ri = new ResourceInfo();
            ri.setEntry("Path", gPath);        
            ri.setEntry("Name", "ProjectTerms");        
            ri.setEntry("Encoding", "UTF-8");        
            ri.setEntry("Entry word separator", "\t");   
            ri.setEntry("Priority", "2");
            GlossaryResource g = new GlossaryResource(ri);
            g.setMainView(topui);            
            topui.getResourceView().addGlossary(g);
            g.checkTrialVersionLimit(false);            
            countDownLatch();
    }

    /**
     * Looks for ProjectTerms.txt in the folder that holds the project file and opens it as a
     * glossary only if the file exists and no glossary named ProjectTerms is open yet.
     */
    public void openProjectTerms(String projectPath) {
        
        File pf = new File(projectPath);
        String xlfdir = pf.getParent();
        String mpath = xlfdir + AppPreferences.fs + "ProjectTerms.txt";

        File mfile = new File(mpath);
        if (!mfile.exists())
            return;
        
        boolean loaded = false; 
        ResourceView rv = topui.getResourceView();
        List gl = rv.getGlossaries();
        if (gl != null) {
            
            Iterator it = gl.iterator();
            while (it.hasNext()) {

                GlossaryResource g = (GlossaryResource)it.next();
                String mname = g.getName();
                if (mname != null && mname.equals("ProjectTerms")) {

                    loaded = true;
                    break;
                }
            }
        }
        
        if (!loaded) {
            
            ResourceInfo ri = new ResourceInfo();
            ri.setEntry("Path", mpath);        
            ri.setEntry("Name", "ProjectTerms");        
            ri.setEntry("Encoding", "UTF-8");        
            ri.setEntry("Entry word separator", "\t");   
            ri.setEntry("Priority", "2");
            GlossaryResource g = new GlossaryResource(ri);
            g.setMainView(topui);            
            topui.getResourceView().addGlossary(g);
            g.checkTrialVersionLimit(false);            
        } 
    }
    
    /**
     * Reads a .res info file and opens the resource according to its type. Every type except java
     * and database is added to a recent list and the session set.
     */
    public void prepareResources(String iPath) {
        
        ResourceInfo ri = new ResourceInfo(iPath);        
        String type = ri.getType();

        // Glossaries go to the glossary recent list, which is saved separately from the general
        // resource list.
        if (type.equals("glossary")) {
            
            addGlossary(iPath);
            addLastSessionResource(iPath);
        }
        else if (!type.equals("java") && !type.equals("database")) {
            
            addResource(iPath);
            addLastSessionResource(iPath);
        }
               
        // Database and java resources release their latch slot here, synchronously; the other
        // types release it when their own loader completes.
        if (type.equals("database")) {
            topui.getDatabaseView().prepareDatabase(ri);
            countDownLatch();
        }
        else if (type.equals("memory")) 
            startMemoryFromInfo(ri);        
        else if (type.equals("dictionary")) 
            prepareDictionaryResource(ri);        
        else if (type.equals("glossary")) 
            prepareGlossaryResource(ri);
        else if (type.equals("internet") || type.equals("web")) {   
            
            try {
                // A half-second pause on the calling thread comes before each web resource is
                // created; an interrupt is logged and creation continues.
                Thread.sleep(500);
            }
            catch(InterruptedException ex) {
                Logger.getLogger(ResourceLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            // Operating system code 1 uses the JavaFX-only variant; every other code uses the
            // variant with a fallback.
            if (AppPreferences.operatingSystem == 1) 
                prepareWebResourceMacOS(ri);
            else 
                prepareWebResource(ri); 
        }
        else if (type.equals("image")) 
            prepareImageResource(ri);

        // The slot is released once the Java class load has been scheduled with invokeLater, not
        // when it finishes.
        if (type.equals("java")) {
            prepareJavaResource(ri);
            countDownLatch();
        }
    }
    
    // the DictionaryResource is created in the worker thread
    
    private void prepareDictionaryResource(final ResourceInfo ri) {
        
        // construct() builds the dictionary off the event thread; finished() attaches it to the
        // window, records the reference and makes it the default resource.
        MySwingWorker worker = new MySwingWorker() {
            
            DictionaryResource dr;
            
            @Override
            public Object construct() {
                dr = new DictionaryResource(ri);
                return null; 
            } 
            
            @Override
            public void finished() {
                
                dr.setMainView(topui);
                
                if (currentProjectTemplate == null) {
                
                    ProjectView pro = topui.getProjectView();
                    String ref = ri.getInfoPath();
                    if (ref.endsWith(".res")) {

                        int sep = ref.lastIndexOf(AppPreferences.fs);
                        if (sep != -1) {

                            // The uid is the info file's name without ".res", e.g. ".../Law.res"
                            // gives "Law"; this relies on the endsWith(".res") check above so the
                            // 4 characters cut off are that suffix.
                            String uid = ref.substring(sep + 1, ref.length() - 4);
                            pro.setReference(ref, uid);
                        }
                    }
                }
                
                topui.getResourceView().setDefaultResource(dr);
                countDownLatch();
            }
        };
        
        worker.start();
    }
    
    /**
     * Builds the glossary off the event thread and then registers it in finished(); without a
     * template, the .res path is recorded as a project glossary entry whose uid is the file name
     * without its suffix.
     */
    private void prepareGlossaryResource(final ResourceInfo ri) {

        MySwingWorker worker = new MySwingWorker() {        
            
            GlossaryResource g;
            
            @Override
            public Object construct() {
                g = new GlossaryResource(ri);
                return null; 
            } 
            
            @Override
            public void finished() {
                
                g.setMainView(topui);
                
                if (currentProjectTemplate == null) {
                
                    ProjectView pro = topui.getProjectView();
                    String ref = ri.getInfoPath();
                    if (ref.endsWith(".res")) {

                        int sep = ref.lastIndexOf(AppPreferences.fs);
                        if (sep != -1) {

                            String uid = ref.substring(sep + 1, ref.length() - 4);
                            pro.setGlossary(ref, uid);
                        }
                    }
                }
                
                topui.getResourceView().addGlossary(g);

                // Only a writable glossary becomes the default resource.
                if (!g.isReadOnly())
                    topui.getResourceView().setDefaultResource(g);
                
                g.checkTrialVersionLimit(false);
                countDownLatch();
            }
        };
        
        worker.start();
    }

    /**
     * Builds the image resource in the worker and makes it the default resource when the worker
     * finishes, releasing one latch slot.
     */
    private void prepareImageResource(final ResourceInfo ri) {
        
        MySwingWorker worker = new MySwingWorker() {            
            
            ImageResource ir;
            
            @Override
            public Object construct() {
                ir = new ImageResource(ri); 
                return null; 
            }   
            
            @Override
            public void finished() {
                
                ir.setMainView(topui);
                topui.getResourceView().setDefaultResource(ir);
                countDownLatch();
            }
        };
        
        worker.start();
    }    
    
    /**
     * Opens an image by path on the calling thread; it is not counted in the latch.
     */
    public void prepareImageResource(String s) {
        
        ImageResource ir = new ImageResource(s);
        ir.setMainView(topui);
        topui.getResourceView().setDefaultResource(ir);
    }
    
    /**
     * The video resource is only attached to the main window here; the view holds no reference to
     * it.
     */
    public void prepareVideoResource(File file) {
       
        VideoResourceFX vr = new VideoResourceFX(file, null);
        vr.setMainView(topui);
    }
        
    /**
     * Tries the JavaFX web resource when JavaFX is ready; any exception is printed and the finally
     * block falls back to the plain WebResource, so wr is never null after it.
     */
    private synchronized void prepareWebResource(final ResourceInfo ri) { // tabbed web resource  
       
        Resource wr = null;
        try {
			if (AppPreferences.isJavaFXReady())
				wr = new WebResourceFX(ri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
	        if (wr == null)
	            wr = new WebResource(ri);			
		}
               
        // With the sws preference on and an external-browser tab already open, a new resource that
        // also uses an external browser has its transparent tab or tabbed view turned off.
        if (AppPreferences.sws && isExterenalBrowserTabOpened()) {
            if (wr instanceof WebResourceFX) {
            	WebResourceFX wrr = (WebResourceFX)wr;
            	if (wrr.hasExternalBrowser())
            		wrr.setTransparentTab(false);
            }
            else if (wr instanceof WebResource) {
            	WebResource wrr = (WebResource)wr;
            	if (wrr.hasExternalBrowser())
            		wrr.setTabbedView(false);
            }
        }
        
        wr.setMainView(topui);
        topui.getResourceView().addWebResource(wr);
        topui.getResourceView().setDefaultResource(wr);
        countDownLatch();
    }
    
    /**
     * Creates the JavaFX resource directly, with no fallback, and releases its latch slot before
     * the main view is attached.
     */
    private synchronized void prepareWebResourceMacOS(final ResourceInfo ri) { // tabbed web resource for OSX     
        
        Resource wr = null;
        wr = new WebResourceFX(ri);  
		               
        if (AppPreferences.sws && isExterenalBrowserTabOpened()) {
            if (wr instanceof WebResourceFX) {
            	WebResourceFX wrr = (WebResourceFX)wr;
            	if (wrr.hasExternalBrowser())
            		wrr.setTransparentTab(false);
            }
            else if (wr instanceof WebResource) {
            	WebResource wrr = (WebResource)wr;
            	if (wrr.hasExternalBrowser())
            		wrr.setTabbedView(false);
            }
        }
	
		topui.getResourceView().addWebResource(wr);
        topui.getResourceView().setDefaultResource(wr);
        countDownLatch();
        wr.setMainView(topui);
    }
    
    /**
     * Background-thread version of the macOS loader: it builds the resource with the JavaFX
     * fallback in doInBackground and registers it and counts down in done().
     */
    private void prepareWebResourceMacOSPrev(final ResourceInfo ri) { // tabbed web resource for OSX       
        
        SwingWorker worker = new SwingWorker() {            
            
            Resource wr = null;

            @Override
            public String doInBackground() {
                
              try {
  			if (AppPreferences.isJavaFXReady())
  				wr = new WebResourceFX(ri);
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  		finally {
  	        if (wr == null)
  	            wr = new WebResource(ri);			
  		}
  		               
          if (AppPreferences.sws && isExterenalBrowserTabOpened()) {
              if (wr instanceof WebResourceFX) {
              	WebResourceFX wrr = (WebResourceFX)wr;
              	if (wrr.hasExternalBrowser())
              		wrr.setTransparentTab(false);
              }
              else if (wr instanceof WebResource) {
              	WebResource wrr = (WebResource)wr;
              	if (wrr.hasExternalBrowser())
              		wrr.setTabbedView(false);
              }
          }
  	    
  	    wr.setMainView(topui);
                return null;
            }
            
            @Override
            protected void done() {
                
                topui.getResourceView().addWebResource(wr);
                topui.getResourceView().setDefaultResource(wr);
                countDownLatch();
            }
        };       
        worker.execute();
    }

    /**
     * Opens a web page as a tab, used for the source preview. When a tab with this name already
     * exists it is selected instead and nothing is loaded. This method does not touch the latch.
     */
    public synchronized void prepareWebResource(final String url, final String name, final boolean externalBrowser, final boolean inFrame, final int realTimePreview) {

        if (name != null) {
            
            // The name is checked before any work starts, so repeated calls with the same name do
            // not create duplicate tabs.
            boolean b = topui.getTabView().tabExists(name);
            if (b) {
                
                topui.getTabView().selectTab(name);
                return;
            }
        }
                
        SwingWorker worker = new SwingWorker() { // load on a separate thread
                      
            // tabbed web resource
            Resource wr = null;

            @Override
            public String doInBackground() {
                
              try {
                  if (AppPreferences.isJavaFXReady())
                      wr = new WebResourceFX(url, name, externalBrowser, inFrame, realTimePreview);
              } catch (Exception e) {
            }
                finally {
                if (wr == null)
                   wr = new WebResource(url);
            }
  		               
          if (AppPreferences.sws && isExterenalBrowserTabOpened()) {
              if (wr instanceof WebResourceFX) {
              	WebResourceFX wrr = (WebResourceFX)wr;
              	if (wrr.hasExternalBrowser())
              		wrr.setTransparentTab(false);
              }
              else if (wr instanceof WebResource) {
              	WebResource wrr = (WebResource)wr;
              	if (wrr.hasExternalBrowser())
              		wrr.setTabbedView(false);
              }
          }
  	    
  	    wr.setMainView(topui);
                return null;
            }
            
            @Override
            protected void done() {

                // Only a non-real-time preview (realTimePreview 0) with a non-empty URL is saved
                // as the project's "Source Preview" reference, which loadReferencePaths reads on
                // the next start.
                if (realTimePreview == 0 && url != null && url.length() > 0) {
                    
                    ProjectView pro = topui.getProjectView();
                    pro.setReference(url, "Source Preview");
                }
            
                topui.getResourceView().addWebResource(wr);
                topui.getResourceView().setDefaultResource(wr);
            }
        };
        
        worker.execute();        
    }
    
    /**
     * True as soon as one open web resource uses an external browser and shows it as a transparent
     * tab (JavaFX) or tabbed view (plain); false when none does or the list is null.
     */
    private boolean isExterenalBrowserTabOpened() {
    	
    	boolean b = false;
    	List webresources = topui.getResourceView().getWebResources();
    	if (webresources != null) {
			for (int i = 0; i < webresources.size(); i++) {
				Object object = webresources.get(i);
				if (object instanceof WebResourceFX) {
					WebResourceFX wr = (WebResourceFX)object;
					if (wr.hasExternalBrowser() && wr.hasTransparentTab()) {
						b = true;
						break;
					}
				}
				else if (object instanceof WebResource) {
					WebResource wr = (WebResource)object;
					if (wr.hasExternalBrowser() && wr.hasTabbedView()) {
						b = true;
						break;
					}
				}
			}
		}
    	
    	return b;
    }
   
    /**
     * Loads a user-supplied class on the event thread and attaches it as a resource. The class
     * path may be a folder, whose files all go on the class path, or a list joined by the platform
     * path separator; the resource path itself is always the final class path entry.
     */
    private void prepareJavaResource(final ResourceInfo ri) {
        
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                
                try {
                
                    String jclassPath = ri.getClassPath(); 
                    java.net.URL[] urls = null;
                    
                    if (jclassPath != null) {

                        File dir = new File(jclassPath);
                        if (dir.isDirectory()) {

                            File[] files = dir.listFiles();
                            // One extra slot is reserved at the end for the resource path, e.g. a
                            // folder with 2 jars gives 3 URLs with the resource at index 2.
                            urls = new java.net.URL[files.length + 1];                
                            for (int i = 0; i < files.length; i++) {

                                File file = files[i];
                                urls[i] = file.toURI().toURL();
                            }
                        }
                        else {

                            // On Unix the separator is ":", so "a.jar:b.jar" gives 2 entries and
                            // an array of 3.
                            String[] cp = jclassPath.split(System.getProperty("path.separator"));
                            if (cp != null) {

                                urls = new java.net.URL[cp.length + 1]; 
                                for (int i = 0; i < cp.length; i++) {

                                    File file = new File(cp[i]);
                                    urls[i] = file.toURI().toURL();
                                }
                            }
                        }
                    }
                    
                    String classPath = ri.getResourcePath(); 
                    if (urls == null)
                        urls = new java.net.URL[1];                    
                    File file = new File(classPath);  
                    // An existing file is converted to a URL; otherwise the text is parsed as a
                    // URL, and a malformed value ends in the catch below with an error dialog.
                    if (file.exists())
                        urls[urls.length - 1] = file.toURI().toURL();
                    else
                        urls[urls.length - 1] = new java.net.URL(classPath);                    
                    
                    // The class is loaded by name from the resource info through a new
                    // URLClassLoader and instantiated with its no-argument constructor.
                    java.net.URLClassLoader loader = new java.net.URLClassLoader(urls);
                    String className = ri.getName();
                    Class c = loader.loadClass(className);                                  
                    Object o = c.newInstance();
                    
                    // An object that is a Resource is attached to the window, and if it also
                    // supports spellchecking it is installed as the spellchecker; any other class
                    // only triggers a message dialog.
                    if (o instanceof Resource) {
                        
                         Resource res = (Resource)o;
                         res.setMainView(topui);
                         if (o instanceof Spellcheckable) {
                             
                             Spellcheckable spellcheckable = (Spellcheckable)o;
                             topui.getResourceView().setSpellcheckable(spellcheckable);
                         }
                    }
                    else
                        JOptionPane.showMessageDialog(topui, "The library is not a CafeTran resource!");
                 }
                 catch(Exception e) {

                     e.printStackTrace();
                     JOptionPane.showMessageDialog(topui, e.toString());                                
                 }
             }
         });        
    }
    
    public boolean isStartupLoading() {
        return startUpLoading;
    }
    
    /**
     * Turning startup loading off arms lookup, so the next finishLoadingResources runs
     * pretranslation and the segment lookup once.
     */
    public void setStartupLoading(boolean b) {
        
        startUpLoading = b;        
        if (!startUpLoading)
            lookup = true;
    }
    
    /**
     * Called by every counted loader when it finishes. After the last slot is released, the latch
     * is dropped and the finish step runs on the thread that made that final call.
     */
    public void countDownLatch() {
        
        if (startLatch != null) {
            
            startLatch.countDown();
            long c = startLatch.getCount();
            if (c == 0) {
                
                // Nulling the latch before finishing makes any later countdown a no-op, so
                // finishLoadingResources runs once per latch.
                startLatch = null;
                finishLoadingResources();
            }
        }
    }
    
    /**
     * Ends startup loading, refreshes the UI state and saves preferences; the pretranslate and
     * lookup block runs only when lookup was armed, and then disarms it.
     */
    public void finishLoadingResources() {
        
        startUpLoading = false;
        topui.setUIState();
                
        if (lookup) {
            
            lookup = false;

            Project project = topui.getProjectView().getProject();
            if (project != null) {

                XLIFF xliff = project.getXLIFF();
                if (xliff != null) {
                    
                    // Pretranslation in memories is started only if the workflow has not started
                    // it already.
                    boolean preStarted = xliff.getWorkflow().pretransationStarted();
                    if (!preStarted)
                        xliff.getWorkflow().pretranslateInMemories();
                }
            }

            boolean resetTU = false;        
            // When hidden placeables exist, the current unit is reopened for editing, which
            // replaces the plain segment lookup below.
            if (Placeables.getPlaceablesSetHidden().size() > 0) {
            
                Project p = topui.getProjectView().getProject();
                if (p != null) {

                    int i = p.getCurrenTUIndex();
                    if (i != -1) {

                        // The unit is addressed as "#" plus its index, e.g. index 5 gives "#5"; an
                        // index of -1 means no unit is current and nothing is reopened.
                        p.edit("#" + Integer.toString(i));
                        resetTU = true;
                    }
                }
            }

            // The segment lookup runs only when the unit was not reopened above and a workflow
            // exists.
            Workflow wf = topui.getWorkflowView().getWorkflowManager().getWorkflow();
            if (!resetTU && wf != null)        
                wf.lookUpSegment();
        }
        
        // Preferences are saved at the end of every finish, whether or not lookup was armed.
        topui.savePrefs(false);
    }
}
