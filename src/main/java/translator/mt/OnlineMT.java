package translator.mt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.MT;
import translator.MainView;
import translator.MatchBoard;
import translator.MySwingWorker;
import translator.Options;
import translator.Placeables;
import translator.Project;
import translator.Prompter;
import translator.ScrollPaneWatermark;
import translator.SourceView;
import translator.TabView;
import translator.TargetView;
import translator.TranslateEvent;
import translator.XMLHelper;
import translator.html.CTHTMLEditorKit;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.tmx.TMX;
import translator.ui.HTMLFormat;
import translator.ui.UITools;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * What the online MT engines Google, Yandex, MyMemory, IBMWatson and AmazonTranslate share: the MT
 * tab with its pane and popup menu, the language pair, the query with its cache and guard timer,
 * the result shown and transferred to the target, the TMX memory made from the project. Each
 * engine adds its languages, its key, its options dialog and the request it sends.
 */
abstract class OnlineMT extends DefaultResource implements MT {

    /**
     * Null until setMainView runs, so nothing that reaches the UI may run before then.
     */
    MainView topui;
    
    private TabView tview;
    
    private SourceView sourceview;
    
    private JPopupMenu pop;
    
    private JCheckBoxMenuItem menuItemAA;

    String sourceLanguage;
    
    String targetLanguage;
    
    String info = "";
        
    private JTextPane mtHTMLPane;
    
    /**
     * stopSearch and closeResource clear this to end readStream early. Each engine sets it back to
     * true before it reads.
     */
    boolean running;
    
    private MySwingWorker worker;
    
    /**
     * Display name to service code. If a name or code appears twice, the later index wins.
     */
    private HashMap map;
    
    private HashMap reverseMap;

    /**
     * Request text to the String[] answer, guarded by synchronizing on the map itself. Only
     * clearCache removes entries.
     */
    private HashMap cache;
    
    private String[] langs;

    /**
     * result holds the refined and unmasked first translation. result2 holds the unrefined first
     * translation only when the fragment adjustment changed it; otherwise it is "".
     */
    String result, result2;
    
    private Timer timer;
    
    /**
     * False while find runs. search drops calls while it is false, and the timer reopens it after
     * 4 s.
     */
    private boolean canLook = true;
    
    /**
     * Starts from AppPreferences.stopMT. It blocks only translate, so explicit searches still run
     * while paused.
     */
    private boolean pause;
    
    String resourceName;
    
    private String serviceName;
    
    private String name;
    
    private String shortName;

    /**
     * langs and langCodes are parallel: index i of one pairs with index i of the other. map goes
     * from the display name to the code the service expects and reverseMap back.
     *
     * @param   serviceName the service as messages name it; the tab is serviceName + " MT"
     * @param   name the name the match board shows with a result
     * @param   shortName the name AppPreferences.autoTransferMT holds while this engine transfers
     * @param   source the engine's stored source language
     * @param   target the engine's stored target language
     */
    OnlineMT(String serviceName, String name, String shortName, String[] langs, String[] langCodes,
            String source, String target){
        this.serviceName = serviceName;
        resourceName = serviceName + " MT";
        this.name = name;
        this.shortName = shortName;
        this.langs = langs;
        map = new HashMap();
        reverseMap = new HashMap();
        cache = new HashMap();

        // langCodes must be at least as long as langs, or this loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < langs.length; i++) {
            String lang = langs[i];
            String code = langCodes[i];
            map.put(lang, code);
            reverseMap.put(code, lang);
        }
        // The pane does not exist yet, so nothing is shown here. The HTML stored in info is shown
        // later by setMainView.
        setLanguagePair(source, target);
        
        // The 4000 ms one-shot timer reopens canLook if a query never finishes.
        timer = new Timer(4000, timerAction);
        timer.setRepeats(false);
        pause = AppPreferences.stopMT;
    }
    
    @Override
    public void clearCache() {
        // The lock is needed because find reads and fills the cache on worker threads.
        synchronized(cache) {
            cache.clear();
        }
    }
    
   /**
   * Sets options for the resource in the engine's own dialog.
   */
    public void setOptions(Options frame) {
        JDialog dlg = createOptions(frame);

        //Center the window
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        // For example, a 1000 px wide frame at x = 100 and a 400 px wide dialog give x = (1000 -
        // 400) / 2 + 100 = 400.
        dlg.setLocation( (frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }
    
   /**
   * Sets the GUI for the MT resource.
   *
   * @param   topui user interface
   */    
    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        tview = topui.getTabView();
        sourceview = topui.getSourceView();
        // The order matters here. The popup must exist before the pane that shows it is created,
        // and createMTTab must run before showMessage, because showMessage does nothing while
        // mtHTMLPane is null.
        setPopup();
        createMTTab();
        showMessage(info);
    }
    
   /**
   * Creates the popup menu.
   */    
    private void setPopup(){
        pop = new JPopupMenu();
        JMenuItem item = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TRANSLATE")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // If nothing is selected, the whole source segment is translated. An empty pane
                // sends no request.
                JTextPane pane = topui.getSourcePane();
                String query = pane.getSelectedText();
                // getSelectedText returns null when nothing is selected.
                if(query == null) query = pane.getText();
                if(query.length()>0) {
                    query = XMLHelper.parseTags(query);
                    search(query, null);
                }
            }
        });
        pop.add(item);
        //
        JCheckBoxMenuItem item3 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("STOP AUTOMATIC MT SERVICE"));
        item3.setSelected(pause);
        item3.addItemListener( new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                   // Switching the pause on replaces the pane contents with an empty table, which
                   // clears the last result. The state is also written back to
                   // AppPreferences.stopMT, so it carries into the next instance.
                   pause = true;
                   StringBuilder sb = new StringBuilder();
                   sb.append("<html>");
                   sb.append(HTMLFormat.styles);
                   sb.append("<body>");
                   sb.append("<table align=center WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td>");      
                   sb.append("</tr></td></table></body></html>");
                   // This local shadows the field, so the empty table is not stored in info. The
                   // last pair or error stays there.
                   String info = sb.toString();
                   showMessage(info);
                }
                else{
                    pause = false;
                }
                // The pause is written back to the preferences on every change, in both
                // directions.
                AppPreferences.stopMT = pause;
            }
          }
        );
        pop.add(item3);
        //
        JCheckBoxMenuItem item4 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TEAM AUTO-ASSEMBLING WITH MT"));
        item4.setSelected(AppPreferences.correctAA);
        item4.addItemListener( new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.correctAA = true;
                }
                else{
                  AppPreferences.correctAA = false;  
                }
            }
          }
        );
        pop.add(item4);
        //
        menuItemAA = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("AUTOMATIC TRANSFER TO TARGET SEGMENTS"));
        // Only one MT resource can own automatic transfer, because autoTransferMT holds a single
        // short name. Unticking sets it to an empty string and does not restore any other
        // resource.
        if(AppPreferences.autoTransferMT.equals(shortName)) {
            menuItemAA.setSelected(true);
        }
        menuItemAA.addItemListener( new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.autoTransferMT = shortName;
                    }
                else if(e.getStateChange() ==  ItemEvent.DESELECTED)
                     AppPreferences.autoTransferMT = "";
                }
            }
        );
        pop.add(menuItemAA);
        pop.addSeparator();
        JMenuItem toTMXItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("CREATE TMX MEMORY")) {
            @Override
            public void actionPerformed(ActionEvent event) {
               toTMX();
            }
          });
        pop.add(toTMXItem);
    }
    
   /**
   * Shows the popup menu.
   */    
    private void showPopUp(Component comp, int x, int y){
        pop.show(comp, x, y);
    }
    
   /**
   * Returns the MT view pane.
   *
   * @return   the MT view pane
   */    
    @Override
    public JTextComponent getMTPane(){
        return mtHTMLPane;
    }
   /**
   * Returns the supported languages.
   * @return  the supported languages
   */    
       @Override
    public String[] getLanguages() {
        return langs;
    }
    
    
   /**
   * Sets the language pair.
   *
   * @param   source source language
   * @param   target target language
   */    
    @Override
    public void setLanguagePair(String source, String target){
        // Names missing from map leave the pair, info and the pane unchanged, so the last valid
        // pair stays in effect.
        if (source == null || target == null) {
            return;
        }
        // Lookup is by display name, as getLanguages returns them, and not by code.
        Object sourceObj = map.get(source);
        Object targetObj = map.get(target);
        if (sourceObj == null || targetObj == null) {
            return; // unsupported language pair
        }
        sourceLanguage = (String) sourceObj;
        targetLanguage = (String) targetObj;
        showLanguagePair(source, target);
    }

   /**
   * Sets the language pair by codes.
   *
   * @param   sourceLang source language code
   * @param   targetLang target language code
   */    
    @Override
    public void setLanguageCodesPair(String sourceLang, String targetLang){
        if (sourceLang == null || targetLang == null) {
            return;
        }
        String sourceCode = toServiceCode(sourceLang);
        String targetCode = toServiceCode(targetLang);
        // A code the service does not list returns early and leaves the stored pair and
        // preferences untouched.
        if (sourceCode == null || targetCode == null) {
            return; //unsupported ISO code
        }
        sourceLanguage = sourceCode;
        targetLanguage = targetCode;
        // The display names are taken back from reverseMap, so the stored preferences hold names,
        // not codes.
        String source = (String) reverseMap.get(sourceCode);
        String target = (String) reverseMap.get(targetCode);
        //keep the pair
        keepLanguagePair(source, target);
        showLanguagePair(source, target);
    }
    
    /**
     * Turns an ISO code such as "de-AT" or "zh-Hant" into the code the service lists, or null.
     */
    private String toServiceCode(String code) {
        // Where the service has both scripts, Chinese keeps its script: Taiwan, Hong Kong and Hant
        // codes go to Traditional, every other Chinese code to Simplified.
        String simplified = simplifiedChinese();
        if (simplified != null && code.startsWith("zh")) {
            if (code.equals("zh-TW") || code.equals("zh-HK") || code.startsWith("zh-Hant")) return "zh-TW";
            return simplified;
        }
        // The code is tried as given, then without its region, so "de-AT" finds "de".
        if (reverseMap.get(code) != null) return code;
        int dash = code.indexOf("-");
        if (dash != -1) code = code.substring(0, dash);
        // The code is lowercased only for the second try, so "DE" fails as given and then finds
        // "de".
        code = code.toLowerCase();
        if (reverseMap.get(code) != null) return code;
        return null;
    }
    
    private void showLanguagePair(String source, String target) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append(HTMLFormat.styles);
        sb.append("<body>");
        sb.append("<table align=center WIDTH=50% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=2><tr>");
        sb.append("<th style=\"color:#FFFFFF; background-color:#006896\">");
        sb.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SOURCE LANGUAGE"));
        sb.append("</th>");
        sb.append("<th style=\"color:#FFFFFF; background-color:#006896\">");
        sb.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TARGET LANGUAGE"));
        sb.append("</th>");
        sb.append("</tr>");
        sb.append("<tr>");
        sb.append(HTMLFormat.defaultRowLeftAlign2);
        // The names are inserted into the HTML as they are.
        sb.append(source);
        sb.append("</td>");
        sb.append(HTMLFormat.defaultRowLeftAlign2);
        sb.append(target);
        sb.append("</td>");
        sb.append("</tr></table></body></html>");
        info = sb.toString();
        showMessage(info);
    }

   /**
   * Sets the match info of the current unit.
   */    
    private void setMatchStatus(){
         XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
         if(xliff != null){
              XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
              if(tu != null){
                   topui.getTargetView().setEdited(false);
                   tu.removeMatch(false);
                   boolean storeMatch = false;
                   if(xliff.isCafeTranXLIFF)
                      storeMatch = true;
                   // The unit's old match is removed before it is marked as an MT match. Whether
                   // the match is stored depends only on the project file's own format flag.
                   tu.setMatch(-1, 4, storeMatch);
              }
         }
    }
    
   /**
   * Applies the result to the target pane
   */    
    @Override
    public void apply(boolean auto){
        // Only the first translation is applied. result2 can only be reached through its link.
        applyResult(result, auto);
    }   

    private void applyResult(String r, boolean auto) {
         // A null result does nothing at all.
         if(r != null){
            Document tdoc = topui.getTargetPane().getDocument();
            try {
                int len = tdoc.getLength();
                if(len > 0){
                    // In auto mode, a target that already has text is never overwritten. A manual
                    // transfer clears the target first.
                    if(auto) return;
                    tdoc.remove(0, len);
                }
                TranslateEvent transEvent = topui.getMemoryView().getTranslateEvent();
                if(AppPreferences.autotags && transEvent != null){
                    String source = topui.getSourcePane().getText();
                    // Tags are moved over only when autotags is on and a translate event exists.
                    // Both branches still resolve the {{ }} nontranslatables before inserting.
                    String s = topui.getMatchBoard().transferSegmentTags(source, r, transEvent);
                    //handle {{ }}
                    s = topui.getMatchBoard().matchHiddenNontranslatables(s);
                    tdoc.insertString(0, s , null );
                }
                else{ 
                   //handle {{ }}
                   r = topui.getMatchBoard().matchHiddenNontranslatables(r);
                   tdoc.insertString(0, r , null );
                }
                // Auto transfer leaves the inserted text selected. A manual transfer puts the
                // caret at the start instead.
                if(auto) topui.getTargetPane().selectAll();
                else topui.getTargetPane().setCaretPosition(0);
                setMatchStatus();
            } catch (BadLocationException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } 
        }
    }
     /**
   * Searches (translates) a query.
   *
   * @param   source source query
   */
    @Override
    public void translate(String source){
        // A paused engine ignores automatic queries here. The popup's Translate item and the pane
        // links call search directly.
        if(!pause) search(source, null);
    }
    
    /**
   * Searches (translates) a query.
   *
   * @param   okey original source query
   * @param   rep  replaceable text
   */    
    @Override
    public void search(String okey, String rep) {
        // A call made while canLook is false is dropped, not queued.
        if(!canLook) return;
        // Runs of whitespace are collapsed before the query is issued, so the collapsed text is
        // also the cache key used in find.
        okey = okey.replaceAll("\\s+"," ");
        final String key = okey;  
        // Each call replaces worker, so stopSearch can only interrupt the most recent search.
        worker = new MySwingWorker(){
            @Override
            public Object construct() {
                // auto is false here, so the guard timer runs and automatic transfer may apply the
                // result.
                find(key, false);
                return null;
            }
            @Override
            public void finished() {
            }
        } ;
        worker.start();
    }

   /**
   * Sends the query to the service and reads its answer.
   *
   * @return  the translations in the service's order
   */
    abstract String[] getTranslations(String request) throws Exception;

   /**
   * Returns the text shown instead of a query while the engine lacks its key, or null when it can
   * send queries. Engines that need no key keep this.
   */
    String missingKeyMessage() {
        return null;
    }

   /**
   * Keeps the pair set by codes in the engine's own AppPreferences fields.
   */
    abstract void keepLanguagePair(String source, String target);

   /**
   * Returns the code the service lists for Simplified Chinese when it lists both Chinese
   * scripts, with Traditional as "zh-TW"; null where Chinese codes need no special handling.
   */
    String simplifiedChinese() {
        return null;
    }

   /**
   * Creates the engine's options dialog.
   */
    abstract JDialog createOptions(Options frame);

   /**
   * Clears the engine's slot in the resource view and releases what the engine holds.
   */
    abstract void clearSlot();

    /**
   * Processes the query.
   *
   * @param   request source query
   */        
    private synchronized void find(String request, boolean auto) {
        String keyMessage = missingKeyMessage();
        if(keyMessage != null){
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append(keyMessage);
            html.append("</p></td></tr></table></body></html>");
            String r = html.toString();
            showMessage(r);
            return;
        }
        // A manual query restarts the 4 s guard. Auto queries from toTMX run without it.
        if(timer.isRunning()) {
           timer.stop();
        }
        if(!auto) timer.start();
        canLook = false;
        // Cleared first, so an error or an empty answer leaves both empty and toTMX stores
        // nothing.
        result = "";
        result2 = "";
        try{
            String[] transArray = null;
            // Cached translations are keyed by the exact request text. Only answers with at
            // least one translation are cached, so empty answers are asked for again next time.
            String[] cached;
            synchronized(cache) {
                cached = (String[]) cache.get(request);
            }
            if(cached == null){
                running = true;
                transArray = getTranslations(request);
                boolean hasResult = false;
                for (int i = 0; i < transArray.length; i++) {
                    // One non-empty entry is enough for the whole array to be cached.
                    if (transArray[i] != null && transArray[i].length() > 0) hasResult = true;
                }
                if (hasResult) {
                    synchronized(cache) {
                        cache.put(request, transArray);
                    }
                }
            }
            else transArray = cached;
            //process transArray[]            
            if (transArray != null && transArray.length > 0 ) {
              StringBuilder html = new StringBuilder();
              html.append("<html>");
              html.append(HTMLFormat.glossaryStyles);
              html.append("<body>");
              html.append("<table width=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=10>");
              for(int i = 0; i < transArray.length; i++){
               String tr = transArray[i];
               if (tr == null) continue;
               String trRef = MTRefinement.refineMT(tr);
               // Only the first translation feeds result and result2. Other entries are shown but
               // cannot be transferred.
               if (i == 0) result = trRef;
               // Both preferences must be on, and the refinement must have changed the text, for
               // the unrefined line to be shown.
               if (AppPreferences.correctAA && AppPreferences.fragmentAdjustmentMT && !trRef.equals(tr)) {
                    html.append("<tr><td colspan=\"2\"><p>");
                    if(i == 0){
                        html.append("<a class=\"altHref\" href=\"transfer2\">");//applyResult2
                        result2 = tr;
                    }
                    html.append(tr);
                    html.append("</p></td></tr>");
                }
                html.append("<tr><td colspan=\"2\"><p>");
                // Only the first entry gets a link; MTHyperactive maps "transfer" to result and
                // "transfer2" to result2.
                if (i == 0) html.append("<a class=\"altHref\" href=\"transfer\">");//applyResult
                html.append(trRef);
                html.append("</p></td></tr>");
               }
               html.append("</table>");
               html.append("</body></html>");
               final String r = html.toString();
               // The masks are removed only after the HTML is built, so the pane shows masked
               // text while result holds the unmasked form.
               result = Placeables.unmaskTarget(result);
               if(result2 != null && result2.length() > 0)
                   //adjustment
                   result2 = Placeables.unmaskTarget(result2);
               //
               final String res = result;
               // Pane, match board and prompter are updated on the event dispatch thread.
               SwingUtilities.invokeLater(new Runnable(){
                   @Override
                   public void run() {
                       showMessage(r);
                       MatchBoard mb = topui.getMatchBoard();
                       if(mb != null) {
                           mb.setMTMatch(res, name, "MT");
                       }
                       setAutotext(res);
                       // Queries from toTMX never transfer. The transfer runs with auto set, so a
                       // target that already has text is kept.
                       if(!auto && AppPreferences.autoTransferMT.equals(shortName))
                            applyResult(res, true);
                   }
               });
            }
        }
        catch (Exception er) {
            // Every Exception ends here, including JSON errors from a truncated or malformed
            // answer, so canLook is still reopened below.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, er);
            StringBuilder sb = new StringBuilder();
            sb.append(serviceName + " web service is not available!");
            sb.append("<br><br>");
            sb.append(er.getMessage() != null ? er.getMessage() : er.toString());
            showErrorMessage(sb.toString());
        }
        // An Error thrown by find skips this line. canLook then stays false until the timer fires,
        // or for good after an auto query, which does not start the timer.
        canLook = true;
        if(timer.isRunning()) timer.stop();
    }

   /**
   * Reads a whole answer as UTF-8. stopSearch clears running, which ends the read early; the
   * truncated body then fails JSON parsing and is reported as an error.
   */
    String readStream(InputStream ins) throws Exception {
        // A null stream gives "", which then fails JSON parsing in the caller.
        if (ins == null) return "";
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String eline;
            while ((eline = in.readLine()) != null && running) {
                sb.append(eline);
            }
            return sb.toString();
        } finally {
            closeConnection(in);
        }
    }
    
     /**
   * Creates a TMX memory from XLIFF
   */
    private void toTMX(){
        Project project = topui.getProjectView().getProject();
        if(project == null) return;
        final XLIFF xliff = project.getXLIFF();
        if(xliff == null) return;  
        final MemoryView mv = topui.getMemoryView();
        final Memory tmxTM = mv.createSegmentsMemory(true);
        mv.newMemory(tmxTM);
        TMX tmx = tmxTM.getTMX();
        if(tmx == null) return;
        SwingWorker worker = new SwingWorker(){
            JProgressBar bar = topui.getPretranslateProgressBar();
            @Override
            public String doInBackground(){
                int count = 0;
                // The memory's duplicates mode decides how tmx.update treats a segment that is
                // already in the memory.
                int dup = tmxTM.getDuplicatesMode();
                List units = xliff.getView().getViewUnits();
                bar.setStringPainted(true); 
                bar.setMinimum(0);
                bar.setMaximum(units.size());
                TMX tmx = tmxTM.getTMX();
                for (Iterator it = units.iterator(); it.hasNext(); ) {
                     XLIFFUnit tu = (XLIFFUnit) it.next();
                     // Units marked as not to be translated get no query and no entry.
                     if(!tu.translate) continue;
                     String segment = tu.getSourceText();
                     // find runs synchronously on this background thread and shares result with
                     // interactive queries, so the lock is held until result is stored.
                     synchronized(OnlineMT.this) {
                     result = "";
                     find(segment, true);//use the regular query
                     // Segments whose query failed or returned nothing leave result empty and are
                     // not stored.
                     if(result != null && result.length() > 0){
                        tmx.update(segment, result, null, null, null, dup);
                        tmxTM.setNewTU();
                     }
                     }
                     // Skipped units, where translate is false, do not advance the progress bar,
                     // so it may stop short of its maximum.
                     count++;
                     bar.setValue(count);
                }
                return null;
            }
            @Override
            protected void done() {
                // done runs on the event dispatch thread after the loop has finished, even if the
                // loop threw.
                tmxTM.previousTUS();
                topui.removePretranslateProgressBar(bar);
                tmxTM.checkTrialVersionLimit();
                // A read-only memory is filled but not saved.
                if(!tmxTM.isReadOnly())tmxTM.saveMemory(false); 
            }
        };
        worker.execute(); 
    }  
    
   /**
   * Closes the connection
   */
    private void closeConnection(BufferedReader in) {
        try {
            if(in != null) in.close();
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } 
    }
   /**
   * Stops the MT query.
   *
   */
    @Override
    public void stopSearch(){
        running = false;
        // Only the most recent worker is interrupted. Earlier ones still finish their find.
        if(worker != null) worker.interrupt();
    }
    
    private void createMTTab(){
        mtHTMLPane = new JTextPane();
        mtHTMLPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        mtHTMLPane.putClientProperty("type", "memory");
        mtHTMLPane.addHyperlinkListener(new MTHyperactive());
        mtHTMLPane.setContentType("text/html");
        Graphics g = mtHTMLPane.getGraphics();
        Graphics2D g2d = null;
        if(g instanceof Graphics2D) {
          g2d = (Graphics2D)g;
          g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }
        mtHTMLPane.setEditable(false);
        Color background = null;
        // Custom colours are applied only when a background colour or background image is
        // configured. Otherwise the look-and-feel defaults stay in place.
        if(AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);
            if(AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
                // Over a grid or a target background image, the selection colour is made half
                // transparent, with an alpha of 127 out of 255, so the background still shows
                // through.
                selection = topui.toAlphaColor(selection, 127); 
            }
            mtHTMLPane.setCaretColor(foreground);
            mtHTMLPane.setBackground(background);
            mtHTMLPane.setForeground(foreground);
            mtHTMLPane.setSelectionColor(selection);
            mtHTMLPane.setSelectedTextColor(foreground);
            
        }
        mtHTMLPane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));
        mtHTMLPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent)e.getComponent());
            }
        });
        mtHTMLPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                if(evt.isPopupTrigger()){
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent evt) {
                boolean ctrl = UITools.isShortcutDown(evt);
                // A plain left click with no shortcut key copies the selection into the target
                // view. A single click first widens the selection to whole words.
                if(!ctrl && evt.getButton() == evt.BUTTON1) {
                    // A double click keeps the selection the pane made. Only a single click is
                    // widened to whole words.
                    int cc = evt.getClickCount();
                    if(cc < 2) {
                        String sel = mtHTMLPane.getSelectedText();
                        if(sel != null && AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage){
                            try {
                                int spos = Utilities.getWordStart(mtHTMLPane, mtHTMLPane.getSelectionStart());
                                // Subtracting one keeps the end inside the last selected word, so
                                // the selection is not carried on to the following word.
                                int epos = Utilities.getWordEnd(mtHTMLPane, mtHTMLPane.getSelectionEnd() - 1);
                                mtHTMLPane.setSelectionStart(spos);
                                mtHTMLPane.setSelectionEnd(epos);
                            }
                            catch (BadLocationException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    String sel = mtHTMLPane.getSelectedText();
                    if(sel != null ){
                        // The pane shows masked text, so the selection is unmasked before it goes
                        // to the target.
                        sel = Placeables.unmaskTarget(sel);
                        TargetView pview = topui.getTargetView();
                        pview.grabSelection(sel);
                    }
                }
                // The popup trigger is checked on both press and release, because platforms differ
                // on which mouse event carries it.
                if(evt.isPopupTrigger()){
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
            
        });
        JScrollPane jScrollPane = new JScrollPane();
        if(background != null) jScrollPane.setBackground(background);
        // The scroll pane is not opaque, so a grid or a background image behind it stays visible.
        jScrollPane.setOpaque(false); 
	jScrollPane.setBorder(new EmptyBorder(0,0,0,0));
	jScrollPane.setViewportBorder(new EmptyBorder(0,0,0,0));
        if(AppPreferences.backGrid){
             jScrollPane.getViewport().setOpaque(false);
             mtHTMLPane.setOpaque(false);
             // An alpha of 0 makes the pane background fully transparent over the grid.
             mtHTMLPane.setBackground(new Color(0, 0, 0, 0));  
        }
        // The pane must be in the viewport before the watermark branch runs, because that branch
        // reaches the scroll pane through mtHTMLPane.getParent().
        jScrollPane.getViewport().add(mtHTMLPane, null);
        // The watermark is set up only when alpha is -1 and the configured image file exists.
        if(AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0){
            File file = new File(AppPreferences.pBackgroundIm);
            if(file.exists()){
                // These casts depend on the pane having just been added to the scroll pane's
                // viewport.
                JViewport vp = (JViewport) mtHTMLPane.getParent();
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try{
                   URL url = file.toURI().toURL();
                   viewport.setView(mtHTMLPane);
                   viewport.setOpaque(false);
                   scroll.setViewport(viewport);
                   topui.setBackgroudImage(url, viewport);
                }
                catch (MalformedURLException ex) {
                   ex.printStackTrace();
                }
            }
        }
        // The tab is registered under resourceName, which closeResource later uses to remove it.
        tview.addTab(this, resourceName, jScrollPane);
    }
    
     /**
   * Shows a message in the MT pane
   *
   * @param   mes  information string
   */
    public void showMessage(String mes) {
        if(mtHTMLPane != null) {
             // The caret is reset before the document is replaced, so it does not point past the
             // end of the new, shorter content.
             mtHTMLPane.setCaretPosition(0);
             HTMLDocument doc = (HTMLDocument) mtHTMLPane.getDocument();
             try {
                // Replacing the inner HTML of the root element swaps the whole document at once.
                doc.setInnerHTML(doc.getDefaultRootElement(), mes);
                JViewport vp = (JViewport) mtHTMLPane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                // The scroll reset is deferred until after the new HTML has been laid out.
                // Otherwise layout could move the bar again. Errors while rendering are dropped
                // silently.
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        scroll.getVerticalScrollBar().setValue(0);
                    }
                }); 
             } catch (Exception e1) {}
        }
    }
    
    /**
     * The error text is inserted as HTML without escaping. The message is also stored in info, so
     * it is the text shown when setMainView runs.
     */
    public void showErrorMessage(String error) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append(HTMLFormat.styles);
        sb.append("<body>");
        sb.append("<table align=center WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=8 CELLPADDING=8><tr>");
        sb.append("<td style=\"color:white; background-color:black\">");
        sb.append(error);
        sb.append("</td>");
        sb.append("</tr>");
        sb.append("</table>");
        sb.append("</body></html>");
        info = sb.toString();
        showMessage(info);
    }
    
     /**
   * Closes the MT resource.
   */ 
    @Override
    public void closeResource(){
        // The tab is removed and the engine's slot is cleared. Stopping a running query has the same
        // effect as stopSearch.
        running = false;
        if(worker != null) worker.interrupt();
        // clearSlot runs before the tab is removed, while tview still holds it.
        clearSlot();
        tview.removeTab(resourceName);
    }
    
    private void setAutotext(String entry){
        Prompter auto = sourceview.getPrompter();
        if(auto != null) auto.getMTPhrases(entry);
    }
    
    private void translateSelection() {
        JTextComponent textComp = topui.getSourcePane();
        String s = textComp.getSelectedText();
        if(s == null) s = textComp.getText();
        // An empty source sends no request.
        if(s == null || s.length() <= 0) return;
        s = XMLHelper.parseTags(s);
        search(s, null);
    }
    ActionListener timerAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The timer only reopens new queries. It does not stop a find that is still running.
            canLook = true; 
        }
    };
     /**
   * Assists with the hyperlink handling events.
   *
   */ 
    class MTHyperactive implements HyperlinkListener {

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
          // Only the two transfer links apply a result. Any other activated link translates the
          // current source selection again.
          if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
            String s = e.getDescription();
            // The links read result and result2 when they are clicked, so they apply the latest
            // query's values.
            if(s.equals("transfer")) applyResult(result, false);
            else if(s.equals("transfer2")) applyResult(result2, false);
            else translateSelection();
          } 
        }
    }
}
