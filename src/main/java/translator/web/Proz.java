/*
 * Links the program's resource tab to a translators' site through its v2 web API: after the OAuth
 * authorization-code exchange, a bearer token held in a static field authorizes every call.
 * connect reads the member's flags into AppPreferences and fills the language and discipline maps.
 * Term search, KudoZ question listing and posting, and WIWO paging, posting, editing and deleting
 * all go through request, which adds the token and turns any status that is not 2xx into an
 * exception. Results and errors become HTML strings for showMessage. The links in that HTML come
 * back through ProzHyperactive into these methods. setMainView must come first, then
 * showLoginFrame, exchangeAuthorizationForToken and connectToService.
 */
package translator.web;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;

import org.json.JSONArray;
import org.json.JSONObject;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.MainView;
import translator.MySwingWorker;
import translator.Project;
import translator.TabView;
import translator.XMLHelper;
import translator.html.CTHTMLEditorKit;
import translator.ui.HTMLFormat;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * Resource tab for the translators' community site ProZ.com: term search for the current
 * segment, the KudoZ questions (list, ask, answer) and the WIWO posts ("What I am working on"),
 * through the site's API v2 with an OAuth 2 access token.
 *
 * Requests (Authorization: Bearer TOKEN, JSON answers with a "data" member):
 * GET  /v2/user                                   the member: {"site_name", "membership", "benefits"}
 * GET  /v2/codes/languages                        [{"code", "name"}]
 * GET  /v2/codes/disciplines/general|specific    [{"id", "name"}]
 * GET  /v2/glossary/search?q=&source_lang=&target_lang=&exact=
 *                                                 [{"source_term", "target_term", "source", "url"}]
 * GET  /v2/kudoz/questions?language_pair=&disc_gen_id=&level=&status=&personal=&per_page=
 * POST /v2/kudoz/questions, /v2/kudoz/questions/{id}/answers
 * GET  /v2/wiwo?filter=&q=   (pages: "links": {"next", "prev"})
 * POST /v2/wiwo, PATCH|DELETE /v2/wiwo/{id}, POST /v2/wiwo/{id}/replies
 * POST https://www.proz.com/oauth/token           authorization code for {"access_token", ...}
 */
public class Proz extends DefaultResource {

    /**
     * SITE serves the OAuth pages and API the REST endpoints; every API url below starts with API.
     */
    private static final String SITE = "https://www.proz.com";
    private static final String API = "https://api.proz.com/v2";
    /** The OAuth client id the site issued for this program. */
    private static final String CLIENT_ID = "translator-desktop";

    /** True while the authorization page is open, so Browser watches for the redirect. */
    public static boolean ProzLinking = false;
    /** True when the member's ProZ.com membership includes a licence of this program. */
    public static boolean benefitCTE = false;
    /** The page the site sends the browser to with the authorization code. */
    public static String redirectURL = SITE + "/oauth/authorized";

    /** The access token of this session; linking the account again gives a new one. */
    static String accessToken;

    /**
     * Used both as the tab title and as the key closeResource removes the tab by.
     */
    private String resourceName = "ProZ.com";
    private MainView topui;
    private TabView tview;
    private JTextPane resourcePane;
    private MySwingWorker worker;
    /**
     * Set only at the end of connect, after all four reads succeeded; activateWiwo refuses to open
     * the form while it is false.
     */
    private boolean connected;
    /**
     * Keeps tanslate from starting a second search while one runs; tanslate sets it back in its
     * finally block.
     */
    private boolean canLook = true;
    /**
     * Set after a successful WIWO post, so activateWiwo offers the form only once.
     */
    private boolean wiwoPosted;
    /**
     * Three-letter codes from prozCode; they stay "" when the code is unknown and are then sent as
     * empty query parameters.
     */
    private String sourceLanguage = "";
    private String targetLanguage = "";
    /**
     * The "next" and "prev" links of the last page read by readWiwos, as full urls that showWiwos
     * can take back; null when there is no such page.
     */
    private String nextWiwosURL;
    private String previousWiwosURL;
    /**
     * The single WIWO window; showWiwos creates it once and then refreshes it, and cancelWiwosView
     * drops it.
     */
    private ProzWIWOSView wiwosView;
    /**
     * Site language name to code, sorted by name; connect replaces the whole map.
     */
    private Map languageCodes = new TreeMap();
    /**
     * Discipline id (Integer) to name, in the order the server lists them.
     */
    private Map generalDisciplines = new LinkedHashMap();
    private Map specificDisciplines = new LinkedHashMap();
    /**
     * The last HTML handed to showMessage, kept even while no pane exists, so that createView can
     * show it.
     */
    String info = "";

    /**
     * If either preference is null, both codes stay "".
     */
    public Proz() {
        setLanguageCodesPair(AppPreferences.fileSLang, AppPreferences.fileTLang);
    }

    /**
     * Must run before any method that opens a form or shows a message in the pane, since topui and
     * tview come from here.
     */
    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        tview = topui.getTabView();
        createView();
    }

    /**
     * Builds the tab: a pane for the term search results, the KudoZ questions and the messages,
     * with links to the questions, the question form, the WIWO posts and the question filter.
     */
    public void createView() {
        resourcePane = new JTextPane();
        // The kit is registered before setContentType, so the pane's document comes from
        // CTHTMLEditorKit; showMessage casts that document to HTMLDocument.
        resourcePane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        resourcePane.setContentType("text/html");
        resourcePane.setEditable(false);
        resourcePane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));
        resourcePane.addHyperlinkListener(new ProzHyperactive());
        JScrollPane scroll = new JScrollPane(resourcePane);
        scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        // The box's state goes to prozExactFragmentsMatching, which searchTerms sends as exact=1
        // or exact=0.
        final JCheckBox termSearch = new JCheckBox("Search ProZ.com terms on entering a segment", AppPreferences.prozExactFragmentsMatching);
        termSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AppPreferences.prozExactFragmentsMatching = termSearch.isSelected();
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(termSearch, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        tview.addTab(this, resourceName, panel);
        // Shows whatever was recorded before the pane existed, such as an earlier connection
        // result.
        showMessage(info);
    }

    public JTextComponent getResourcePane() {
        return resourcePane;
    }

    /**
     * With a token, reads the member, the language and discipline codes in the background;
     * without one, asks the user to log in.
     */
    public void connectToService() {
        // With no token, it makes no call and only tells the user to log in.
        if (accessToken == null || accessToken.length() == 0) {
            showMessage(message("Please log in to ProZ.com to link your account."));
            return;
        }
        // The network calls run on the worker's thread; showMessage hands the result back to the
        // Swing event thread.
        MySwingWorker w = new MySwingWorker() {
            @Override
            public Object construct() {
                try {
                    connect();
                    showMessage(message("Connected to ProZ.com." + menu()));
                } catch (Exception ex) {
                    Logger.getLogger(Proz.class.getName()).log(Level.SEVERE, null, ex);
                    showMessage(message("ProZ.com is not available!<br><br>" + ex.getMessage()));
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
     * Reads the member first, then the languages, then the two discipline lists. Any failure
     * throws before connected is set, so a failed call leaves the flag and any map not yet
     * replaced as they were. Exactly one membership flag is true when the value is one of the four
     * names, and all are false otherwise. benefitCTE is true only when the benefits array contains
     * the string "cat_tool".
     */
    void connect() throws Exception {
        JSONObject user = data(request("GET", API + "/user", null)).optJSONObject("data");
        if (user != null) {
            String membership = user.optString("membership", "");
            AppPreferences.prozPremiumMember = membership.equals("premium");
            AppPreferences.prozPlusMember = membership.equals("plus");
            AppPreferences.prozStandardMember = membership.equals("standard");
            AppPreferences.prozRegisteredMember = membership.equals("registered");
            JSONArray benefits = user.optJSONArray("benefits");
            benefitCTE = benefits != null && benefits.toList().contains("cat_tool");
        }
        // Filled locally and assigned only when complete, so a failing request never leaves a
        // half-filled map.
        Map langs = new TreeMap();
        JSONArray arr = data(request("GET", API + "/codes/languages", null)).getJSONArray("data");
        for (int i = 0; i < arr.length(); i++) {
            // A name listed twice keeps the code of its last entry.
            langs.put(arr.getJSONObject(i).getString("name"), arr.getJSONObject(i).getString("code"));
        }
        languageCodes = langs;
        generalDisciplines = disciplines("general");
        specificDisciplines = disciplines("specific");
        connected = true;
    }

    private Map disciplines(String kind) throws Exception {
        Map map = new LinkedHashMap();
        JSONArray arr = data(request("GET", API + "/codes/disciplines/" + kind, null)).getJSONArray("data");
        for (int i = 0; i < arr.length(); i++) {
            // getInt makes the keys Integers; an entry without a numeric id throws and fails
            // connect.
            map.put(arr.getJSONObject(i).getInt("id"), arr.getJSONObject(i).getString("name"));
        }
        return map;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Opens the site's authorization page; Browser sees the redirect and calls
     * exchangeAuthorizationForToken.
     */
    public void showLoginFrame() {
        // The scope is URL-encoded, so its spaces are sent as '+'.
        ProzLinking = true;
        String request = SITE + "/oauth/authorize?response_type=code&client_id=" + CLIENT_ID
                + "&redirect_uri=" + encode(redirectURL) + "&scope=" + encode("public user.email wiwo.post kudoz");
        topui.getResourceLoader().prepareWebResource(request, "ProZ.com - Authorization", false, true, -1);
    }

    /**
     * Trades the code in the redirect location for an access token and connects.
     */
    public void exchangeAuthorizationForToken(String location) {
        // Takes the query part of the redirect location; if code appears more than once, the last
        // one wins. For "?state=x&code=ab%2Fc" the decoded code is "ab/c".
        String code = null;
        int q = location.indexOf('?');
        if (q != -1) {
            for (String kv : location.substring(q + 1).split("&")) {
                if (kv.startsWith("code=")) code = java.net.URLDecoder.decode(kv.substring(5), StandardCharsets.UTF_8);
            }
        }
        // A redirect such as "?error=access_denied" carries no code and ends here without a
        // request.
        if (code == null) {
            showMessage(message("ProZ.com did not authorize the access."));
            return;
        }
        try {
            // The redirect_uri must match the one sent by showLoginFrame.
            String body = "grant_type=authorization_code&code=" + encode(code) + "&client_id=" + CLIENT_ID
                    + "&redirect_uri=" + encode(redirectURL);
            HttpRequest request = HttpRequest.newBuilder(URI.create(SITE + "/oauth/token"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // The body is parsed before the status is checked, so its error_description or error
            // can become the message; a body that is not JSON throws and is reported below.
            JSONObject answer = new JSONObject(response.body());
            if (response.statusCode() != 200) {
                throw new Exception(answer.optString("error_description", answer.optString("error", "HTTP " + response.statusCode())));
            }
            // The token is stored before connectToService starts its worker; the exchange itself
            // runs on the caller's thread.
            accessToken = answer.getString("access_token");
            connectToService();
        } catch (Exception ex) {
            Logger.getLogger(Proz.class.getName()).log(Level.SEVERE, null, ex);
            showMessage(message("ProZ.com authorization failed!<br><br>" + ex.getMessage()));
        }
    }

    /**
     * The site's three-letter code (ISO 639-2) of an ISO code such as "de-AT".
     */
    private static String prozCode(String code) {
        // "de-AT" becomes the locale de_AT, whose three-letter code is "deu". getISO3Language
        // throws MissingResourceException for a language without one, and that case yields "".
        if (code == null || code.length() == 0) return "";
        try {
            return Locale.forLanguageTag(code).getISO3Language();
        } catch (Exception ex) {
            return "";
        }
    }

    public void setLanguageCodesPair(String sourceLang, String targetLang) {
        if (sourceLang == null || targetLang == null) return;
        sourceLanguage = prozCode(sourceLang);
        targetLanguage = prozCode(targetLang);
    }

    /**
     * The site's name of one of its language codes, as the forms look it up in the language
     * codes map; "" when the code is not known.
     */
    private String languageName(String code) {
        // Reverse lookup by value, with a linear scan; before connect the map is empty and every
        // code gives "".
        for (Object o : languageCodes.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getValue().equals(code)) return (String) e.getKey();
        }
        return "";
    }

    public Map getLanguageCodesMap() {
        return languageCodes;
    }

    public Map getGeneralDisciplinesMap() {
        return generalDisciplines;
    }

    public Map getSpecificDisciplinesMap() {
        return specificDisciplines;
    }

    // ------------------------------------------------------------------ term search

    /**
     * Term search for the segment (the name is kept as its callers spell it); the entries found
     * are shown in the tab.
     */
    public void tanslate(String text) {
        // Runs on the caller's thread. It returns silently when not logged in or while another
        // search is running.
        if (!canLook || accessToken == null) return;
        // Tags are removed and whitespace runs collapsed, so "  a\n b " is searched as "a b"; a
        // segment with only tags is not searched.
        final String query = XMLHelper.parseTags(text).replaceAll("\\s+", " ").trim();
        if (query.length() == 0) return;
        canLook = false;
        try {
            showMessage(termsHTML(searchTerms(query)));
        } catch (Exception ex) {
            Logger.getLogger(Proz.class.getName()).log(Level.SEVERE, null, ex);
            showMessage(message("ProZ.com term search is not available!<br><br>" + ex.getMessage()));
        } finally {
            canLook = true;
        }
    }

    /**
     * @return rows of source term, target term and where the entry comes from
     */
    List<String[]> searchTerms(String query) throws Exception {
        String url = API + "/glossary/search?q=" + encode(query) + "&source_lang=" + sourceLanguage
                + "&target_lang=" + targetLanguage + "&exact=" + (AppPreferences.prozExactFragmentsMatching ? "1" : "0");
        JSONArray arr = data(request("GET", url, null)).getJSONArray("data");
        List<String[]> rows = new ArrayList<String[]>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.getJSONObject(i);
            // source_term and target_term must be present or getString throws; source and url
            // default to "".
            rows.add(new String[] {t.getString("source_term"), t.getString("target_term"), t.optString("source", ""), t.optString("url", "")});
        }
        return rows;
    }

    /**
     * Every server value is HTML-escaped. The origin becomes a link only when a url came with it,
     * and ProzHyperactive opens such http links.
     */
    String termsHTML(List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>").append(HTMLFormat.glossaryStyles);
        sb.append("<body><table width=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=6>");
        if (rows.isEmpty()) sb.append("<tr><td>No ProZ.com terms found.</td></tr>");
        for (String[] row : rows) {
            sb.append("<tr><td>").append(escape(row[0])).append("</td><td>").append(escape(row[1])).append("</td><td>");
            if (row[3].length() > 0) sb.append("<a href=\"").append(escape(row[3])).append("\">").append(escape(row[2])).append("</a>");
            else sb.append(escape(row[2]));
            sb.append("</td></tr>");
        }
        sb.append("</table>").append(menu()).append("</body></html>");
        return sb.toString();
    }

    // ------------------------------------------------------------------ KudoZ

    /**
     * Lists the KudoZ questions chosen in the question preferences; each has a link to answer it.
     */
    public void getQuestions() {
        MySwingWorker w = new MySwingWorker() {
            @Override
            public Object construct() {
                try {
                    StringBuilder url = new StringBuilder(API + "/kudoz/questions?");
                    // encode turns a preference that is not set into "", so the parameter goes out
                    // empty.
                    url.append("language_pair=").append(encode(AppPreferences.prozKudozQuestionsLangs));
                    url.append("&disc_gen_id=").append(encode(AppPreferences.prozKudozQuestionsFields));
                    url.append("&level=").append(encode(AppPreferences.prozKudozQuestionsLevel));
                    url.append("&status=").append(encode(AppPreferences.prozKudozQuestionsStatus));
                    url.append("&personal=").append(encode(AppPreferences.prozKudozQuestionsPersonal));
                    url.append("&per_page=").append(encode(AppPreferences.prozKudozQuestionsPerPage));
                    JSONArray arr = data(request("GET", url.toString(), null)).getJSONArray("data");
                    StringBuilder sb = new StringBuilder();
                    sb.append("<html>").append(HTMLFormat.glossaryStyles);
                    sb.append("<body><table width=98% BORDER=0 CELLSPACING=2 CELLPADDING=6>");
                    if (arr.length() == 0) sb.append("<tr><td>No KudoZ questions.</td></tr>");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject q = arr.getJSONObject(i);
                        String pair = q.optString("language_pair", "");
                        // The target is what follows the first underscore, so "eng_deu" gives
                        // "deu"; a pair without an underscore gives "".
                        String target = pair.indexOf('_') != -1 ? pair.substring(pair.indexOf('_') + 1) : "";
                        // The id may come as a number or a string; toString gives the same text
                        // for both.
                        String id = q.get("id").toString();
                        // The Answer link reads answer:id:target:term. The term is URL-encoded, so
                        // a ':' in it becomes %3A and cannot split the link in hyperlinkUpdate.
                        sb.append("<tr><td>").append(escape(q.getString("source_term"))).append("</td><td>").append(escape(pair))
                          .append("</td><td>").append(escape(q.optString("context", ""))).append("</td><td><a href=\"answer:")
                          .append(escape(id)).append(":").append(escape(target)).append(":").append(encode(q.getString("source_term")))
                          .append("\">Answer</a></td></tr>");
                    }
                    sb.append("</table>").append(menu()).append("</body></html>");
                    showMessage(sb.toString());
                } catch (Exception ex) {
                    Logger.getLogger(Proz.class.getName()).log(Level.SEVERE, null, ex);
                    showMessage(message("KudoZ questions are not available!<br><br>" + ex.getMessage()));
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
     * Opens the question form for the selected source text, or the whole segment.
     */
    public void showAskQuestionForm() {
        // Without a selection, the term is the whole segment with its tags removed; the context is
        // always the whole segment.
        ProzAskQuestion question = new ProzAskQuestion();
        JTextComponent pane = topui.getSourcePane();
        String term = pane.getSelectedText();
        String context = XMLHelper.parseTags(pane.getText());
        if (term == null) term = context;
        question.setTerm(term);
        question.setContext(context);
        // The form gets the site's language names; before connect both are "".
        question.setSourceLanguage(languageName(sourceLanguage));
        question.setTargetLanguage(languageName(targetLanguage));
        ProzAskQuestionView view = new ProzAskQuestionView(this, question);
        view.setMainView(topui);
    }

    public void askKudoZQuestion(String json) {
        post(API + "/kudoz/questions", json, "The KudoZ question has been posted.");
    }

    public void answerKudoZQuestion(String json, String id) {
        post(API + "/kudoz/questions/" + encode(id) + "/answers", json, "The KudoZ answer has been posted.");
    }

    // ------------------------------------------------------------------ WIWO

    /**
     * A new WIWO message for the current project: its language pair and source word count.
     */
    public ProzWIWOMessage makeNewProzWiwoMessage() {
        // Counts the whitespace-separated tokens of every unit's source text. For units "Hello
        // world" and "  ", the count is 2 + 0, because blank texts are skipped.
        ProzWIWOMessage message = new ProzWIWOMessage();
        message.setSourceLanguage(languageName(sourceLanguage));
        message.setTargetLanguage(languageName(targetLanguage));
        int words = 0;
        if (topui != null && topui.getProjectView() != null) {
            Project project = topui.getProjectView().getProject();
            XLIFF xliff = project != null ? project.getXLIFF() : null;
            // no document open: the message goes without a word count
            List units = xliff != null && xliff.getView() != null ? xliff.getView().getViewUnits() : null;
            if (units != null) {
                for (Iterator it = units.iterator(); it.hasNext();) {
                    String s = ((XLIFFUnit) it.next()).getSourceText().trim();
                    if (s.length() > 0) words += s.split("\\s+").length;
                }
            }
        }
        // With no document or no words, the message is left without a count.
        if (words > 0) message.setWordCount(Integer.toString(words));
        return message;
    }

    /**
     * Opens the WIWO form for the current project, once a session.
     */
    public void activateWiwo() {
        // Does nothing after a successful post in this session or before connect has succeeded.
        if (wiwoPosted || !connected) return;
        ProzWIWOView view = new ProzWIWOView(this, makeNewProzWiwoMessage());
        view.setMainView(topui);
    }

    public boolean isWiwoPosted() {
        return wiwoPosted;
    }

    public String getNextWiwosURL() {
        return nextWiwosURL;
    }

    public String getPreviousWiwosURL() {
        return previousWiwosURL;
    }

    /**
     * Shows the WIWO posts of the given page (null for the first), optionally those matching a
     * search text, filtered by AppPreferences.prozWiwoFilter.
     */
    public void showWiwos(String url, String search) {
        // Runs on the caller's thread; a failure is shown in the tab, and the window keeps its old
        // list.
        try {
            final ArrayList wiwos = readWiwos(url, search);
            // The first call creates the window; later calls only replace its list.
            if (wiwosView == null) {
                wiwosView = new ProzWIWOSView(this, wiwos);
                wiwosView.setMainView(topui);
            } else {
                wiwosView.setWiwos(wiwos);
            }
        } catch (Exception ex) {
            Logger.getLogger(Proz.class.getName()).log(Level.SEVERE, null, ex);
            showMessage(message("WIWO posts are not available!<br><br>" + ex.getMessage()));
        }
    }

    ArrayList readWiwos(String url, String search) throws Exception {
        // Only the first page is built here. A given url is used as it is and search is ignored,
        // because the paging links from the server already carry their query.
        if (url == null) {
            url = API + "/wiwo?filter=" + encode(AppPreferences.prozWiwoFilter);
            if (search != null) url += "&q=" + encode(search);
        }
        JSONObject answer = data(request("GET", url, null));
        JSONObject links = answer.optJSONObject("links");
        // isNull is true both for a missing member and for JSON null, so either case means there
        // is no such page.
        nextWiwosURL = links != null && !links.isNull("next") ? links.getString("next") : null;
        previousWiwosURL = links != null && !links.isNull("prev") ? links.getString("prev") : null;
        ArrayList wiwos = new ArrayList();
        JSONArray arr = answer.getJSONArray("data");
        for (int i = 0; i < arr.length(); i++) {
            wiwos.add(toPost(arr.getJSONObject(i)));
        }
        return wiwos;
    }

    /**
     * Builds a post and, recursively, its replies; ids and numbers become strings, and missing
     * values become "".
     */
    private ProzWIWOPost toPost(JSONObject o) {
        ProzWIWOPost post = new ProzWIWOPost();
        post.setWiwoID(o.get("id").toString());
        post.setMessage(o.optString("message", ""));
        post.setTime(o.optString("date_created", ""));
        JSONObject user = o.optJSONObject("user");
        if (user != null) {
            post.setName(user.optString("site_name", ""));
            post.setUserImageURL(user.optString("image_url", ""));
            post.setProfileURL(user.optString("profile_url", ""));
        }
        post.setMine(o.optBoolean("mine", false));
        post.setPublic(o.optBoolean("public", false));
        // opt gives null for a missing member and isNull covers JSON null, so both become "",
        // while 1200 becomes "1200".
        post.setWordCount(o.opt("wordcount") == null || o.isNull("wordcount") ? "" : o.get("wordcount").toString());
        post.setPercentComplete(o.opt("percent_complete") == null || o.isNull("percent_complete") ? "" : o.get("percent_complete").toString());
        post.setBusyLevel(o.opt("busy_meter") == null || o.isNull("busy_meter") ? "" : o.get("busy_meter").toString());
        post.setSourceLanguage(o.optString("source_language", ""));
        post.setTargetLanguage(o.optString("target_language", ""));
        post.setDisciplineGeneral(o.optString("discipline", ""));
        post.setCATTool(o.optString("cat_tool", ""));
        post.setPlatform(o.optString("platform", ""));
        post.setLatitude(o.optString("latitude", ""));
        post.setLongitude(o.optString("longitude", ""));
        JSONArray media = o.optJSONArray("media");
        if (media != null && media.length() > 0) {
            // Only the first media item's url is kept.
            post.setWiwoImageURL(media.getJSONObject(0).optString("url", ""));
        }
        JSONArray terms = o.optJSONArray("representative_terms");
        if (terms != null) {
            String[] t = new String[terms.length()];
            for (int i = 0; i < t.length; i++) t[i] = terms.getString(i);
            post.setTopTerms(t);
        }
        JSONArray replies = o.optJSONArray("replies");
        if (replies != null) {
            ProzWIWOPost[] r = new ProzWIWOPost[replies.length()];
            for (int i = 0; i < r.length; i++) r[i] = toPost(replies.getJSONObject(i));
            post.setReplies(r);
        }
        return post;
    }

    /**
     * The WIWO window was closed; the next showWiwos opens a new one.
     */
    public void cancelWiwosView() {
        wiwosView = null;
    }

    /**
     * After a successful post, the open WIWO window is reloaded from its first page, so the new
     * post shows.
     */
    public void sendWIWOMessage(String json) {
        if (post(API + "/wiwo", json, "Your WIWO message has been posted.")) {
            wiwoPosted = true;
            if (wiwosView != null) showWiwos(null, null);
        }
    }

    /**
     * Sends a WIWO message with an image. The JSON from the form is still open after the
     * message; the image goes in as base64 in "media".
     */
    public void sendWIWOMediaMessage(File file, String json) {
        try {
            // The type is chosen by the lowercased extension: ".PNG" gives image/png, ".gif" gives
            // image/gif, and any other name, ".bmp" too, gives image/jpeg.
            String name = file.getName().toLowerCase();
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
            String data = Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
            // The form's JSON must end inside its object, ready for one more member, as in
            // {"message": "x", ; appending the media member and "}" closes it.
            String body = json + "\"media\": [{\"type\": \"image\", \"mime_type\": \"" + type + "\", \"data\": \"" + data + "\"}]}";
            sendWIWOMessage(body);
        } catch (Exception ex) {
            Logger.getLogger(Proz.class.getName()).log(Level.SEVERE, null, ex);
            showMessage(message("The image could not be read!<br><br>" + ex.getMessage()));
        }
    }

    public void updateWiwoMessageAPI(String id, String json) {
        // The window is reloaded only when the PATCH succeeded.
        if (send("PATCH", API + "/wiwo/" + encode(id), json) && wiwosView != null) showWiwos(null, null);
    }

    public void replyToWIWOMessage(String id, String json) {
        // null for done: a reply shows no confirmation and only reloads the open window.
        if (post(API + "/wiwo/" + encode(id) + "/replies", json, null) && wiwosView != null) showWiwos(null, null);
    }

    public void deleteWIWO(String id) {
        if (send("DELETE", API + "/wiwo/" + encode(id), null) && wiwosView != null) showWiwos(null, null);
    }

    // ------------------------------------------------------------------ requests

    private boolean post(String url, String json, String done) {
        // The confirmation, with the links menu, is shown only on success and only when done is
        // given.
        boolean ok = send("POST", url, json);
        if (ok && done != null) showMessage(message(done + menu()));
        return ok;
    }

    /**
     * The response body is dropped; any failure is logged, shown in the tab and turned into false.
     */
    private boolean send(String method, String url, String json) {
        try {
            request(method, url, json);
            return true;
        } catch (Exception ex) {
            Logger.getLogger(Proz.class.getName()).log(Level.SEVERE, null, ex);
            showMessage(message("ProZ.com refused the request!<br><br>" + ex.getMessage()));
            return false;
        }
    }

    /**
     * Sends a request with the access token; a status that is not 2xx is thrown with the site's
     * error message.
     */
    private String request(String method, String url, String json) throws Exception {
        // Each call makes a new HttpClient and blocks until the whole answer has arrived.
        if (accessToken == null) throw new Exception("Please log in to ProZ.com.");
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + accessToken)
                .header("Accept", "application/json");
        // Without JSON, the request goes with no body and no Content-Type, as the GET and DELETE
        // calls do.
        if (json != null) {
            b.header("Content-Type", "application/json");
            b.method(method, HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        } else {
            b.method(method, HttpRequest.BodyPublishers.noBody());
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Integer division checks the status class: 204 / 100 is 2 and passes, while 302 / 100 is
        // 3 and throws.
        if (response.statusCode() / 100 != 2) {
            String error = response.body();
            // A body that is not JSON is kept as the raw text of the message.
            try {
                JSONObject e = new JSONObject(error);
                // error_description wins, then message, then the raw body.
                error = e.has("error_description") ? e.getString("error_description") : e.optString("message", error);
            } catch (Exception ex) {
            }
            throw new Exception("HTTP " + response.statusCode() + ": " + error);
        }
        return response.body();
    }

    private static JSONObject data(String json) {
        // Any body that is not a JSON object, an empty one for example, throws here.
        return new JSONObject(json);
    }

    private static String encode(String s) {
        // Null becomes "", so unset preferences are sent as empty parameters.
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        // '&' is replaced first; replacing it later would also change the '&' of the entities
        // already inserted.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String menu() {
        // Each href is one of the keys ProzHyperactive matches.
        return "<p><a href=\"questions\">KudoZ questions</a> &nbsp; <a href=\"ask\">Ask a KudoZ question</a> &nbsp; "
                + "<a href=\"preferences\">Question filter</a> &nbsp; <a href=\"wiwo\">WIWO</a></p>";
    }

    private String message(String text) {
        // The text goes in as it is, so callers can pass markup such as <br>.
        return "<html>" + HTMLFormat.styles + "<body><table WIDTH=98% BORDER=0 CELLSPACING=1 CELLPADDING=6><tr><td><p>"
                + text + "</p></td></tr></table></body></html>";
    }

    private void showMessage(final String html) {
        // info is recorded before the pane check, so a message that comes before createView is not
        // lost.
        info = html;
        if (resourcePane == null) return;
        // Called from worker threads too, so the document is only changed on the event thread.
        // Failures there are ignored.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    HTMLDocument doc = (HTMLDocument) resourcePane.getDocument();
                    // Replacing the content of the root element swaps the whole page; the caret
                    // then goes back to the top.
                    doc.setInnerHTML(doc.getDefaultRootElement(), html);
                    resourcePane.setCaretPosition(0);
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void stopSearch() {
        // Interrupts the worker only when one is set.
        if (worker != null) worker.interrupt();
    }

    /**
     * Closes the tab; the dashboard reopens it with createView while the service stays on.
     */
    @Override
    public void closeResource() {
        stopSearch();
        // The flag records in the preferences that the user closed the tab.
        AppPreferences.prozUIClosed = true;
        if (tview != null) tview.removeTab(resourceName);
    }

    /**
     * The links of the tab: the KudoZ lists and forms and the WIWO posts.
     */
    class ProzHyperactive implements HyperlinkListener {

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only clicks count; entering or leaving a link does nothing.
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
            // The description is the href as written, so the short names of menu() match exactly.
            String s = e.getDescription();
            if (s.equals("questions")) getQuestions();
            else if (s.equals("ask")) showAskQuestionForm();
            else if (s.equals("wiwo")) showWiwos(null, null);
            else if (s.equals("preferences")) {
                ProzQuestionsPreferences preferences = new ProzQuestionsPreferences(Proz.this);
                preferences.setMainView(topui);
            }
            else if (s.startsWith("answer:")) {
                // The limit of 4 keeps everything after the third ':' in the term, which is then
                // URL-decoded to reverse encode.
                String[] p = s.split(":", 4);
                String term = java.net.URLDecoder.decode(p[3], StandardCharsets.UTF_8);
                ProzAnswerQuestionView view = new ProzAnswerQuestionView(Proz.this, new String[] {p[1], p[2], term});
                view.setMainView(topui);
            }
            else if (s.startsWith("http")) topui.getResourceLoader().prepareWebResource(s, "ProZ.com", false, false, -1);
        }
    }
}
