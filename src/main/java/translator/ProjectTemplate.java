/*
 * Saves a project's settings as a template and restores them later. The settings live in a child
 * preferences node named "template" under the application preferences root: the node is filled
 * from the static AppPreferences fields, exported to a file, and later imported and copied back
 * into those fields. A second child node, "templatesMap", links a project folder name to a
 * template file name so that a project can find its template again. The save path is
 * createTemplateNode, then setProjectResources and setCTPreferences, then saveTemplate. The load
 * path is setProjectTemplate or the File constructor, then loadTemplate.
 */
package translator;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * This class handles project templates.
 *
 */
public class ProjectTemplate {

    /**
     * Application preferences root; both child nodes used by this class are created under it.
     */
    private Preferences pref;
    /**
     * The "template" child node. It is null until createTemplateNode or a successful loadTemplate
     * sets it, and every put in the two setters needs it set.
     */
    private Preferences node;
    /**
     * Maps a project key to a template file name without its directory. The key is the folder
     * name, or its hash when the name is longer than 80 characters. Both constructors set this
     * field, so it is not null afterwards.
     */
    private Preferences templatesMap;
//  the file the template node is exported to and imported from
    private File templateFile;
//  the project this template is associated with
    private String currentProject;

    /**
     * Leaves templateFile null, so saveTemplate and loadTemplate do nothing until
     * setProjectTemplate finds a mapped file that exists.
     */
    public ProjectTemplate() {
        pref = AppPreferences.getPreferences();
        templatesMap = pref.node("templatesMap");
    }

    /**
     * Binds this instance to the given template file, which loadTemplate imports and saveTemplate
     * exports to; for saving, the file need not exist yet.
     */
    public ProjectTemplate(File file) {
        templateFile = file;
        pref = AppPreferences.getPreferences();
        templatesMap = pref.node("templatesMap");
    }

    /**
     * Preferences.node creates the child if it is absent and returns the existing one otherwise,
     * so keys left from an earlier template stay until they are overwritten. Must be called before
     * either setter.
     */
    public Preferences createTemplateNode() {
        node = pref.node("template");
        return node;
    }

    /**
     * Copies the machine translation settings, recall tables and resource lists into the template
     * node. node must already be set, or the first put throws a NullPointerException.
     */
    public void setProjectResources(MainView topui) {
        // Integer settings are stored under keys named after their AppPreferences fields;
        // loadTemplate reads them back with the current value as fallback.
        node.putInt("mt", AppPreferences.mt);
        node.putInt("mt2", AppPreferences.mt2);
        node.putInt("mt3", AppPreferences.mt3);
        node.putInt("mt4", AppPreferences.mt4);
        node.putInt("mt5", AppPreferences.mt5);
        node.putInt("mt6", AppPreferences.mt6);
        node.putInt("mt7", AppPreferences.mt7);
        node.putInt("mt8", AppPreferences.mt8);
        node.put("recallTables", AppPreferences.recallTables);
        // The loader calls refresh the AppPreferences list strings from what is loaded now. They
        // must run before the matching puts below, or the template would store lists from an
        // earlier refresh.
        ResourceLoader loader = topui.getResourceLoader();
        loader.setLastResourcesString();
        loader.setLastGlossariesString();
        loader.setLastMemoriesString();
        node.put("glossaries", AppPreferences.glossaries);
        node.put("glossaries2", AppPreferences.glossaries2);
        node.put("resources", AppPreferences.resources);
        node.put("segmentMemories", AppPreferences.segmentMemories);
        node.put("segmentMemories2", AppPreferences.segmentMemories2);
        // Same ordering rule for the last-session strings: they are refreshed just before they are
        // stored.
        loader.setLastSessionResourcesString();
        node.put("resourcesLastSession", AppPreferences.resourcesLastSession);
        node.put("resourcesLastSession2", AppPreferences.resourcesLastSession2);
        node.put("currentTUNumber", AppPreferences.currentTUNumber);
    }

    /**
     * Stores the language, location, window layout, docking, replacement, QA, skip and prompt
     * settings in the node. Each key here must match the key loadTemplate reads; a key renamed on
     * only one side falls back to that side's default when loading.
     */
    public void setCTPreferences() {
        boolean docsFolder = AppPreferences.documentsFolder;
        node.putBoolean("documentsFolder", docsFolder);
        node.put("fileslang", AppPreferences.fileSLang);
        node.put("filetlang", AppPreferences.fileTLang);
        node.put("projectlocation", AppPreferences.projectLocationDir);
        node.put("sourceFilesDirectory", AppPreferences.sourceFilesDirectory);
        node.put("autodockName1", AppPreferences.autodockName1);
        node.put("autodockName2", AppPreferences.autodockName2);
        node.put("autodockName3", AppPreferences.autodockName3);
        node.put("autoFloat", AppPreferences.autoFloat);
        node.put("joinedTabsNames", AppPreferences.joinedTabsNames);
        node.put("dockedTabsNames", AppPreferences.dockedTabsNames);
        node.put("activeTab", AppPreferences.activeTab);
        node.put("view", AppPreferences.editorsSplit);
        node.put("flip", AppPreferences.editorsLocation);
        node.putBoolean("sflip", AppPreferences.editorsFlip);
        node.putBoolean("detached", AppPreferences.detached);
        // The windows layout value is stored under the key "panoramic", the same key loadTemplate
        // reads with 3 as its fallback.
        node.putInt("panoramic", AppPreferences.windowsLayout);
        node.putInt("frameExtendedState", AppPreferences.frameExtendedState);
        node.putInt("width", AppPreferences.width);
        node.putInt("heigth", AppPreferences.heigth);
        node.putInt("posX", AppPreferences.posX);
        node.putInt("posY", AppPreferences.posY);
        node.putInt("posXFind", AppPreferences.posXFind);
        node.putInt("posYFind", AppPreferences.posYFind);
        node.putInt("width2", AppPreferences.width2);
        node.putInt("heigth2", AppPreferences.heigth2);
        node.putInt("posX2", AppPreferences.posX2);
        node.putInt("posY2", AppPreferences.posY2);
        node.putInt("glossaryDialogWidth", AppPreferences.glossaryDialogWidth);
        node.putInt("divider", AppPreferences.divider);
        node.putInt("divider2", AppPreferences.divider2);
        node.putInt("editorsDivider", AppPreferences.editorsDivider);
        node.putInt("dock1divider", AppPreferences.dock1divider);
        node.putInt("dock2divider", AppPreferences.dock2divider);
        node.putInt("dock3divider", AppPreferences.dock3divider);
        node.putInt("dock4divider", AppPreferences.dock4divider);
        node.putInt("dock5divider", AppPreferences.dock5divider);
        node.putInt("dock6divider", AppPreferences.dock6divider);
        node.putInt("dashboardDivider", AppPreferences.dashboardDivider);
        node.putInt("dashboardDivider1", AppPreferences.dashboardDivider1);
        node.putInt("dashboardDivider2", AppPreferences.dashboardDivider2);
        node.putInt("dashboardDivider3", AppPreferences.dashboardDivider3);
        node.putBoolean("tabsVerticalDivider", AppPreferences.tabsVerticalDivider);
        node.putBoolean("dockingVerticalDivider", AppPreferences.dockingVerticalDivider);
        node.putBoolean("bindExternalEditor", AppPreferences.bindExternalEditor);
        node.put("editorBinding", AppPreferences.editorBinding);
        node.put("billing", AppPreferences.billing);
        // The source and target replacement strings are stored unchanged; loadTemplate supplies
        // its own fixed fallbacks when these keys are absent.
        node.put("replacesourcechars", AppPreferences.replaceSourceChars);
        node.put("replacetargetchars", AppPreferences.replaceTargetChars);
        node.putBoolean("replaceattransfer", AppPreferences.replaceAtTransfer);
        node.put("replacepunctsourcechars", AppPreferences.replacePunctSourceChars);
        node.put("replacepuncttargetchars", AppPreferences.replacePunctTargetChars);
        node.putBoolean("replacepunctattransfer", AppPreferences.replacePunctAtTransfer);
        // Only the raw punctuation characters are stored; loadTemplate rebuilds the regular
        // expression from them.
        node.put("punctuation", AppPreferences.punctuationString);
        node.putBoolean("QACheck1", AppPreferences.QACheck1);
        node.putBoolean("QACheck2", AppPreferences.QACheck2);
        node.putBoolean("QACheck3", AppPreferences.QACheck3);
        node.putBoolean("QACheck4", AppPreferences.QACheck4);
        node.putBoolean("QACheck5", AppPreferences.QACheck5);
        node.putBoolean("QACheck6", AppPreferences.QACheck6);
        node.putBoolean("QACheck7", AppPreferences.QACheck7);
        node.putBoolean("QACheck8", AppPreferences.QACheck8);
        node.putBoolean("QACheck9", AppPreferences.QACheck9);
        node.putBoolean("QACheck10", AppPreferences.QACheck10);
        node.putBoolean("QACheck11", AppPreferences.QACheck11);
        node.putBoolean("QACheck12", AppPreferences.QACheck12);
        node.putBoolean("QACheck13", AppPreferences.QACheck13);
        node.putBoolean("QACheck14", AppPreferences.QACheck14);
        node.putBoolean("QACheck15", AppPreferences.QACheck15);
        node.putBoolean("QACheck16", AppPreferences.QACheck16);
        node.putBoolean("QACheck17", AppPreferences.QACheck17);
        node.putBoolean("QACheck18", AppPreferences.QACheck18);
        node.putBoolean("QACheck19", AppPreferences.QACheck19);
        node.putBoolean("QACheck20", AppPreferences.QACheck20);
        node.putBoolean("QACheck21", AppPreferences.QACheck21);
        node.putBoolean("QACheck22", AppPreferences.QACheck22);
        node.putBoolean("QACheck23", AppPreferences.QACheck23);
        node.putBoolean("QACheck24", AppPreferences.QACheck24);
        node.putBoolean("glossaryPrefixMatch", AppPreferences.glossaryPrefixMatch);
        node.putInt("memPrefixLength", AppPreferences.memPrefixLength);
        node.putBoolean("skiptranslated", AppPreferences.skipTranslated);
        node.putBoolean("skiprepetions", AppPreferences.skipRepetions);
        node.putBoolean("skipnumbers", AppPreferences.skipNumbers);
        node.putBoolean("skipreviewed", AppPreferences.skipReviewed);
        node.putBoolean("skipperfect", AppPreferences.skipPerfectMatches);
        node.putBoolean("skipnoletters", AppPreferences.skipNoLetters);
        node.put("chatGPTPromptTranslate", AppPreferences.chatGPTPromptTranslate);
        node.put("chatGPTPromptCheck", AppPreferences.chatGPTPromptCheck);
        node.put("chatGPTPromptM1", AppPreferences.chatGPTPromptM1);
        node.put("chatGPTPromptM2", AppPreferences.chatGPTPromptM2);
        node.put("chatGPTPromptM3", AppPreferences.chatGPTPromptM3);
        node.put("chatGPTPromptM4", AppPreferences.chatGPTPromptM4);
        node.put("chatGPTPromptM5", AppPreferences.chatGPTPromptM5);
        node.put("chatGPTPromptM6", AppPreferences.chatGPTPromptM6);
        node.put("chatGPTPromptM7", AppPreferences.chatGPTPromptM7);
        node.put("chatGPTPromptM8", AppPreferences.chatGPTPromptM8);
        node.put("chatGPTPromptM9", AppPreferences.chatGPTPromptM9);
        node.put("chatGPTPromptM10", AppPreferences.chatGPTPromptM10);
        node.put("chatGPTPromptSystem", AppPreferences.chatGPTPromptSystem);
        node.put("chatGPTGlossary", AppPreferences.chatGPTGlossary);
        node.putInt("chatGPTDefaultPrompt", AppPreferences.chatGPTDefaultPrompt);
        node.putInt("chatGPTDefaultContext", AppPreferences.chatGPTDefaultContext);
        node.putInt("chatGPTSpeak", AppPreferences.chatGPTSpeak);
        node.putBoolean("chatGPTPause", AppPreferences.chatGPTPause);
        node.putBoolean("chatGPTHideButtons", AppPreferences.chatGPTHideButtons);
        node.putBoolean("chatGPTTargetEditorChatMode", AppPreferences.chatGPTTargetEditorChatMode);
    }

    /**
     * Writes the node to templateFile through AppPreferences.exportPreferencesNode. With no file
     * set, as after the no-argument constructor, nothing is written. Call it after the setters so
     * the file gets the current values.
     */
    public void saveTemplate() {
        if (templateFile != null) {
            AppPreferences.exportPreferencesNode(node, templateFile);
        }
    }

    /**
     * Records that the project uses this template. Nothing is stored when the path is null, when
     * no template file is set, or when the file does not exist on disk yet, so saveTemplate should
     * run first.
     */
    public void mapProjectToTemplate(String projectPath) {
        if (projectPath != null && templateFile != null && templateFile.exists()) {
            // Only the bare file name is stored; setProjectTemplate rebuilds the full path from
            // the templates directory.
            String templateName = templateFile.getName();
            File file = new File(projectPath);
            // The key is the last path element, so two projects with the same folder name in
            // different directories share one mapping.
            String name = file.getName();
            if (name != null) {
                // Preferences keys are limited to 80 characters, so a longer name is replaced by
                // its String.hashCode in decimal; for example, a 100-character name becomes a
                // signed integer string. Two long names with equal hash codes share one key.
                // setProjectTemplate must derive the key the same way.
                if (name.length() > 80) {
                    name = Integer.toString(name.hashCode());
                }
                // A project that is already mapped is overwritten, so each project points to at
                // most one template. No flush is called here, unlike in removeProjectTemplate.
                templatesMap.put(name, templateName);
            }
        }
    }

    /**
     * Looks up the template mapped to the project and adopts it only if its file exists in
     * AppPreferences.templatesDirectory. On any miss, templateFile and currentProject keep their
     * previous values, so callers must check getCurrentProject or getTemplateFile to tell a hit
     * from a miss.
     */
    public void setProjectTemplate(String projectPath) {
        if (templatesMap != null && projectPath != null) {
            File pf = new File(projectPath);
            String name = pf.getName();
            if (name != null) {
                // Same key rule as mapProjectToTemplate. For example, a folder "Book" looks up the
                // key "Book", while a name over 80 characters looks up its hash string.
                if (name.length() > 80) {
                    name = Integer.toString(name.hashCode());
                }
                // The empty default marks an unmapped project, which the length test below
                // rejects.
                String templateName = templatesMap.get(name, "");
                if (templateName != null && templateName.length() > 0) {
                    // Joins the directory, the separator and the stored file name; the mapping
                    // holds no directory part.
                    String f = AppPreferences.templatesDirectory + AppPreferences.fs + templateName;
                    File file = new File(f);
                    if (file.exists()) {
                        // After a hit, currentProject names the project whose mapping chose
                        // templateFile.
                        templateFile = file;
                        currentProject = projectPath;
                    }
                }
            }
        }
    }

//  removes every project mapping that points to this template
    public void removeProjectTemplate() {
        // Needs templateFile set, and matches on the file name only, which is the value
        // mapProjectToTemplate stores.
        if (templateFile != null && templatesMap != null) {
            String templateName = templateFile.getName();
            if (templateName != null) {
                String[] keys = null;
                try {
                    // keys() returns an array snapshot, so removing entries during the loop below
                    // does not disturb the iteration.
                    keys = templatesMap.keys();
                } catch (BackingStoreException ex) {
                    // On failure, keys stays null, so nothing is removed and no flush is made.
                    Logger.getLogger(ProjectTemplate.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (keys != null) {
                    for (int i = 0; i < keys.length; i++) {
                        String key = keys[i];
                        String value = templatesMap.get(key, "");
                        // Several projects may map to the same template, so every matching key is
                        // removed, not just the first.
                        if (value != null && value.equals(templateName)) {
                            templatesMap.remove(key);
                        }
                    }
                    try {
                        // The flush forces the removals into the backing store.
                        templatesMap.flush();
                    } catch (BackingStoreException ex) {
                        Logger.getLogger(ProjectTemplate.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }
    
    /**
     * Imports the template file into the preferences tree, then copies each value of the
     * "template" node into AppPreferences. Returns true only when the file exists, the node is
     * present after the import, and every read completes.
     */
    public boolean loadTemplate() {
        if (templateFile != null && templateFile.exists()) {
            boolean success = false;
            // AppPreferences.importPreferences does the import; the node check below then decides
            // the result, so a file without a "template" node returns false and no field is
            // assigned here.
            AppPreferences.importPreferences(templateFile);
            try {
                if (pref.nodeExists("template")) {
                    // Assigning node here lets a later saveTemplate or removeTemplateNode act on
                    // the loaded node without calling createTemplateNode.
                    node = pref.node("template");
                    // Reads use two kinds of fallback. Most settings pass the current
                    // AppPreferences value, so a missing key keeps what is set now. The layout and
                    // replacement keys further down pass fixed values, so a missing key resets
                    // them.
                    boolean docsFolder = node.getBoolean("documentsFolder", false);
                    String sLang = node.get("fileslang", AppPreferences.fileSLang);
                    String tLang = node.get("filetlang", AppPreferences.fileTLang);
                    String prLocation = node.get("projectlocation", AppPreferences.projectLocationDir);
                    String srcDir = node.get("sourceFilesDirectory", AppPreferences.sourceFilesDirectory);
                    AppPreferences.fileSLang = sLang;
                    AppPreferences.fileTLang = tLang;
                    AppPreferences.documentsFolder = docsFolder;
                    // An empty stored location or source directory is ignored and the current
                    // value is kept, unlike the languages, which are copied even when empty.
                    if (prLocation != null && prLocation.length() > 0) {
                        AppPreferences.projectLocationDir = prLocation;
                    }
                    if (srcDir != null && srcDir.length() > 0) {
                        AppPreferences.sourceFilesDirectory = srcDir;
                    }
                    AppPreferences.chatGPTPromptTranslate = node.get("chatGPTPromptTranslate", AppPreferences.chatGPTPromptTranslate);
                    AppPreferences.chatGPTPromptCheck = node.get("chatGPTPromptCheck", AppPreferences.chatGPTPromptCheck);                  
                    AppPreferences.chatGPTPromptM1 = node.get("chatGPTPromptM1", AppPreferences.chatGPTPromptM1);
                    AppPreferences.chatGPTPromptM2 = node.get("chatGPTPromptM2", AppPreferences.chatGPTPromptM2);
                    AppPreferences.chatGPTPromptM3 = node.get("chatGPTPromptM3", AppPreferences.chatGPTPromptM3);
                    AppPreferences.chatGPTPromptM4 = node.get("chatGPTPromptM4", AppPreferences.chatGPTPromptM4);
                    AppPreferences.chatGPTPromptM5 = node.get("chatGPTPromptM5", AppPreferences.chatGPTPromptM5);
                    AppPreferences.chatGPTPromptM6 = node.get("chatGPTPromptM6", AppPreferences.chatGPTPromptM6);
                    AppPreferences.chatGPTPromptM7 = node.get("chatGPTPromptM7", AppPreferences.chatGPTPromptM7);
                    AppPreferences.chatGPTPromptM8 = node.get("chatGPTPromptM8", AppPreferences.chatGPTPromptM8);                  
                    AppPreferences.chatGPTPromptM9 = node.get("chatGPTPromptM9", AppPreferences.chatGPTPromptM9);
                    AppPreferences.chatGPTPromptM10 = node.get("chatGPTPromptM10", AppPreferences.chatGPTPromptM10);
                    AppPreferences.chatGPTPromptSystem = node.get("chatGPTPromptSystem", AppPreferences.chatGPTPromptSystem);
                    AppPreferences.chatGPTGlossary = node.get("chatGPTGlossary", AppPreferences.chatGPTGlossary);
                    AppPreferences.chatGPTDefaultPrompt = node.getInt("chatGPTDefaultPrompt", AppPreferences.chatGPTDefaultPrompt);
                    AppPreferences.chatGPTDefaultContext = node.getInt("chatGPTDefaultContext", AppPreferences.chatGPTDefaultContext);
                    AppPreferences.chatGPTSpeak = node.getInt("chatGPTSpeak", AppPreferences.chatGPTSpeak);
                    AppPreferences.chatGPTPause = node.getBoolean("chatGPTPause", AppPreferences.chatGPTPause);
                    AppPreferences.chatGPTHideButtons = node.getBoolean("chatGPTHideButtons", AppPreferences.chatGPTHideButtons);
                    AppPreferences.chatGPTTargetEditorChatMode = node.getBoolean("chatGPTTargetEditorChatMode", AppPreferences.chatGPTTargetEditorChatMode);
                    AppPreferences.mt = node.getInt("mt", AppPreferences.mt);
                    AppPreferences.mt2 = node.getInt("mt2", AppPreferences.mt2);
                    AppPreferences.mt3 = node.getInt("mt3", AppPreferences.mt3);
                    AppPreferences.mt5 = node.getInt("mt5", AppPreferences.mt5);
                    AppPreferences.mt6 = node.getInt("mt6", AppPreferences.mt6);
                    AppPreferences.mt7 = node.getInt("mt7", AppPreferences.mt7);
                    AppPreferences.mt8 = node.getInt("mt8", AppPreferences.mt8);
                    AppPreferences.mt4 = node.getInt("mt4", AppPreferences.mt4);
                    // These three fall back to the empty string rather than the current value, so
                    // a template without them clears the last-session and recall lists.
                    AppPreferences.resourcesLastSession = node.get("resourcesLastSession", "");
                    AppPreferences.resourcesLastSession2 = node.get("resourcesLastSession2", "");
                    AppPreferences.recallTables = node.get("recallTables", "");
                    AppPreferences.glossaries = node.get("glossaries", AppPreferences.glossaries);
                    AppPreferences.glossaries2 = node.get("glossaries2", AppPreferences.glossaries2);
                    AppPreferences.segmentMemories = node.get("segmentMemories", AppPreferences.segmentMemories);
                    AppPreferences.segmentMemories2 = node.get("segmentMemories2", AppPreferences.segmentMemories2);
                    AppPreferences.resources = node.get("resources", AppPreferences.resources);
                    // These two flags keep their current values when the template lacks the keys.
                    AppPreferences.projectGlossary = node.getBoolean("projectGlossary", AppPreferences.projectGlossary);
                    AppPreferences.projectTMX = node.getBoolean("projectTMX", AppPreferences.projectTMX);
                    AppPreferences.currentTUNumber = node.get("currentTUNumber", AppPreferences.currentTUNumber);
                    // From here on, the window and docking values fall back to fixed defaults such
                    // as the empty string or -1, so a template without these keys resets the
                    // layout instead of keeping the current one.
                    AppPreferences.autodockName1 = node.get("autodockName1", "");
                    AppPreferences.autodockName2 = node.get("autodockName2", "");
                    AppPreferences.autodockName3 = node.get("autodockName3", "Matchboard");
                    AppPreferences.autoFloat = node.get("autoFloat", "");
                    AppPreferences.joinedTabsNames = node.get("joinedTabsNames", "");
                    AppPreferences.dockedTabsNames = node.get("dockedTabsNames", "");
                    AppPreferences.activeTab = node.get("activeTab", "");
                    AppPreferences.editorsSplit = node.get("view", "Horizontal");
                    AppPreferences.editorsLocation = node.get("flip", "South");
                    AppPreferences.windowsLayout = node.getInt("panoramic", 3);
                    AppPreferences.editorsFlip = node.getBoolean("sflip", false);
                    AppPreferences.detached = node.getBoolean("detached", false);
                    AppPreferences.frameExtendedState = node.getInt("frameExtendedState", -1);
                    AppPreferences.width = node.getInt("width", -1);
                    AppPreferences.heigth = node.getInt("heigth", -1);
                    AppPreferences.posX = node.getInt("posX", 0);
                    AppPreferences.posY = node.getInt("posY", 0);
                    AppPreferences.posXFind = node.getInt("posXFind", -1);
                    AppPreferences.posYFind = node.getInt("posYFind", -1);
                    // The secondary window size falls back to 1200 by 800 rather than to -1.
                    AppPreferences.width2 = node.getInt("width2", 1200);
                    AppPreferences.heigth2 = node.getInt("heigth2", 800);
                    AppPreferences.posX2 = node.getInt("posX2", 0);
                    AppPreferences.posY2 = node.getInt("posY2", 0);
                    AppPreferences.glossaryDialogWidth = node.getInt("glossaryDialogWidth", -1);
                    AppPreferences.divider = node.getInt("divider", -1);
                    AppPreferences.divider2 = node.getInt("divider2", -1);
                    AppPreferences.editorsDivider = node.getInt("editorsDivider", -1);
                    AppPreferences.dock1divider = node.getInt("dock1divider", -1);
                    AppPreferences.dock2divider = node.getInt("dock2divider", -1);
                    AppPreferences.dock3divider = node.getInt("dock3divider", -1);
                    AppPreferences.dock4divider = node.getInt("dock4divider", -1);
                    AppPreferences.dock5divider = node.getInt("dock5divider", -1);
                    AppPreferences.dock6divider = node.getInt("dock6divider", -1);
                    AppPreferences.dashboardDivider = node.getInt("dashboardDivider", -1);
                    AppPreferences.dashboardDivider1 = node.getInt("dashboardDivider1", -1);
                    AppPreferences.dashboardDivider2 = node.getInt("dashboardDivider2", -1);
                    AppPreferences.dashboardDivider3 = node.getInt("dashboardDivider3", -1);
                    AppPreferences.tabsVerticalDivider = node.getBoolean("tabsVerticalDivider", true);
                    AppPreferences.dockingVerticalDivider = node.getBoolean("dockingVerticalDivider", true);
                    AppPreferences.bindExternalEditor = node.getBoolean("bindExternalEditor", false);
                    AppPreferences.editorBinding = node.get("editorBinding", "Clipboard binding");
                    AppPreferences.billing = node.get("billing", "");
                    // The replacement settings also use fixed fallbacks: a missing source key
                    // gives "." and a missing target key gives ",", whatever was set before.
                    AppPreferences.replaceSourceChars = node.get("replacesourcechars", ".");
                    AppPreferences.replaceTargetChars = node.get("replacetargetchars", ",");
                    AppPreferences.replaceAtTransfer = node.getBoolean("replaceattransfer", false);
                    AppPreferences.replacePunctSourceChars = node.get("replacepunctsourcechars", " \"/-/\" /-/。");
                    AppPreferences.replacePunctTargetChars = node.get("replacepuncttargetchars", " «\u00A0/-/\u00A0» /-/.");
                    AppPreferences.replacePunctAtTransfer = node.getBoolean("replacepunctattransfer", false);
                    AppPreferences.punctuationString = node.get("punctuation", ",.。:;!¡?¿[]{}()\"«»‘’“”„‚");
                    // Wraps the characters in a regex character class with \Q and \E quoting, so
                    // characters such as [ or ( match literally. For ",." the result is
                    // "[\Q,.\E]", which matches a single comma or period. An empty string yields
                    // an empty pattern rather than an empty class.
                    if (AppPreferences.punctuationString.length() > 0) {
                        AppPreferences.punctuation = "[\\Q" + AppPreferences.punctuationString + "\\E]"; //  makes regular expression with punctuation
                    } else {
                        AppPreferences.punctuation = "";
                    }
                    // The QA checks and the skip options keep their current values when the keys
                    // are absent.
                    AppPreferences.QACheck1 = node.getBoolean("QACheck1", AppPreferences.QACheck1);
                    AppPreferences.QACheck2 = node.getBoolean("QACheck2", AppPreferences.QACheck2);
                    AppPreferences.QACheck3 = node.getBoolean("QACheck3", AppPreferences.QACheck3);
                    AppPreferences.QACheck4 = node.getBoolean("QACheck4", AppPreferences.QACheck4);
                    AppPreferences.QACheck5 = node.getBoolean("QACheck5", AppPreferences.QACheck5);
                    AppPreferences.QACheck6 = node.getBoolean("QACheck6", AppPreferences.QACheck6);
                    AppPreferences.QACheck7 = node.getBoolean("QACheck7", AppPreferences.QACheck7);
                    AppPreferences.QACheck8 = node.getBoolean("QACheck8", AppPreferences.QACheck8);
                    AppPreferences.QACheck9 = node.getBoolean("QACheck9", AppPreferences.QACheck9);
                    AppPreferences.QACheck10 = node.getBoolean("QACheck10", AppPreferences.QACheck10);
                    AppPreferences.QACheck11 = node.getBoolean("QACheck11", AppPreferences.QACheck11);
                    AppPreferences.QACheck12 = node.getBoolean("QACheck12", AppPreferences.QACheck12);
                    AppPreferences.QACheck13 = node.getBoolean("QACheck13", AppPreferences.QACheck13);
                    AppPreferences.QACheck14 = node.getBoolean("QACheck14", AppPreferences.QACheck14);
                    AppPreferences.QACheck15 = node.getBoolean("QACheck15", AppPreferences.QACheck15);
                    AppPreferences.QACheck16 = node.getBoolean("QACheck16", AppPreferences.QACheck16);
                    AppPreferences.QACheck17 = node.getBoolean("QACheck17", AppPreferences.QACheck17);
                    AppPreferences.QACheck18 = node.getBoolean("QACheck18", AppPreferences.QACheck18);
                    AppPreferences.QACheck19 = node.getBoolean("QACheck19", AppPreferences.QACheck19);
                    AppPreferences.QACheck20 = node.getBoolean("QACheck20", AppPreferences.QACheck20);
                    AppPreferences.QACheck21 = node.getBoolean("QACheck21", AppPreferences.QACheck21);
                    AppPreferences.QACheck22 = node.getBoolean("QACheck22", AppPreferences.QACheck22);
                    AppPreferences.QACheck23 = node.getBoolean("QACheck23", AppPreferences.QACheck23);
                    AppPreferences.QACheck24 = node.getBoolean("QACheck24", AppPreferences.QACheck24);
                    AppPreferences.glossaryPrefixMatch = node.getBoolean("glossaryPrefixMatch", AppPreferences.glossaryPrefixMatch);
                    AppPreferences.memPrefixLength = node.getInt("memPrefixLength", AppPreferences.memPrefixLength);
                    AppPreferences.skipTranslated = node.getBoolean("skiptranslated", AppPreferences.skipTranslated);
                    AppPreferences.skipRepetions = node.getBoolean("skiprepetions", AppPreferences.skipRepetions);
                    AppPreferences.skipNumbers = node.getBoolean("skipnumbers", AppPreferences.skipNumbers);
                    AppPreferences.skipReviewed = node.getBoolean("skipreviewed", AppPreferences.skipReviewed);
                    AppPreferences.skipPerfectMatches = node.getBoolean("skipperfect", AppPreferences.skipPerfectMatches);
                    AppPreferences.skipNoLetters = node.getBoolean("skipnoletters", AppPreferences.skipNoLetters);
                    // Set only after the last read, so an exception in any earlier read leaves
                    // success false even though the fields read before it were already
                    // overwritten.
                    success = true;
                }
            } catch (BackingStoreException ex) {
                Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Throwable e) {
//              any other failure is ignored, the current success state is returned
            }
            return success;
        }
        // Reached when no file is set or the file is missing; nothing is imported.
        return false;
    }

    public File getTemplateFile() {
        return templateFile;
    }

    /**
     * Returns the template file name without its directory, the same value stored in the map, or
     * null when no file is set.
     */
    public String getName() {
        String n = null;
        if (templateFile != null) {
            n = templateFile.getName();
        }
        return n;
    }

    /**
     * Null until setProjectTemplate finds an existing mapped file; mapProjectToTemplate does not
     * set it.
     */
    public String getCurrentProject() {
        return currentProject;
    }

    /**
     * Deletes the "template" node and all its keys from the preferences tree, and does nothing if
     * no node was ever created or loaded. The field still refers to the removed node, and
     * Preferences throws IllegalStateException on a removed node, so createTemplateNode must run
     * again before further puts.
     */
    public void removeTemplateNode() {
        try {
            if (node != null) {
                node.removeNode();
            }
        } catch (BackingStoreException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Drops every project-to-template mapping for all templates, not only this one.
     * removeProjectTemplate removes only the entries that point to this template.
     */
    public void clearTemplateMap() {
        try {
            templatesMap.clear();
        } catch (BackingStoreException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
