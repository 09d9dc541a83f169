/*
 * Provides a machine-translation resource that sends source segments to a remote translation web
 * service and shows the results as HTML in its own tab of the main view. The display-name and code
 * arrays are joined into two lookup maps, and these turn a chosen language pair into the codes
 * sent with each request. A request goes from search (or translate, unless paused) to find on a
 * background worker. find reads the cache or calls the API, parses the JSON reply, builds the HTML
 * and stores the first translation in result. UI updates are then posted to the event thread, and
 * result can be written into the target pane on demand or automatically. setMainView must run
 * before any method that touches the pane, popup or tab. toTMX reuses find for every translatable
 * unit to fill a new translation memory.
 */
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
import java.io.File;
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
import javax.swing.text.DefaultStyledDocument;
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
import org.json.JSONArray;
import org.json.JSONObject;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.tmx.TMX;
import translator.ui.HTMLFormat;
import translator.ui.UITools;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

public class Bing extends DefaultResource implements MT {

    /**
     * Main window; it is null until setMainView runs, and every method that reaches the panes goes
     * through it.
     */
    private MainView topui;
    private TabView tview;
    private SourceView sourceview;
    private JPopupMenu pop;
    private JCheckBoxMenuItem menuItemAA;

    /**
     * Client that holds the API key and performs the HTTP translation call; find returns early
     * with a prompt while its key is null.
     */
    private BingAPI api;

    /**
     * HTML last built for the language-pair table or an error; setMainView shows it once the pane
     * exists.
     */
    private String info = "";
    private JTextPane mtHTMLPane;

    /**
     * Not read in this class; showMessage uses a local HTMLDocument of the same name taken from
     * the pane.
     */
    protected DefaultStyledDocument doc;
    private String resourceName;
    /**
     * Most recent background search; stopSearch and closeResource interrupt it.
     */
    private MySwingWorker worker;

    /**
     * Display name to service code, for example "Chinese Simplified" to "zh-Hans".
     */
    private HashMap map;
    /**
     * Service code to display name, the inverse of map, used by setLanguageCodesPair.
     */
    private HashMap reverseMap;
    /**
     * Raw JSON replies keyed by the whitespace-collapsed request text; only non-empty replies are
     * stored and clearCache empties it.
     */
    private HashMap cache;

    /**
     * Display names, index-aligned with langCodes in the constructor; the same order is returned
     * by getLanguages.
     */
    String[] langs = {"Afrikaans", "Arabic", "Bosnian", "Bulgarian",
        "Cantonese (Traditional)", "Catalan", "Chinese Simplified", "Chinese Traditional",
        "Croatian", "Czech", "Danish", "Dutch", "English", "Estonian", "Finnish", "Filipino",
        "Fijian", "French", "German", "Greek", "Haitian Creole", "Hebrew", "Hindi", "Hmong Daw",
        "Hungarian", "Indonesian", "Italian", "Japanese", "Kiswahili", "Klingon", "Korean",
        "Latvian", "Lithuanian", "Malagasy", "Malay", "Maltese", "Norwegian", "Persian", "Polish",
        "Portuguese", "Querétaro Otomi", "Romanian", "Russian", "Samoan", "Serbian (Cyrillic)",
        "Serbian (Latin)", "Slovak", "Slovenian", "Spanish", "Swedish", "Tahitian", "Thai",
        "Tongan", "Turkish", "Ukrainian", "Urdu", "Vietnamese", "Welsh", "Yucatec Maya"};

    /**
     * First refined translation from the last find; this is what apply, the "transfer" link and
     * toTMX use.
     */
    String result;
    /**
     * Unrefined alternative, set only when refinement changed the text and both correctAA and
     * fragmentAdjustmentMT are on; used by the "transfer2" link.
     */
    String result2;
    String charset;

    /**
     * One-shot 4000 ms timer that sets canLook back to true if a manual request is still running
     * after four seconds.
     */
    private Timer timer;
    /**
     * Gate for search: find clears it while a request runs and sets it again at the end or when
     * the timer fires, so overlapping manual searches are dropped.
     */
    private boolean canLook = true;
    /**
     * When true, translate ignores calls; search itself does not check it, so the popup's
     * translate action and hyperlinks still work.
     */
    private boolean pause;
    private String name = "MS Translator";
    /**
     * Key compared with AppPreferences.autoTransferMT to decide whether this resource transfers
     * results to the target automatically.
     */
    private String shortName = "MS";

    /**
     * Service codes, not display names; both setters store codes here.
     */
    String sourceLanguage;
    String targetLanguage;

    public Bing() {

        // A new API client starts without a key; setAPIKey must supply one before find can call
        // the service.
        api = new BingAPI();

        // Each code sits at the same index as its display name in langs, so entry i of one array
        // describes entry i of the other.
        String[] langCodes = {"af", "ar", "bs", "bg", "yue", "ca", "zh-Hans", "zh-Hant", "hr",
            "cs", "da", "nl", "en", "et", "fi", "fil", "fj", "fr", "de", "el", "ht", "he", "hi",
            "mww", "hu", "id", "it", "ja", "sw", "tlh", "ko", "lv", "lt", "mg", "ms", "mt",
            "nb", "fa", "pl", "pt", "otq", "ro", "ru", "sm", "sr-Cyrl", "sr-Latn", "sk", "sl",
            "es", "sv", "ty", "th", "to", "tr", "uk", "ur", "vi", "cy", "yua"};

        map = new HashMap();
        reverseMap = new HashMap();
        cache = new HashMap();
        // Fills both directions of the lookup in one pass, so map and reverseMap always hold the
        // same pairs.
        for (int i = 0; i < langs.length; i++) {
            String lang = langs[i];
            String code = langCodes[i];
            map.put(lang, code);
            reverseMap.put(code, lang);
        }

        // Restores the saved pair by display name. At this point mtHTMLPane is still null, so
        // showMessage draws nothing and the table only appears when setMainView shows info.
        setLanguagePair(AppPreferences.mtSource2, AppPreferences.mtTarget2);
        resourceName = "MSTranslator MT";
        // The timer action only restores canLook; setRepeats(false) makes it fire once per start.
        timer = new Timer(4000, timerAction);
        timer.setRepeats(false);
        pause = AppPreferences.stopMT;
    }

    /**
     * Opens the options dialog centred over the options frame and blocks or returns according to
     * the dialog's own modality.
     */
    public void setOptions(Options frame) {
        BingOptions dlg = new BingOptions(frame, this, resourceName);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        // Centring: with a frame 1000 wide at x=200 and a dialog 400 wide, x = (1000 - 400) / 2 +
        // 200 = 500; y is computed the same way.
        dlg.setLocation(
                (frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    /**
     * The order matters: topui and the views must be set before setPopup and createMTTab use them,
     * and showMessage(info) then displays the pair table built in the constructor.
     */
    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        tview = topui.getTabView();
        sourceview = topui.getSourceView();
        setPopup();
        createMTTab();
        showMessage(info);
    }

    /**
     * A null key is ignored and the previous key stays in place.
     */
    @Override
    public void setAPIKey(String key) {
        if (key != null) {
            api.setKey(key);
        }
    }

    @Override
    public void clearCache() {
        cache.clear();
    }

    /**
     * Builds the context menu shown over the result pane; labels come from the user's locale
     * bundle, and the checkboxes write straight into AppPreferences fields.
     */
    private void setPopup() {
        pop = new JPopupMenu();
        JMenuItem item = new JMenuItem(new AbstractAction(ResourceBundle.getBundle(
                "translator/Bundle",
                AppPreferences.getUserLocale()).getString("TRANSLATE")) {
            @Override
            public void actionPerformed(ActionEvent a) {
                // The selection is preferred; with nothing selected the whole source pane is sent.
                // Tags are parsed out before the search.
                JTextPane pane = topui.getSourcePane();
                String query = pane.getSelectedText();
                if (query == null) {
                    query = pane.getText();
                }
                if (query.length() > 0) {
                    query = XMLHelper.parseTags(query);
                    search(query, null);
                }
            }
        });
        pop.add(item);
        // Toggles pause and saves it as AppPreferences.stopMT, so the state persists and the
        // constructor picks it up next time.
        JCheckBoxMenuItem item3 = new JCheckBoxMenuItem(ResourceBundle.getBundle(
                "translator/Bundle",
                AppPreferences.getUserLocale()).getString("STOP AUTOMATIC MT SERVICE"));
        item3.setSelected(pause);
        item3.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // On pause the pane is overwritten with an empty styled table, clearing any shown
                // translation.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    pause = true;
                    StringBuilder sb = new StringBuilder();
                    sb.append("<html>");
                    sb.append(HTMLFormat.styles);
                    sb.append("<body>");
                    sb.append(
                            "<table align=center WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td>");
                    sb.append("</tr></td></table></body></html>");
                    String info = sb.toString();
                    showMessage(info);
                } else {
                    pause = false;
                }
                AppPreferences.stopMT = pause;
            }
        });
        pop.add(item3);
        // correctAA also decides in find whether the unrefined alternative line is shown alongside
        // the refined one.
        JCheckBoxMenuItem item4 = new JCheckBoxMenuItem(ResourceBundle.getBundle(
                "translator/Bundle",
                AppPreferences.getUserLocale()).getString("TEAM AUTO-ASSEMBLING WITH MT"));
        item4.setSelected(AppPreferences.correctAA);
        item4.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.correctAA = true;
                } else {
                    AppPreferences.correctAA = false;
                }
            }
        });
        pop.add(item4);

        // Automatic transfer is a single global setting holding the short name of one resource;
        // selecting it here claims it for "MS", and deselecting clears it for every resource.
        menuItemAA = new JCheckBoxMenuItem(ResourceBundle.getBundle(
                "translator/Bundle",
                AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER TO TARGET SEGMENTS"));
        if (AppPreferences.autoTransferMT.equals(shortName)) {
            menuItemAA.setSelected(true);
        }
        menuItemAA.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.autoTransferMT = shortName;
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    AppPreferences.autoTransferMT = "";
                }
            }
        });
        pop.add(menuItemAA);

        pop.addSeparator();
        // Fills a new memory with machine translations of every translatable unit in the current
        // project.
        JMenuItem toTMXItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle(
                "translator/Bundle",
                AppPreferences.getUserLocale()).getString("CREATE TMX MEMORY")) {
            @Override
            public void actionPerformed(ActionEvent a) {
                toTMX();
            }
        });
        pop.add(toTMXItem);
    }

    private void showPopUp(Component comp, int x, int y) {
        pop.show(comp, x, y);
    }

    @Override
    public JTextComponent getMTPane() {
        return mtHTMLPane;
    }

    @Override
    public String[] getLanguages() {
        return langs;
    }

    /**
     * Takes display names such as "French"; if either name is missing from map nothing changes,
     * including the stored codes and the pane.
     */
    @Override
    public void setLanguagePair(String source, String target) {
        if (source != null && target != null) {

            Object o1 = map.get(source);
            Object o2 = map.get(target);

            if (o1 != null && o2 != null) {

                sourceLanguage = (String) o1;
                targetLanguage = (String) o2;

                StringBuilder sb = new StringBuilder();
                sb.append("<html>");
                sb.append(HTMLFormat.styles);
                sb.append("<body>");
                sb.append(
                        "<table align=center WIDTH=50% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=2><tr>");
                sb.append("<th style=\"color:#FFFFFF; background-color:#006896\">");
                sb.append(ResourceBundle.getBundle(
                        "translator/Bundle",
                        AppPreferences.getUserLocale()).getString("SOURCE LANGUAGE"));
                sb.append("</th>");
                sb.append("<th style=\"color:#FFFFFF; background-color:#006896\">");
                sb.append(ResourceBundle.getBundle(
                        "translator/Bundle",
                        AppPreferences.getUserLocale()).getString("TARGET LANGUAGE"));
                sb.append("</th>");
                sb.append("</tr>");
                sb.append("<tr>");
                sb.append(HTMLFormat.defaultRowLeftAlign2);
                sb.append(source);
                sb.append("</td>");
                sb.append(HTMLFormat.defaultRowLeftAlign2);
                sb.append(target);
                sb.append("</td>");
                sb.append("</tr></table></body></html>");
                // Kept in info so setMainView can show the table if the pane did not exist yet.
                info = sb.toString();

                showMessage(info);

            }
        }
    }

    /**
     * Sets the language pair from language codes; region suffixes are dropped
     * except where the table needs a script code (Chinese and Serbian).
     *
     * @param sourceLang
     * @param targetLang
     */
    @Override
    public void setLanguageCodesPair(String sourceLang, String targetLang) {
        if (sourceLang != null && targetLang != null) {
            int sdash = sourceLang.indexOf("-");
            int tdash = targetLang.indexOf("-");
            // Codes with a region such as "pt-BR" are cut to "pt". Chinese and Serbian are mapped
            // to their script codes because the table distinguishes "zh-Hans" from "zh-Hant" and
            // "sr-Cyrl" from "sr-Latn". A code that is still not in the table is ignored.
            if (sdash != -1) {
                sourceLang = toTableCode(sourceLang);
            }
            if (tdash != -1) {
                targetLang = toTableCode(targetLang);
            }
            // Only a pair whose codes both exist in the table is accepted; for example "sr-RS"
            // becomes "sr", which has no entry, so the call is ignored.
            Object o1 = reverseMap.get(sourceLang);
            Object o2 = reverseMap.get(targetLang);
            if (o1 != null && o2 != null) {
                String source = (String) o1;
                String target = (String) o2;
                sourceLanguage = sourceLang;
                targetLanguage = targetLang;
                StringBuilder sb = new StringBuilder();
                sb.append("<html>");
                sb.append(HTMLFormat.styles);
                sb.append("<body>");
                sb.append(
                        "<table align=center WIDTH=50% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=2><tr>");
                sb.append("<th style=\"color:#FFFFFF; background-color:#006896\">");
                sb.append(ResourceBundle.getBundle(
                        "translator/Bundle",
                        AppPreferences.getUserLocale()).getString("SOURCE LANGUAGE"));
                sb.append("</th>");
                sb.append("<th style=\"color:#FFFFFF; background-color:#006896\">");
                sb.append(ResourceBundle.getBundle(
                        "translator/Bundle",
                        AppPreferences.getUserLocale()).getString("TARGET LANGUAGE"));
                sb.append("</th>");
                sb.append("</tr>");
                sb.append("<tr>");
                sb.append(HTMLFormat.defaultRowLeftAlign2);
                sb.append(source);
                sb.append("</td>");
                sb.append(HTMLFormat.defaultRowLeftAlign2);
                sb.append(target);
                sb.append("</td>");
                sb.append("</tr></table></body></html>");
                info = sb.toString();
                // Unlike setLanguagePair, this stores the display names back to the preferences so
                // the constructor restores the pair next time.
                AppPreferences.mtSource2 = source;
                AppPreferences.mtTarget2 = target;
                showMessage(info);
            }
        }
    }

    /**
     * Precondition: code contains "-", since the last line cuts at its index; the caller only
     * calls it after finding a dash.
     */
    private static String toTableCode(String code) {
        // Chinese examples: "zh-Hant-TW" gives "zh-Hant", "zh-HK" gives "zh-Hant", and "zh-CN" or
        // any other region falls through to "zh-Hans".
        if (code.startsWith("zh-")) {
            String rest = code.substring(3);
            if (rest.startsWith("Hans") || rest.startsWith("Hant")) {
                return "zh-" + rest.substring(0, 4);
            }
            if (rest.equals("TW") || rest.equals("HK") || rest.equals("MO")) {
                return "zh-Hant";
            }
            return "zh-Hans";
        }
        // "sr-Latn-RS" keeps its first seven characters, giving "sr-Latn".
        if (code.startsWith("sr-Cyrl") || code.startsWith("sr-Latn")) {
            return code.substring(0, 7);
        }
        // Any other code keeps only the part before the first dash, so "pt-BR" becomes "pt".
        return code.substring(0, code.indexOf("-"));
    }

    /**
     * Marks the unit currently being checked as having a machine-translation match and clears the
     * target's edited flag; it does nothing without an XLIFF or a current unit.
     */
    private void setMatchStatus() {
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff != null) {
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) {
                topui.getTargetView().setEdited(false);
                tu.removeMatch(false);
                // storeMatch is true only when the isCafeTranXLIFF flag is set on the loaded
                // XLIFF.
                boolean storeMatch = false;
                if (xliff.isCafeTranXLIFF) {
                    storeMatch = true;
                }
                tu.setMatch(-1, 4, storeMatch);
            }
        }
    }

    /**
     * Apply Bing result to the target segment
     */
    @Override
    public void apply(boolean auto) {
        // Uses the first refined translation from the last find; nothing happens while result is
        // null.
        applyResult(result, auto);
    }

    /**
     * Writes r into the target pane. In auto mode a non-empty target is left untouched, so
     * automatic transfer never overwrites existing text; a manual call replaces it.
     */
    private void applyResult(String r, boolean auto) {
        if (r != null) {
            Document tdoc = topui.getTargetPane().getDocument();
            try {
                int len = tdoc.getLength();
                if (len > 0) {
                    if (auto) {
                        return;
                    }
                    tdoc.remove(0, len);
                }
                TranslateEvent transEvent = topui.getMemoryView().getTranslateEvent();
                // Tags from the source are carried into the translation only when autotags is on
                // and the memory view has a translate event; otherwise only hidden
                // non-translatables are restored.
                if (AppPreferences.autotags && transEvent != null) {
                    String source = topui.getSourcePane().getText();
                    String s = topui.getMatchBoard().transferSegmentTags(source, r, transEvent);
                    s = topui.getMatchBoard().matchHiddenNontranslatables(s);
                    tdoc.insertString(0, s, null);
                } else {
                    r = topui.getMatchBoard().matchHiddenNontranslatables(r);
                    tdoc.insertString(0, r, null);
                }
                // After an automatic insert everything is selected, so typing replaces it; after a
                // manual one the caret goes to the start.
                if (auto) {
                    topui.getTargetPane().selectAll();
                } else {
                    topui.getTargetPane().setCaretPosition(0);
                }
                setMatchStatus();
            } catch (BadLocationException ex) {
                Logger.getLogger(MyMemory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Automatic entry point; it respects the pause flag, unlike search.
     */
    @Override
    public void translate(String source) {
        if (!pause) {
            search(source, null);
        }
    }

    @Override
    public void search(String okey, String rep) {

        // A request that arrives while canLook is false is dropped, not queued.
        if (!canLook) {
            return;
        }

        // Collapsing whitespace makes "a \n  b" and "a b" the same request, and so the same cache
        // key.
        okey = okey.replaceAll("\\s+", " ");

        final String key = okey;

        // find runs in construct, off the event thread; find posts its UI work back with
        // invokeLater.
        worker = new MySwingWorker() {
            @Override
            public Object construct() {
                find(key, false);
                return null;
            }

            @Override
            public void finished() {
            }
        };

        worker.start();
    }

    /**
     * Does the lookup synchronously on the calling thread. auto is false for interactive searches
     * and true for toTMX, where the timer, match board, prompter and automatic transfer are all
     * skipped.
     */
    private void find(String request, boolean auto) {

        String key = api.getKey();

        // Without a key a prompt is shown and result keeps its previous value.
        if (key == null) {
                StringBuilder html = new StringBuilder();
                html.append("<html>");
                html.append(HTMLFormat.styles);
                html.append("<body>");
                html.append(
                        "<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
                html.append("Please set the Microsoft Translator API key!");
                html.append("</p></td></tr></table></body></html>");
                String r = html.toString();
                showMessage(r);
            return;
        }

        // Restarting makes the four-second window count from this request.
        if (timer.isRunning()) {
            timer.stop();
        }

        if (!auto) {
            timer.start();            
        }

        // Cleared first, so a failed or empty reply leaves empty strings; toTMX checks this and
        // skips the unit.
        result = "";
        result2 = "";
        canLook = false;

        try {

            String json;
            // A cache hit skips the network call; failed or empty replies are not cached, so they
            // are retried next time.
            String cs = (String) cache.get(request);
            if (cs == null) {
                json = api.translate(request, sourceLanguage, targetLanguage);
                if (json != null && json.length() > 0) {
                    cache.put(request, json);
                }
            } else {
                json = cs;
            }

            if (json != null && json.length() > 0) {
                StringBuilder html = new StringBuilder();
                html.append("<html>");
                html.append(HTMLFormat.glossaryStyles);
                html.append("<body>");
                html.append(
                        "<table width=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=10>");

                // The reply is expected to be an array of objects, each with a "translations"
                // array of objects holding "text"; any other shape throws and reaches the catch
                // below.
                JSONArray jarrayObjects = new JSONArray(json);

                for (int m = 0; m < jarrayObjects.length(); m++) {

                    JSONObject myjson = jarrayObjects.getJSONObject(m);
                    JSONArray jarray1 = myjson.getJSONArray("translations");

                    for (int i = 0; i < jarray1.length(); i++) {

                        JSONObject jo = jarray1.getJSONObject(i);

                        // getString throws when "text" is absent, which ends parsing for the whole
                        // reply.
                        String tr = jo.getString("text");

                        // Escapes and entities are decoded before refinement, so refineMT and the
                        // HTML see plain characters.
                        tr = XMLHelper.hexToUnicode(tr);
                        tr = XMLHelper.resolveEntitiesXML(tr);

                        String trRef = MTRefinement.refineMT(tr);

                        // The unrefined text gets its own row only when it differs from the
                        // refined one; for the first translation it becomes the "transfer2" link
                        // and is kept in result2.
                        if (AppPreferences.correctAA
                                && AppPreferences.fragmentAdjustmentMT
                                && !trRef.equals(tr)) {
                            html.append("<tr><td colspan=\"2\"><p>");
                            if (i == 0) {
                                html.append("<a class=\"altHref\" href=\"transfer2\">");
                                result2 = tr;
                            }
                            html.append(tr);
                            html.append("</p></td></tr>");
                        }

                        html.append("<tr><td colspan=\"2\"><p>");
                        // Only the first translation of each object is linked and stored, so with
                        // several objects result ends up holding the first translation of the last
                        // object.
                        if (i == 0) {
                            html.append("<a class=\"altHref\" href=\"transfer\">");
                        }
                        html.append(trRef);
                        html.append("</p></td></tr>");

                        if (i == 0) {
                            result = trRef;
                        }
                    }
                }

                html.append("</table>");
                html.append("</body></html>");
                final String r = html.toString();

                // The HTML shows the masked text. Only the values kept for transfer are unmasked.
                result = Placeables.unmaskTarget(result);
                // result2 is unmasked only when an alternative was found; otherwise it stays
                // empty.
                if (result2 != null && result2.length() > 0) {
                    result2 = Placeables.unmaskTarget(result2);
                }
                // A final copy is taken so the posted task uses this call's value even if a later
                // find reassigns result.
                final String res = result;
                // UI work is posted to the event thread because find runs on a worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(r);
                        MatchBoard mb = topui.getMatchBoard();
                        // Both branches pass the same arguments to the match board.
                        if (mb != null && !auto) {
                            if (AppPreferences.matchBoardShortMatchInfo) {
                                mb.setMTMatch(res, "Bing", "MT");
                            } else {
                                mb.setMTMatch(res, "Bing", "MT");
                            }
                        }
                        if (!auto) {
                            setAutotext(res);
                        }
                        // Automatic transfer runs only when this resource owns the setting, and
                        // applyResult with auto=true still leaves a non-empty target alone.
                        if (!auto && AppPreferences.autoTransferMT.equals(shortName)) {
                            applyResult(res, true);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // Any failure, network or JSON, is logged and shown in the pane with the exception
            // text.
            Logger.getLogger(Bing.class.getName()).log(Level.SEVERE, null, ex);
            StringBuilder sb = new StringBuilder();
            sb.append("MS Translator web service is not available!");
            sb.append("<br><br>");
            sb.append(ex.toString());
            showErrorMessage(sb.toString());
        }

        // Reached after success or failure, so a request never leaves searches blocked beyond this
        // point.
        canLook = true;

        if (timer.isRunning()) {
            timer.stop();
        }

    }
    
    /**
     * Returns early when there is no project, no XLIFF or no TMX in the new memory; otherwise it
     * translates on a SwingWorker and saves in done.
     */
    private void toTMX() {
        Project project = topui.getProjectView().getProject();
        if (project == null) {
            return;
        }
        final XLIFF xliff = project.getXLIFF();
        if (xliff == null) {
            return;
        }

        // The new memory is registered with the memory view before filling, so its units appear as
        // they are added.
        MemoryView mv = topui.getMemoryView();
        final Memory tmxTM = mv.createSegmentsMemory(true);
        mv.newMemory(tmxTM);

        final TMX tmx = tmxTM.getTMX();
        if (tmx == null) {
            return;
        }

        // The progress bar is taken once when the worker is built and updated from doInBackground.
        SwingWorker worker = new SwingWorker() {
            JProgressBar bar = topui.getPretranslateProgressBar();

            @Override
            public String doInBackground() {
                int count = 0;
                // The memory's duplicates mode is passed to every update, so repeated segments
                // follow the memory's own rule.
                int dup = tmxTM.getDuplicatesMode();
                List units = xliff.getView().getViewUnits();
                bar.setStringPainted(true);
                bar.setMinimum(0);
                bar.setMaximum(units.size());
                TMX tmx = tmxTM.getTMX();

                // Units are processed one at a time; each find call blocks until that segment's
                // reply arrives or fails.
                for (Iterator it = units.iterator(); it.hasNext();) {
                    XLIFFUnit tu = (XLIFFUnit) it.next();
                    // Units marked as not to translate are skipped and not counted on the progress
                    // bar.
                    if (!tu.translate) {
                        continue;
                    }
                    String segment = tu.getSourceText();
                    // Called directly, not through search, so the canLook gate does not block it;
                    // result is then read from the shared field.
                    find(segment, true);
                    if (result != null && result.length() > 0) {
                        // Only non-empty results are stored, so failed segments leave no entry.
                        tmx.update(segment, result, null, null, null, dup);
                        tmxTM.setNewTU();
                    }
                    count++;
                    bar.setValue(count);
                }
                return null;
            }

            // Runs on the event thread after the loop: it ends the TU batch, removes the progress
            // bar, checks the trial limit, and saves unless the memory is read-only.
            @Override
            protected void done() {
                tmxTM.previousTUS();
                topui.removePretranslateProgressBar(bar);
                tmxTM.checkTrialVersionLimit();
                if (!tmxTM.isReadOnly()) {
                    tmxTM.saveMemory(false);
                }
            }
        };
        worker.execute();
    }

    @Override
    public void stopSearch() {
        // Interrupts only the last interactive search; a running toTMX loop is not affected.
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * Builds the read-only HTML result pane with the user's colours and font, wires focus, mouse
     * and hyperlink handling, and adds it as a tab named resourceName.
     */
    private void createMTTab() {
        mtHTMLPane = new JTextPane();
        mtHTMLPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        mtHTMLPane.putClientProperty("type", "memory");
        mtHTMLPane.addHyperlinkListener(new MTHyperactive());
        mtHTMLPane.setContentType("text/html");

        // getGraphics returns null while the pane is not displayable, in which case no hint is
        // added.
        Graphics g = mtHTMLPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }

        mtHTMLPane.setEditable(false);
        Color background = null;

        // Custom colours apply only when a background colour or background image is set; with a
        // grid or target image the selection colour is made semi-transparent (alpha 127).
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);
            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
                selection = topui.toAlphaColor(selection, 127);
            }
            mtHTMLPane.setCaretColor(foreground);
            mtHTMLPane.setBackground(background);
            mtHTMLPane.setForeground(foreground);
            mtHTMLPane.setSelectionColor(selection);
            mtHTMLPane.setSelectedTextColor(foreground);
        }

        Font font = new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize);
        mtHTMLPane.setFont(font);
        // Records this pane as the focused text component so main-window actions act on it.
        mtHTMLPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });
        // Popup triggers are checked on both press and release because platforms raise them on
        // different events.
        mtHTMLPane.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                boolean ctrl = UITools.isShortcutDown(evt);

                // Only a plain left click hands the selection to the target; a double click skips
                // word snapping but still passes its selection.
                if (!ctrl && evt.getButton() == MouseEvent.BUTTON1) {
                    int cc = evt.getClickCount();
                    if (cc < 2) {
                        String sel = mtHTMLPane.getSelectedText();
                        if (sel != null) {
                            // Smart selection widens a partial selection to whole words; it is
                            // skipped for target languages without word separators.
                            if (AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage) {
                                try {
                                    int spos = Utilities.getWordStart(mtHTMLPane, mtHTMLPane.getSelectionStart());
                                    int epos = Utilities.getWordEnd(mtHTMLPane, mtHTMLPane.getSelectionEnd() - 1);
                                    mtHTMLPane.setSelectionStart(spos);
                                    mtHTMLPane.setSelectionEnd(epos);
                                } catch (BadLocationException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }

                    // The selection is unmasked before it goes to the target view, so placeables
                    // reach the target as real text.
                    String sel = mtHTMLPane.getSelectedText();
                    if (sel != null) {
                        sel = Placeables.unmaskTarget(sel);
                        TargetView pview = topui.getTargetView();
                        pview.grabSelection(sel);
                    }
                }
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
        });

        JScrollPane jScrollPane = new JScrollPane();

        if (background != null) {
            jScrollPane.setBackground(background);
        }

        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        // With a background grid the viewport and pane are transparent so the grid shows through.
        if (AppPreferences.backGrid) {
            jScrollPane.getViewport().setOpaque(false);
            mtHTMLPane.setOpaque(false);
            mtHTMLPane.setBackground(new Color(0, 0, 0, 0));
        }

        // The pane must be in the viewport before the watermark code below, which finds the scroll
        // pane through getParent.
        jScrollPane.getViewport().add(mtHTMLPane, null);

        // An alpha of -1 with an existing image file replaces the scroll pane's viewport with a
        // watermark viewport that paints that image.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            File file = new File(AppPreferences.pBackgroundIm);
            if (file.exists()) {
                JViewport vp = (JViewport) mtHTMLPane.getParent();
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();
                    viewport.setView(mtHTMLPane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    topui.setBackgroudImage(url, viewport);
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        tview.addTab(this, resourceName, jScrollPane);
    }

    /**
     * Replaces the whole pane content with mes and scrolls back to the top; before createMTTab the
     * pane is null and the call does nothing.
     */
    public void showMessage(String mes) {
        if (mtHTMLPane != null) {
            // The caret moves to 0 first, so it stays inside the document while the content is
            // swapped.
            mtHTMLPane.setCaretPosition(0);
            HTMLDocument doc = (HTMLDocument) mtHTMLPane.getDocument();
            try {
                // Requires the pane to sit in a JViewport inside a JScrollPane, as createMTTab
                // sets up; any exception here is ignored and the scroll reset is skipped.
                doc.setInnerHTML(doc.getDefaultRootElement(), mes);
                JViewport vp = (JViewport) mtHTMLPane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                // Deferred so the reset to the top runs after the new content has been laid out.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        scroll.getVerticalScrollBar().setValue(0);
                    }
                });
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Wraps the error text in a white-on-black cell; the text is inserted as HTML, so tags inside
     * it take effect.
     */
    public void showErrorMessage(String error) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append(HTMLFormat.styles);
        sb.append("<body>");
        sb.append(
                "<table align=center WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=8 CELLPADDING=8><tr>");
        sb.append("<td style=\"color:white; background-color:black\">");
        sb.append(error);
        sb.append("</td>");
        sb.append("</tr>");
        sb.append("</table>");
        sb.append("</body></html>");
        // Stored in info as well, replacing the language-pair table as the last message.
        info = sb.toString();
        showMessage(info);
    }

    /**
     * Stops the current search, clears this resource from the resource view and removes its tab.
     */
    @Override
    public void closeResource() {
        if (worker != null) {
            worker.interrupt();
        }
        topui.getResourceView().setMT2("");
        tview.removeTab(resourceName);
    }

    /**
     * Feeds the translation to the source view's prompter as phrase suggestions when a prompter
     * exists.
     */
    private void setAutotext(String entry) {
        Prompter auto = sourceview.getPrompter();
        if (auto != null) {
            auto.getMTPhrases(entry);
        }
    }

    /**
     * Same flow as the popup's translate action: the selection or the whole source is tag-parsed
     * and searched.
     */
    private void translateSelection() {
        JTextComponent textComp = topui.getSourcePane();
        String s = textComp.getSelectedText();
        if (s == null) {
            s = textComp.getText();
        }
        if (s != null && s.length() > 0) {
            s = XMLHelper.parseTags(s);
            search(s, null);
        }
    }

    /**
     * Fires once, four seconds after a manual find starts, so a slow reply cannot block new
     * searches longer than that.
     */
    ActionListener timerAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            canLook = true;
        }
    };

    /**
     * Handles links in the result HTML built by find: "transfer" applies result and "transfer2"
     * applies result2, both replacing the target.
     */
    class MTHyperactive implements HyperlinkListener {

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only activation (a click) is handled; hover events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String s = e.getDescription();
                // Any other link description starts a new translation of the source selection.
                if (s.equals("transfer")) {
                    applyResult(result, false);
                } else if (s.equals("transfer2")) {
                    applyResult(result2, false);
                } else {
                    translateSelection();
                }
            }
        }
    }

}
