/*
 * Shows a Swing frame that hosts an embedded web view with a built-in HTML form of KudoZ question
 * filters. Each select in the form is preset from the static AppPreferences fields. On OK, each
 * select's current value is copied back into those fields, Proz is asked for questions, and the
 * frame closes. Call setMainView once after construction: it builds the view and loads the page,
 * and each new document then runs setOKAction on the JavaFX thread. The OK handler runs on the
 * JavaFX thread and hands closing back to the Swing thread. A separate helper fetches a remote
 * page and follows redirects by hand.
 */
package translator.web;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

import translator.AppPreferences;
import translator.MainView;
import translator.browser.Browser;
import translator.browser.WebPane;

/**
 * The frame keeps the form markup and its web view together; nothing is shown or wired until
 * setMainView runs.
 */
public class ProzQuestionsPreferences extends JFrame {

    /**
     * Used only to place this frame relative to the main window's position on screen.
     */
    private MainView topui;
    /**
     * Set by loadForm to the address it is about to fetch.
     */
    private URL url;
    /**
     * Created in createView; every later method reaches the browser engine through it, so they
     * depend on createView having run first.
     */
    private WebPane webPane;
    /**
     * The complete page assembled in the constructor and handed to the browser by loadAskForm.
     */
    private String html;
    public static String languages = "";
    /**
     * Asked to fetch questions once the user confirms the form, so the fetch can use the newly
     * stored preferences.
     */
    private Proz proz;

    /**
     * Only builds markup here; no web view or window exists until setMainView is called.
     */
    public ProzQuestionsPreferences(Proz proz) {
        this.proz = proz;
        // The base element sets a base address for relative references and a blank target for
        // links.
        html = "<html><head><base href=\"file://dummy\" target=\"_blank\"></head><body bgcolor=\"#FAFAFA\">";

        // The seven selects appear in a fixed order: pairs, fields, level, status, personal,
        // questions_per_page, update. setOKAction presets them by position 0 to 6, so moving a
        // select here shifts saved values into the wrong list. The form tag is closed at once, so
        // the inputs sit outside it; values are read by script, not submitted. Several field
        // labels share one value, e.g. both the Audit and Finance labels use 48, so the stored
        // preference is the number, not the label.
        String html2 = "<table align=\"center\" width=\"100%\" cellspacing=\"1\" cellpadding=\"4\"> <tbody><tr><form action=\"prozAsk\" method=\"get\"></form> <input type=\"hidden\" name=\"kudoz_search_form\" value=\"true\"> </tr>" +
                "<tr bgcolor=\"#eee8aa\"><td align=\"center\"> Languages:  <select name=\"prefs[pairs]\"> <option value=\"all\">All languages</option>" +
                "<option value=\"mine\" selected=\"\">My languages</option></select></td></tr>" +
                "<tr bgcolor=\"#eee8aa\"><td align=\"center\">  Fields: <select name=\"prefs[fields]\"> " +
                "<option value=\"all\">All fields</option><option disabled=\"\" value=\"\">  -----------  </option> " +
                "<option value=\"1\">Accounting</option><option value=\"2\">Advertising / Public Relations</option><option value=\"10\">Aerospace / Aviation / Space</option><option value=\"3\">Agriculture</option><option value=\"81\">Animal Husbandry = Livestock *</option><option value=\"5\">Anthropology</option><option value=\"151\">Archaeology</option><option value=\"6\">Architecture</option><option value=\"7\">Art, Arts &amp; Crafts, Painting</option><option value=\"8\">Astronomy &amp; Space</option><option value=\"48\">Audit = Finance *</option><option value=\"159\">Automation &amp; Robotics</option><option value=\"9\">Automotive / Cars &amp; Trucks</option><option value=\"48\">Banking = Finance *</option><option value=\"12\">Biology (-tech,-chem,micro-)</option><option value=\"13\">Botany</option><option value=\"26\">Building = Construction *</option><option value=\"15\">Business/Commerce (general)</option><option value=\"9\">Cars = Auto *</option><option value=\"88\">Ceramics = Materials *</option><option value=\"158\">Certificates, Diplomas, Licenses, CVs</option><option value=\"19\">Chemistry; Chem Sci/Eng</option><option value=\"82\">Children's Literature = Poetry &amp; Literature *</option><option value=\"20\">Cinema, Film, TV, Drama</option><option value=\"138\">Clothing = Textiles *</option><option value=\"137\">Communications = Telecommunications *</option><option value=\"147\">Computers (general)</option><option value=\"23\">Computers: Hardware</option><option value=\"24\">Computers: Software</option><option value=\"25\">Computers: Systems, Networks</option><option value=\"26\">Construction / Civil Engineering</option><option value=\"75\">Contracts = Law: Contract *</option><option value=\"28\">Cooking / Culinary</option><option value=\"29\">Cosmetics, Beauty</option><option value=\"91\">DVDs = Media *</option><option value=\"30\">Dentistry = Medical: Dentistry *</option><option value=\"32\">Economics</option><option value=\"33\">Education / Pedagogy</option><option value=\"34\">Electronics / Elect Eng</option><option value=\"35\">Energy / Power Generation</option><option value=\"40\">Engineering (general)</option><option value=\"10\">Engineering: Aero = Aerospace *</option><option value=\"19\">Engineering: Chem = Chemistry *</option><option value=\"26\">Engineering: Civil = Construction *</option><option value=\"34\">Engineering: Electrical = Electronics *</option><option value=\"41\">Engineering: Industrial</option><option value=\"90\">Engineering: Mechanical = Mechanics *</option><option value=\"103\">Engineering: Nuclear = Nuclear *</option><option value=\"44\">Environment &amp; Ecology</option><option value=\"45\">Esoteric practices</option><option value=\"138\">Fashion = Textiles *</option><option value=\"82\">Fiction = Poetry &amp; Literature *</option><option value=\"20\">Film &amp; TV = Cinema *</option><option value=\"48\">Finance (general)</option><option value=\"48\">Financial Markets = Finance *</option><option value=\"49\">Fisheries</option><option value=\"50\">Folklore</option><option value=\"51\">Food &amp; Drink</option><option value=\"52\">Forestry / Wood / Timber</option><option value=\"53\">Furniture / Household Appliances</option><option value=\"54\">Games / Video Games / Gaming / Casino</option><option value=\"28\">Gastronomy = Cooking / Culinary *</option><option value=\"99\">Gems, Precious Stones, Metals = Mining *</option><option value=\"58\">Genealogy</option><option value=\"57\">General / Conversation / Greetings / Letters</option><option value=\"160\">Genetics</option><option value=\"60\">Geography</option><option value=\"59\">Geology</option><option value=\"88\">Glass = Materials *</option><option value=\"62\">Government / Politics</option><option value=\"113\">Graphic Arts = Photo/Imaging *</option><option value=\"94\">Health Care = Med: HC *</option><option value=\"65\">History</option><option value=\"139\">Hotels = Tourism *</option><option value=\"67\">Human Resources</option><option value=\"68\">IT (Information Technology)</option><option value=\"152\">Idioms / Maxims / Sayings</option><option value=\"69\">Insurance</option><option value=\"70\">International Org/Dev/Coop</option><option value=\"71\">Internet, e-Commerce</option><option value=\"72\">Investment / Securities</option><option value=\"96\">Iron &amp; Steel = Metallurgy *</option><option value=\"154\">Journalism</option><option value=\"67\">Labor = Human Resources *</option><option value=\"122\">Land = Real Estate *</option><option value=\"77\">Law (general)</option><option value=\"75\">Law: Contract(s)</option><option value=\"76\">Law: Patents, Trademarks, Copyright</option><option value=\"136\">Law: Taxation &amp; Customs</option><option value=\"139\">Leisure = Tourism *</option><option value=\"80\">Linguistics</option><option value=\"82\">Literature = Poetry &amp; Lit *</option><option value=\"81\">Livestock / Animal Husbandry</option><option value=\"140\">Logistics = Transport *</option><option value=\"90\">Machinery &amp; Tools = Mechanical *</option><option value=\"85\">Management</option><option value=\"157\">Manufacturing</option><option value=\"129\">Maritime = Ships *</option><option value=\"87\">Marketing / Market Research</option><option value=\"88\">Materials (Plastics, Ceramics, etc.)</option><option value=\"89\">Mathematics &amp; Statistics</option><option value=\"90\">Mechanics / Mech Engineering</option><option value=\"91\">Media / Multimedia</option><option value=\"95\">Medical (general)</option><option value=\"16\">Medical: Cardiology</option><option value=\"30\">Medical: Dentistry</option><option value=\"94\">Medical: Health Care</option><option value=\"93\">Medical: Instruments</option><option value=\"92\">Medical: Pharmaceuticals</option><option value=\"96\">Metallurgy / Casting</option><option value=\"173\">Meteorology</option><option value=\"97\">Metrology</option><option value=\"98\">Military / Defense</option><option value=\"99\">Mining &amp; Minerals / Gems</option><option value=\"91\">Multimedia = Media *</option><option value=\"101\">Music</option><option value=\"150\">Names (personal, company)</option><option value=\"25\">Networking = Computers: Networking *</option><option value=\"103\">Nuclear Eng/Sci</option><option value=\"104\">Nutrition</option><option value=\"110\">Oil &amp; Gas = Petroleum *</option><option value=\"105\">Other</option><option value=\"107\">Paper / Paper Manufacturing</option><option value=\"170\">Patents</option><option value=\"76\">Patents = Law: Patents *</option><option value=\"33\">Pedagogy = Education *</option><option value=\"110\">Petroleum Eng/Sci</option><option value=\"92\">Pharmaceuticals = Med: Pharma *</option><option value=\"112\">Philosophy</option><option value=\"113\">Photography/Imaging (&amp; Graphic Arts)</option><option value=\"114\">Physics</option><option value=\"13\">Plants = Botany *</option><option value=\"88\">Plastic = Materials *</option><option value=\"82\">Poetry &amp; Literature</option><option value=\"62\">Politics = Government *</option><option value=\"35\">Power = Energy *</option><option value=\"119\">Printing &amp; Publishing</option><option value=\"120\">Psychology</option><option value=\"2\">Public relations = Advertising *</option><option value=\"122\">Real Estate</option><option value=\"123\">Religion</option><option value=\"124\">Retail</option><option value=\"159\">Robotics = Automation &amp; Robotics *</option><option value=\"88\">Rubber = Materials *</option><option value=\"127\">SAP</option><option value=\"174\">Safety</option><option value=\"129\">Sailing = Ships *</option><option value=\"128\">Science (general)</option><option value=\"140\">Shipping = Transport *</option><option value=\"129\">Ships, Sailing, Maritime</option><option value=\"149\">Slang</option><option value=\"130\">Social Science, Sociology, Ethics, etc.</option><option value=\"24\">Software = Computers: Software *</option><option value=\"133\">Sports / Fitness / Recreation</option><option value=\"89\">Statistics = Mathematics *</option><option value=\"135\">Surveying</option><option value=\"57\">Symbols / Abbreviations / Acronyms = General *</option><option value=\"136\">Tax = Law: Tax *</option><option value=\"137\">Telecom(munications)</option>"+
                "<option value=\"138\">Textiles / Clothing / Fashion</option><option value=\"139\">Tourism &amp; Travel</option><option value=\"140\">Trains = Transportation *</option><option value=\"140\">Transport / Transportation / Shipping</option><option value=\"139\">Travel = Tourism *</option><option value=\"81\">Veterinary = Livestock *</option><option value=\"54\">Video Games = Games *</option><option value=\"91\">Video editing/DVDs = Media *</option><option value=\"143\">Wine / Oenology / Viticulture</option><option value=\"88\">Wood = Materials *</option><option value=\"52\">Wood Industry = Forestry *</option><option value=\"146\">Zoology</option> </select></td></tr>" +
                "<tr bgcolor=\"#eee8aa\"><td align=\"center\">Category:  <select name=\"prefs[level]\"> <option value=\"all\">All</option> " +
                "<option value=\"pro\" selected=\"\">PRO</option> <option value=\"non-pro\">Non-PRO</option> " +
                "</select> Status: <select name=\"prefs[status]\"> <option value=\"all\" selected=\"\">All</option> " +
                "<option value=\"open\">Open</option> <option value=\"unanswered\">Unanswered</option> " +
                "<option value=\"closed\">Closed</option> </select> </td></tr> <tr bgcolor=\"#eee8aa\"><td align=\"center\">" +
                "Personal: <select name=\"prefs[personal]\"> <option value=\"all\" selected=\"\">All questions</option> " +
                "<option value=\"my_teams\">My teams</option> <option value=\"my_questions\">My questions</option> " +
                "<option value=\"my_answers\">My answers</option> <option value=\"my_points\">My points</option> " +
                "</select> Questions/page: <select name=\"prefs[questions_per_page]\"> <option value=\"20\">20</option> " +
                "<option value=\"50\" selected=\"\">50</option> <option value=\"100\">100</option></select></td></tr>" +
                "<tr bgcolor=\"#eee8aa\"><td align=\"center\"> Update:  <select name=\"update\"> " +
                "<option value=\"auto\" selected=\"\">Automatic</option><option value=\"manual\">Manual</option></select></td>" +
                "</tr> " +
                "<tr bgcolor=\"#81D4FA\"><td align=\"center\"> <input id=\"button\" type=\"submit\" name=\"submit\" value=\"OK\" style=\"width:100px\"></td></tr>  </tbody></table></body></html>";
        // The page is the head and body opening from above followed by the table of selects.
        html += html2;
    }

    /**
     * The main view must be stored before createView, which reads its screen location. Loading the
     * HTML last makes the document listener registered in createView fire for the new page.
     */
    public void setMainView(MainView topui) {
        this.topui = topui;
        createView();
        loadAskForm();
    }

    /**
     * Loading replaces the engine's document, which triggers setOKAction through the listener set
     * up in createView.
     */
    private void loadAskForm() {
        webPane.getBrowser().loadHTML(html);
    }

    /**
     * DOM access and executeScript on the engine are done inside Platform.runLater, so they run on
     * the JavaFX application thread. Each new document gets its own click listener and preset
     * values, because the document listener calls this method again for every load.
     */
    private void setOKAction() {
        Platform.runLater(
            new Runnable() {
            @Override
            public void run() {
                EventListener listener = new EventListener() {

                    @Override
                    public void handleEvent(final Event evt) {

                        // The DOM list only supplies the count; each value and name is then read
                        // by script, which returns the select's current choice as a string.
                        Document doc = webPane.getBrowser().getEngine().getDocument();
                        NodeList els = doc.getElementsByTagName("select");
                        for (int i = 0; i < els.getLength(); i++) {
                            // Index i walks the selects in document order, the same order
                            // getElementsByTagName uses on the DOM side.
                            String v = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[" + i + "].value");
                            String n = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[" + i + "].name");
                            // Dispatch is by the select's name, not its position, so this loop
                            // still stores correctly if selects are reordered. A name matching
                            // none of the seven is ignored. Example: choosing 100 per page stores
                            // the string "100" in prozKudozQuestionsPerPage.
                            if(n.equals("prefs[pairs]"))
                                AppPreferences.prozKudozQuestionsLangs=v;
                            else
                            if(n.equals("prefs[fields]"))
                                AppPreferences.prozKudozQuestionsFields=v;
                            else
                            if(n.equals("prefs[level]"))
                                AppPreferences.prozKudozQuestionsLevel=v;
                            else
                            if(n.equals("prefs[status]"))
                                AppPreferences.prozKudozQuestionsStatus=v;
                            else
                            if(n.equals("prefs[personal]"))
                                AppPreferences.prozKudozQuestionsPersonal=v;
                            else
                            if(n.equals("prefs[questions_per_page]"))
                                AppPreferences.prozKudozQuestionsPerPage=v;
                            else
                            if(n.equals("update"))
                                AppPreferences.prozKudozQuestionsUpdate=v;
                        }

                        // This handler runs on the JavaFX thread, while the frame belongs to
                        // Swing, so closing is queued on the Swing event thread after all values
                        // are stored.
                        SwingUtilities.invokeLater(
                            new Runnable() {
                            @Override
                            public void run() {
                                closeFrame();
                            }
                        });
                    }
                };

                // The OK input carries id "button" in the markup. It is cast to EventTarget to
                // attach a DOM click listener in the bubbling phase.
                Document doc = webPane.getBrowser().getEngine().getDocument();
                Element el = doc.getElementById("button");
                ((EventTarget) el).addEventListener("click", listener, false);
                // preselect the fields
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[0].value='"+AppPreferences.prozKudozQuestionsLangs+"'");
                // Each index here must match the position of the matching select in the markup
                // built by the constructor; index 1 is prefs[fields], and so on through index 6
                // for update.
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[1].value='"+AppPreferences.prozKudozQuestionsFields+"'");
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[2].value='"+AppPreferences.prozKudozQuestionsLevel+"'");
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[3].value='"+AppPreferences.prozKudozQuestionsStatus+"'");
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[4].value='"+AppPreferences.prozKudozQuestionsPersonal+"'");
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[5].value='"+AppPreferences.prozKudozQuestionsPerPage+"'");
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[6].value='"+AppPreferences.prozKudozQuestionsUpdate+"'");
            }
        });
    }

    /**
     * The question fetch is started before the close event so that it reads the preferences just
     * stored.
     */
    private void closeFrame() {
        proz.getQuestions();
        // Dispatching WINDOW_CLOSING runs the frame's normal close handling and its window
        // listeners, as if the user had closed it.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Reads the whole page with a plain GET (no post body), cuts out the kudoz_ask form, and loads
     * it, wrapped in a centred table, into the web view. Any exception is printed and the reader
     * is still closed in the finally block.
     */
    private void loadForm() {
        String request = "http://www.proz.com/ask";
        BufferedReader in = null;
        try {
            String post = null;
            url = new URL(request);
            String form = null;
            StringBuilder line = new StringBuilder();
            in = getBufferedReader(url, post);
            String eline;
            while ((eline = in.readLine()) != null) {
                line.append(eline);
                line.append("\n");
            }
            // The slice runs from the start of the form's opening tag through the end of its
            // closing tag: with the tag at 1000 and "</form>" at 1500, substring(1000, 1507)
            // includes all 7 characters of the closing tag.
            int i = line.indexOf("<form name=\"kudoz_ask\"");
            if (i != -1) {
                int j = line.indexOf("</form>", i);
                if (j != -1) {
                    form = line.substring(i, j + 7);
                }
            }
            // If either marker is missing, form stays null, and StringBuilder.append(String) then
            // writes the text "null" in its place.
            StringBuilder sb = new StringBuilder();
            sb.append("<html><body>");
            sb.append("<table width=\"100%\"> <tbody><tr> <td align=\"center\" valign=\"top\"> <br>");
            sb.append(form);
            sb.append("</tbody></table>");
            sb.append("</body></html>");
            webPane.getBrowser().loadHTML(sb.toString());
        } catch (Exception er) {
            er.printStackTrace();
        } finally {
            closeConnection(in);
        }
    }

    /**
     * Takes null when the reader was never opened, because the request failed first. Close errors
     * are printed rather than thrown, so they never hide the caller's outcome.
     */
    private void closeConnection(BufferedReader in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the browser pane, the window layout and the placement; it must run before anything
     * touches webPane.
     */
    private void createView() {
        webPane = new WebPane(new Browser(true));
        // Fires on every document change; null documents are skipped so that setOKAction only runs
        // when there is a page to wire.
        webPane.getBrowser().getEngine().documentProperty().addListener(new ChangeListener<Document>() {
            @Override
            public void changed(ObservableValue<? extends Document> ov, Document oldValue, Document newValue) {
                if (null != newValue) {
                    setOKAction();
                }
            }
        });
        // Manage frame
        setTitle("KudoZ Questions");
        // The web view fills the centre of a BorderLayout, so it takes all the frame's space.
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(webPane, BorderLayout.CENTER);
        // Both listeners have empty bodies, so closing and focus changes follow the frame's
        // default behaviour only.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
            }
        });
        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
            }
        });
        // place us
        java.awt.Dimension frmSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        setSize(500, 250);
        Dimension dlgSize = getSize();
        // The main view must be showing on screen, since getLocationOnScreen throws otherwise.
        Point loc = topui.getLocationOnScreen();
        // The frame is centred on the screen, then offset by the main view's position. Example: a
        // 1920x1080 screen with the main view at (100,50) gives x=(1920-500)/2+100=810 and
        // y=(1080-250)/2+50=465.
        setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        setVisible(true);
    }

    /**
     * Opens the connection with a browser-like User-Agent and writes the post body only when one
     * is given. For HTTP it follows 3xx responses itself by calling this method again with the
     * same post. It returns a reader in the server's declared content encoding, or UTF-8 when none
     * is given.
     */
    protected BufferedReader getBufferedReader(URL page, String post) throws IOException {
        URLConnection conn = page.openConnection();
        conn.setRequestProperty("User-Agent", "Mozilla 5.0");
        conn.setDoOutput(true);

        if (post != null) {
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(post);
            out.close();
        }

        // Automatic redirects are turned off so that each 3xx response is seen here and followed
        // explicitly.
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection hconn = (HttpURLConnection) conn;
            hconn.setInstanceFollowRedirects(false);
            // Asking for the response code sends the request and reads the status line.
            int response = hconn.getResponseCode();
            boolean redirect = (response >= 300 && response <= 399);

            if (redirect) {
                String loc = conn.getHeaderField("Location");
                // A Location starting with http is taken as absolute. Anything else is resolved
                // against the current page, so "/x" keeps the current scheme and host with path
                // /x.
                if (loc.startsWith("http", 0)) {
                    page = new URL(loc);
                } else {
                    page = new URL(page, loc);
                }
                return getBufferedReader(page, post);
            }
        }

        // When the header is absent, UTF-8 is used, so the reader always has a charset to decode
        // with.
        String enc = conn.getContentEncoding();
        if (enc == null) {
            enc = "UTF-8";
        }
        InputStream in = conn.getInputStream();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(in, enc));
        return r;
    }
}
