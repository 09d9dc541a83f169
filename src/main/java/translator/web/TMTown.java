/*
 * Joins a resource tab to a remote terminology site over HTTP, with JSON answers. setMainView
 * builds the tab: an HTML pane for messages and matches, above a tabbed pair of lists holding the
 * remote documents and the local files that can be uploaded. Showing either list refreshes it. The
 * access token in AppPreferences.tmTownToken comes from showLoginFrame followed by
 * exchangeAuthorizationForToken. connectToService, translate and addSegmentToWebService then send
 * it through request on MySwingWorker threads. The shared TMTownDocumentsView list decides what is
 * searched (Search marks) and where segments go (Add mark). showMessage keeps its HTML in info, so
 * a message made before the pane exists still appears once createView runs.
 */
package translator.web;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;

import org.json.JSONArray;
import org.json.JSONObject;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.GlossaryResource;
import translator.MainView;
import translator.MySwingWorker;
import translator.TabView;
import translator.html.CTHTMLEditorKit;
import translator.tmx.Memory;
import translator.ui.HTMLFormat;

/**
 * Resource tab for the TM-Town terminology site: searches the user's TM-Town documents for the
 * current segment (when its switch is on) and lists the documents, uploads the session's local
 * memories and glossaries, adds confirmed segments to the memory marked "Add",
 * and links the account through OAuth 2 (authorization code, out-of-band redirect).
 *
 * Requests (access token as the access_token parameter):
 * GET  /api/v1/files                      the documents: {"files":[{"id", "name", "file_type",
 *                                         "fields_of_expertise", "size", "tu_count", "word_count"}]}
 * POST /api/v1/files                      upload (multipart, FileUploadUtility)
 * GET  /api/v1/search?q=&source_language=&target_language=&files=id,id
 *                                         {"results":[{"source", "target", "file", "match"}]}
 * POST /api/v1/files/{id}/segments        {"source", "target"}
 * POST /oauth/token                       authorization code for {"access_token", ...}
 */
public class TMTown extends DefaultResource {

    private static final String SITE = "https://www.tm-town.com";
    /** The OAuth client id the site issued for this program. */
    private static final String CLIENT_ID = "translator-desktop";
    /**
     * The token request sends this redirect URI again. authorizationRequest carries the same value
     * in percent-encoded form, and OAuth 2 needs the two to match.
     */
    private static final String REDIRECT = "urn:ietf:wg:oauth:2.0:oob";

    /** True while the authorization page is open, so Browser watches for the redirect. */
    public static boolean TMTownLinking = false;
    /** Where the site lands after a login; Browser then asks for the authorization again. */
    public static String accountURL = SITE + "/dashboard";
    /**
     * Opened by showLoginFrame. response_type=code asks for an authorization code, which
     * exchangeAuthorizationForToken later reads from the redirect location.
     */
    public static String authorizationRequest = SITE + "/oauth/authorize?client_id=" + CLIENT_ID
            + "&redirect_uri=urn%3Aietf%3Awg%3Aoauth%3A2.0%3Aoob&response_type=code";
    /** The out-of-band page that carries the authorization code in its "code" parameter. */
    public static String redirectURL = SITE + "/oauth/authorize/native";

    /**
     * Lists the documents and, with "/{id}/segments" appended, is also where
     * addSegmentToWebService posts.
     */
    public String documentsURL = SITE + "/api/v1/files";
    private String searchURL = SITE + "/api/v1/search";
    private String tokenURL = SITE + "/oauth/token";

    private String resourceName = "TM-Town";
    private MainView topui;
    private TabView tview;
    private JTextPane resourcePane;
    private JSplitPane splitPane;
    private TMTownDocumentsView documentsView;
    private CafeTranDocumentsView uploadView;
    private MySwingWorker worker;
    /**
     * Cleared by translate before a search worker starts and set again in that worker's finally
     * block. While it is false, new segments are dropped, so only one search runs at a time.
     */
    private boolean canLook = true;
    /**
     * Primary language subtags in lower case, set by setLanguageCodesPair. Both stay empty if no
     * language pair was ever given.
     */
    private String sourceLanguage = "";
    private String targetLanguage = "";
    /**
     * The last HTML given to showMessage. It is kept even while there is no pane, so createView
     * can show it once the pane exists.
     */
    String info = "";

    /**
     * The documents view is built here rather than in createView, so getTMTownDocumentsView works
     * before setMainView. Building it also replaces TMTownDocumentsView's static documents list
     * with a new empty one.
     */
    public TMTown() {
        documentsView = new TMTownDocumentsView();
        // Null preferences are ignored, so the languages then stay empty.
        setLanguageCodesPair(AppPreferences.fileSLang, AppPreferences.fileTLang);
    }

    /**
     * Must run before the tab is used: createView needs tview, which comes from topui.
     */
    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        tview = topui.getTabView();
        createView();
    }

    private void createView() {
        resourcePane = new JTextPane();
        // The kit is registered before setContentType, so switching to text/html picks
        // CTHTMLEditorKit instead of the default HTML kit.
        resourcePane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        resourcePane.setContentType("text/html");
        resourcePane.setEditable(false);
        resourcePane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));
        JScrollPane scroll = new JScrollPane(resourcePane);
        scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        // The documents on the site and, to upload, the session's local memories and glossaries;
        // each list is refreshed when it is shown, here or on the dashboard.
        uploadView = new CafeTranDocumentsView(this);
        JTabbedPane lists = new JTabbedPane();
        lists.addTab("Documents", documentsView);
        lists.addTab("Upload", uploadView);
        HierarchyListener refresh = new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // Reacts only when a list becomes visible; hiding it and other hierarchy changes
                // are ignored. The upload list re-offers the local files, and the documents list
                // reloads from the site or shows the login prompt.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0 || !e.getComponent().isShowing()) return;
                if (e.getComponent() == uploadView) offerResources();
                else connectToService();
            }
        };
        documentsView.addHierarchyListener(refresh);
        uploadView.addHierarchyListener(refresh);
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scroll, lists);
        // The message pane gets 70% of any extra height, the lists 30%.
        splitPane.setResizeWeight(0.7);
        splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        // The box only stores the preference; translate in this class does not read it.
        final JCheckBox autoSearch = new JCheckBox("Search TM-Town on entering a segment", AppPreferences.tmTownAutoSearch);
        autoSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AppPreferences.tmTownAutoSearch = autoSearch.isSelected();
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(autoSearch, BorderLayout.NORTH);
        panel.add(splitPane, BorderLayout.CENTER);
        tview.addTab(this, resourceName, panel);
        // Replays a message stored before the pane existed, such as a connection result or error.
        showMessage(info);
    }

    /**
     * Offers the session's local memories and glossaries that are files for upload, each once.
     */
    void offerResources() {
        // Every local memory is offered. Glossaries are filtered to GlossaryResource because their
        // list can hold other resource types.
        for (Object o : topui.getMemoryView().getLocalMemories()) {
            offer(((Memory) o).getName(), "Translation Memory", ((Memory) o).getPath());
        }
        for (Object o : topui.getResourceView().getGlossaries()) {
            if (o instanceof GlossaryResource) offer(((GlossaryResource) o).getName(), "Glossary", ((GlossaryResource) o).getResourcePath());
        }
    }

    private void offer(String name, String type, String path) {
        // Skips entries with no path or whose path is not an existing regular file, such as a
        // missing file or a folder. It also skips paths already in the upload list, so showing the
        // tab again does not duplicate entries.
        if (path == null || !new File(path).isFile()) return;
        for (Object o : CafeTranDocumentsView.getDocuments()) {
            if (path.equals(((CafeTranDocument) o).getPath())) return;
        }
        CafeTranDocument doc = new CafeTranDocument();
        doc.setName(name);
        doc.setType(type);
        doc.setPath(path);
        uploadView.addDocument(doc);
    }

    /**
     * Loads the document list when the account is linked; otherwise asks the user to log in.
     */
    public void connectToService() {
        // Without a token nothing is sent; only the login prompt is shown.
        if (AppPreferences.tmTownToken == null || AppPreferences.tmTownToken.length() == 0) {
            showMessage(message("Please log in to TM-Town to link your account."));
            return;
        }
        MySwingWorker w = new MySwingWorker() {
            @Override
            public Object construct() {
                // Runs off the event thread. loadDocuments fills the view through invokeAndWait,
                // so the count read below already reflects the new list.
                try {
                    loadDocuments();
                    showMessage(message("Connected to TM-Town: " + TMTownDocumentsView.getDocuments().size() + " documents."));
                } catch (Exception ex) {
                    Logger.getLogger(TMTown.class.getName()).log(Level.SEVERE, null, ex);
                    showMessage(message("TM-Town is not available!<br><br>" + ex.getMessage()));
                }
                return null;
            }

            @Override
            public void finished() {
            }
        };
        w.start();
    }

    /**
     * Opens the site's authorization page; Browser sees the redirect and calls
     * exchangeAuthorizationForToken.
     */
    public void showLoginFrame() {
        // Set before the page opens so the redirect is watched for. This class only ever sets it.
        TMTownLinking = true;
        topui.getResourceLoader().prepareWebResource(authorizationRequest, "TM-Town - Authorization", false, true, -1);
    }

    /**
     * Trades the code in the redirect location for an access token, keeps it in
     * AppPreferences.tmTownToken and loads the documents.
     */
    public void exchangeAuthorizationForToken(String location) {
        // Null when the location has no query string or no "code" parameter; no request is made
        // then.
        String code = parameter(location, "code");
        if (code == null) {
            showMessage(message("TM-Town did not authorize the access."));
            return;
        }
        try {
            // The form body URL-encodes the code and the redirect URI; the client id goes in as it
            // is.
            String body = "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8")
                    + "&client_id=" + CLIENT_ID + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8");
            // This token request runs on the calling thread. Only the document load that follows
            // goes to a worker.
            JSONObject answer = new JSONObject(request("POST", tokenURL, "application/x-www-form-urlencoded", body));
            // getString throws when access_token is missing. The catch below then reports the
            // failure, and the old token is left unchanged.
            AppPreferences.tmTownToken = answer.getString("access_token");
            connectToService();
        } catch (Exception ex) {
            Logger.getLogger(TMTown.class.getName()).log(Level.SEVERE, null, ex);
            showMessage(message("TM-Town authorization failed!<br><br>" + ex.getMessage()));
        }
    }

    private static String parameter(String location, String name) {
        // Takes the first parameter with exactly this name, since "codex=…" does not start with
        // "code=". For "…/native?state=1&code=a%2Fb", with name "code", the result is "a/b". A
        // value that fails to decode gives null.
        int q = location.indexOf('?');
        if (q == -1) return null;
        for (String kv : location.substring(q + 1).split("&")) {
            if (kv.startsWith(name + "=")) {
                try {
                    return java.net.URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
                } catch (Exception ex) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Reads the user's documents into the documents view; every new document is searched until its
     * Search box is cleared.
     */
    void loadDocuments() throws Exception {
        // The token travels URL-encoded in the query string. A missing "files" array, "name" or
        // "file_type" throws and aborts the whole load, leaving the old list in place.
        String json = request("GET", documentsURL + "?access_token=" + URLEncoder.encode(AppPreferences.tmTownToken, "UTF-8"), null, null);
        JSONArray files = new JSONObject(json).getJSONArray("files");
        final List<TMTownDocument> docs = new ArrayList<TMTownDocument>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            TMTownDocument doc = new TMTownDocument();
            // The id is read through toString, so it works whether the JSON holds a number or a
            // string.
            doc.setToken(f.get("id").toString());
            doc.setName(f.getString("name"));
            doc.setFileType(f.getString("file_type"));
            doc.setFieldsOfExpertise(f.optString("fields_of_expertise", ""));
            doc.setSize(f.optString("size", ""));
            doc.setTUCount(f.optString("tu_count", ""));
            doc.setWords(f.optString("word_count", ""));
            // New documents start with Search on, so a fresh listing searches everything.
            doc.setSearch(true);
            // a document listed before keeps its Search and Add marks
            for (Object o : TMTownDocumentsView.getDocuments()) {
                // Documents are matched by id against the list as it stands before this reload
                // replaces it. Without this, every refresh would reset the user's Search and Add
                // choices. Add is copied only when set.
                TMTownDocument before = (TMTownDocument) o;
                if (before.getToken().equals(doc.getToken())) {
                    doc.setSearch(before.getSearch());
                    if (before.getAdd()) doc.setAdd(true);
                }
            }
            docs.add(doc);
        }
        // The list is changed on the event thread because the table binding observes it.
        // invokeAndWait is used only off that thread, since calling it on the event thread throws
        // an Error.
        Runnable fill = new Runnable() {
            public void run() {
                documentsView.clearDocuments();
                for (TMTownDocument doc : docs) documentsView.addDocument(doc);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) fill.run();
        else SwingUtilities.invokeAndWait(fill);
    }

    public void setLanguageCodesPair(String sourceLang, String targetLang) {
        if (sourceLang == null || targetLang == null) return;
        sourceLanguage = primary(sourceLang);
        targetLanguage = primary(targetLang);
    }

    /**
     * Keeps the part before the first dash, in lower case: "pt-BR" becomes "pt", "EN" becomes
     * "en", "zh-Hant-TW" becomes "zh".
     */
    private static String primary(String code) {
        int dash = code.indexOf('-');
        return (dash == -1 ? code : code.substring(0, dash)).toLowerCase();
    }

    /**
     * Searches the marked documents for the segment and shows the matches.
     */
    public void translate(String text) {
        if (!canLook || AppPreferences.tmTownToken.length() == 0) return;
        // Whitespace runs become single spaces, so " The\n  cat " becomes "The cat". An
        // all-whitespace segment returns before any worker is made.
        final String query = text.replaceAll("\\s+", " ").trim();
        if (query.length() == 0) return;
        // Cleared on the calling thread before the worker starts, so a second call arriving at
        // once is already refused.
        canLook = false;
        // Kept in a field so stopSearch can interrupt it.
        worker = new MySwingWorker() {
            @Override
            public Object construct() {
                try {
                    showMessage(resultsHTML(search(query)));
                } catch (Exception ex) {
                    Logger.getLogger(TMTown.class.getName()).log(Level.SEVERE, null, ex);
                    showMessage(message("TM-Town is not available!<br><br>" + ex.getMessage()));
                } finally {
                    canLook = true;
                }
                return null;
            }

            @Override
            public void finished() {
            }
        };
        worker.start();
    }

    /**
     * Asks the site for the matches of the query in the documents marked Search.
     *
     * @return rows of source, target, document name and match value
     */
    List<String[]> search(String query) throws Exception {
        // Documents marked Search are joined by commas: ids 12 and 40 give "12,40", sent as
        // "12%2C40". With none marked the parameter is empty.
        StringBuilder ids = new StringBuilder();
        List list = TMTownDocumentsView.getDocuments();
        for (Iterator it = list.iterator(); it.hasNext();) {
            TMTownDocument doc = (TMTownDocument) it.next();
            if (doc.getSearch()) {
                if (ids.length() > 0) ids.append(",");
                ids.append(doc.getToken());
            }
        }
        // The language subtags are appended as stored, without encoding.
        String url = searchURL + "?access_token=" + URLEncoder.encode(AppPreferences.tmTownToken, "UTF-8")
                + "&q=" + URLEncoder.encode(query, "UTF-8")
                + "&source_language=" + sourceLanguage + "&target_language=" + targetLanguage
                + "&files=" + URLEncoder.encode(ids.toString(), "UTF-8");
        JSONArray results = new JSONObject(request("GET", url, null, null)).getJSONArray("results");
        List<String[]> rows = new ArrayList<String[]>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.getJSONObject(i);
            // Row order is source, target, document name, match. A result with no "match" key gets
            // an empty string.
            rows.add(new String[] {r.getString("source"), r.getString("target"), r.optString("file", ""), r.opt("match") == null ? "" : r.get("match").toString()});
        }
        return rows;
    }

    String resultsHTML(List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append(HTMLFormat.glossaryStyles);
        sb.append("<body><table width=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=6>");
        // An empty result list still yields a complete table, with one "No matches" row.
        if (rows.isEmpty()) {
            sb.append("<tr><td>No matches on TM-Town.</td></tr>");
        }
        for (String[] row : rows) {
            sb.append("<tr><td>").append(escape(row[0])).append("</td><td>").append(escape(row[1]))
              .append("</td><td>").append(escape(row[2])).append("</td><td>").append(row[3]).append("</td></tr>");
        }
        sb.append("</table></body></html>");
        return sb.toString();
    }

    private static String escape(String s) {
        // "&" is replaced first so the entities added afterwards are not escaped a second time:
        // "<a&b>" becomes "&lt;a&amp;b&gt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Adds a confirmed segment to the translation memory marked Add in the documents view; with
     * none marked nothing is sent.
     */
    public void addSegmentToWebService(final String source, final String target) {
        TMTownDocument memory = null;
        List list = TMTownDocumentsView.getDocuments();
        // The first document in list order with Add set receives the segment.
        for (Iterator it = list.iterator(); it.hasNext();) {
            TMTownDocument doc = (TMTownDocument) it.next();
            if (doc.getAdd()) {
                memory = doc;
                break;
            }
        }
        if (memory == null || AppPreferences.tmTownToken.length() == 0) return;
        // The id is read now, so a reload while the worker waits does not change where the segment
        // goes.
        final String id = memory.getToken();
        MySwingWorker w = new MySwingWorker() {
            @Override
            public Object construct() {
                try {
                    JSONObject body = new JSONObject();
                    // Unlike the GET requests, this request carries the token inside the JSON
                    // body.
                    body.put("access_token", AppPreferences.tmTownToken);
                    body.put("source", source);
                    body.put("target", target);
                    body.put("source_language", sourceLanguage);
                    body.put("target_language", targetLanguage);
                    request("POST", documentsURL + "/" + URLEncoder.encode(id, "UTF-8") + "/segments", "application/json", body.toString());
                } catch (Exception ex) {
                    Logger.getLogger(TMTown.class.getName()).log(Level.SEVERE, null, ex);
                    showMessage(message("The segment could not be added to TM-Town!<br><br>" + ex.getMessage()));
                }
                return null;
            }

            @Override
            public void finished() {
            }
        };
        w.start();
    }

    /**
     * Sends a request and returns the answer; a status that is not 2xx is thrown with the site's
     * error text.
     */
    private String request(String method, String address, String contentType, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            // A body is written only when one is given, and the content type gets a UTF-8 charset.
            // GET calls therefore pass null for both.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Integer division keeps the status class: 201 gives 2 and passes, while 404 gives 4
            // and throws.
            if (code / 100 != 2) {
                String error = read(conn.getErrorStream());
                try {
                    JSONObject e = new JSONObject(error);
                    // An OAuth-style error_description is preferred, then "error". A body that is
                    // not JSON keeps its raw text, because the parse failure is ignored.
                    error = e.has("error_description") ? e.getString("error_description") : e.optString("error", error);
                } catch (Exception ex) {
                }
                throw new Exception("HTTP " + code + ": " + error);
            }
            return read(conn.getInputStream());
        } finally {
            // Disconnects on both success and failure, including the thrown error status.
            conn.disconnect();
        }
    }

    /**
     * A null stream, as getErrorStream can return, reads as "". readLine drops line breaks, which
     * JSON does not need between tokens.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    private String message(String text) {
        // The text is inserted without escaping, so callers can include markup such as <br>.
        return "<html>" + HTMLFormat.styles + "<body><table WIDTH=98% BORDER=0 CELLSPACING=1 CELLPADDING=6><tr><td><p>"
                + text + "</p></td></tr></table></body></html>";
    }

    private void showMessage(final String html) {
        // info is updated even before the pane exists, so createView can replay it.
        info = html;
        if (resourcePane == null) return;
        // Messages come from worker threads, so the update is posted to the event thread.
        // Replacing the root element's inner HTML swaps the whole page, and the caret reset
        // scrolls back to the top. Errors while setting the HTML are ignored.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    HTMLDocument doc = (HTMLDocument) resourcePane.getDocument();
                    doc.setInnerHTML(doc.getDefaultRootElement(), html);
                    resourcePane.setCaretPosition(0);
                } catch (Exception ex) {
                }
            }
        });
    }

    public JTextComponent getResourcePane() {
        return resourcePane;
    }

    /**
     * The documents list, for the dashboard's "TM-Town Resources" tab.
     */
    public Component getTMTownDocumentsView() {
        return documentsView;
    }

    /**
     * Takes the documents list out of this tab, so the dashboard can show it.
     */
    public void removeView() {
        Container parent = documentsView.getParent();
        if (parent != null) {
            // Revalidate and repaint let the tabbed pane lay out again without the list.
            parent.remove(documentsView);
            parent.revalidate();
            parent.repaint();
        }
    }

    @Override
    public void stopSearch() {
        // Only the search worker is stored; list-loading and segment-adding workers keep running.
        // canLook is restored by that worker's finally block.
        if (worker != null) worker.interrupt();
    }

    @Override
    public void closeResource() {
        stopSearch();
        // The tab is removed by its title, resourceName.
        if (tview != null) tview.removeTab(resourceName);
        if (topui != null) topui.getResourceView().setTMTownService("");
    }
}
