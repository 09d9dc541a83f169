/*
 * Builds a Swing window that hosts a browser pane showing a locally generated HTML question form,
 * prefilled from a question object and from saved AppPreferences values. The constructor only
 * assembles the HTML. setMainView must be called next: it builds the window and loads the page.
 * Each loaded document triggers setOKAction on the JavaFX thread, which hooks the submit button
 * and preselects the dropdowns. On submit, the form values are read back through script, written
 * into AppPreferences, checked, and serialized to a JSON string. That string is passed to
 * proz.askKudoZQuestion on the Swing thread, and the window then closes.
 */
package translator.web;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;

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
import org.json.JSONObject;

/**
 * A view where the user essentially fills out the information
 * that would normally fill on the ProZ web site.
 *
 */
public class ProzAskQuestionView extends JFrame
{
    /**
     * Set by setMainView and used by createView to position this window relative to it, so it must
     * be set before createView runs.
     */
    private MainView topui;
    /**
     * Assigned only by loadForm, which builds it from a fixed request address.
     */
    private URL url;
    private WebPane webPane;
    /**
     * Complete form page built once by the constructor; showAskForm loads it into the browser.
     */
    private String html;
    /**
     * Language names from the question; setOKAction looks them up as keys in languageCodes to get
     * the option value to preselect.
     */
    private String sourceLang;
    private String targetLang;
    /**
     * Raw map whose keys are cast to String as the visible option text and whose values are cast
     * to String as the submitted option value.
     */
    private Map languageCodes;
    private Proz proz;

    /**
     * Converts the three maps from proz into option lists, chooses which level radio starts
     * checked, and splices everything into the html field; options follow each map's iteration
     * order.
     */
    public ProzAskQuestionView(Proz proz, ProzAskQuestion question)
    {
        this.proz = proz;
        this.languageCodes = proz.getLanguageCodesMap();
        // Each entry with key K and value V becomes <option value="V">K</option>, so the code, not
        // the display name, is what the form submits.
        StringBuilder htmlLangs = new StringBuilder();
        Set set = languageCodes.entrySet();
        Iterator iterator = set.iterator();
        while(iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            String val = (String)entry.getValue();
            htmlLangs.append("<option value=\"");
            htmlLangs.append(val);
            htmlLangs.append("\">");
            htmlLangs.append(key);
            htmlLangs.append("</option>");
        }
        //General disciplines
        StringBuilder htmlGenDisc = new StringBuilder();
        // Discipline maps are read the other way round from the language map: the Integer key
        // becomes the option value and the String value becomes the label; a non-Integer key
        // throws ClassCastException at the cast.
        Map gdisc = proz.getGeneralDisciplinesMap();
        Set set3 = gdisc.entrySet();
        Iterator iterator1 = set3.iterator();
        while(iterator1.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator1.next();
            int key = (Integer)entry.getKey();
            String val = (String)entry.getValue();
            htmlGenDisc.append("<option value=\"");
            htmlGenDisc.append(key);
            htmlGenDisc.append("\">");
            htmlGenDisc.append(val);
            htmlGenDisc.append("</option>");
        }
        
        //Specific disciplines
        StringBuilder htmlSpecDisc = new StringBuilder();
        Map sdisc = proz.getSpecificDisciplinesMap();
        Set set2 = sdisc.entrySet();
        Iterator iterator2 = set2.iterator();
        while(iterator2.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator2.next();
            int key = (Integer)entry.getKey();
            String val = (String)entry.getValue();
            htmlSpecDisc.append("<option value=\"");
            htmlSpecDisc.append(key);
            htmlSpecDisc.append("\">");
            htmlSpecDisc.append(val);
            htmlSpecDisc.append("</option>");
        }
        
        // A true preference marks PRO as checked, and false marks Non-PRO, so exactly one radio in
        // the level group starts selected.
        String easyBox;
        String proBox;
        if(AppPreferences.prozKudozAskQuestionLevel)
        {
            easyBox = "<input type=radio name=\"level\" "
                    + "value=\"easy\">";
            proBox = "<input type=radio name=\"level\" "
                    + "value=\"pro\" checked=\"checked\">";
        }
        else{
            easyBox = "<input type=radio name=\"level\" "
                    + "value=\"easy\" checked=\"checked\">";
            proBox = "<input type=radio name=\"level\" "
                    + "value=\"pro\">";
        }
        // Term and context are inserted through escapeHtml, so quotes or angle brackets in them
        // cannot end the attribute or textarea early.
        String term = question.getTerm();
        String context = question.getContext();
        this.sourceLang = question.getSourceLanguage();
        this.targetLang = question.getTargetLanguage();
        // setOKAction addresses the five select elements by index, so their order here (from, to,
        // disc, disc_spec_id, asker_lang) must stay fixed. It also finds the submit button, the
        // write-in field and the context by their ids submit_question2, write_in_further and
        // term_context. Each list starts with an empty-valued option, so a missing code leaves the
        // choice blank. For asker_lang that blank option is Any, which leaves preferred_language
        // out of the request.
        this.html = "<html><head></head><body bgcolor=\"#EEEEEE\"><table align=\"center\" "
+"class=\"standard\" id=\"answer_form\" cellpadding=\"5\" cellspacing=\"1\" "
+"style=\"border: 1px solid #00BCD4; font-family: verdana,arial,helvetica,sans-serif; "
+"font-size:14px\" rules=\"all\" width=\"90%\"> <tbody><form name=\"kudoz_ask\" "
+"method=post><tr> <td  align=\"center\">Languages </td> "
+"<td align=\"left\"> <select name=\"from\" id=\"from\"> "
+"<option value=\"\"></option>" + htmlLangs.toString()+" </select>&nbsp;&nbsp;<b>&gt;</b>&nbsp;&nbsp; "
+"<select name=\"to\" id=\"to\"> <option value=\"\"></option>" + htmlLangs.toString()+" </select> </td> </tr> "
+"<tr> <td align=\"center\">Field (broad)<br />(Required) "
+"<a href=\"javascript:createInfoWindow('kz_disc', '1');\"><img src=\"http://cdn1.proz.com/images/pftv6/info.gif\" "
+"border=\"0\" alt=\"Determining general field\" title=\"Determining general field\"></a>"
+" </td> <td align=\"left\"> <select name=disc size=1> "
+"<option value=\"\"> - Select - </option>"+htmlGenDisc.toString()+" </select> "
+"</td> </tr> <tr> <td align=\"center\">Field (specific)<br />"
+"(Required)<a href=\"javascript:createInfoWindow('kz_disc_spec', '1');\">"
+"<img src=\"http://cdn1.proz.com/images/pftv6/info.gif\" "
+"border=\"0\" alt=\"Determining specific field\" title=\"Determining specific field\""
+"></a> </td> <td align=\"left\"> <select name=\"disc_spec_id\">"
+"<option value=\"\">- Select -</option>"+htmlSpecDisc.toString()+"</select> "
+"</td> </tr> <tr> <td align=\"center\">Write-in field<br />(For further specification) "
+"<a href=\"javascript:createInfoWindow('kz_disc_writein', '1');\"><img "
+"src=\"http://cdn1.proz.com/images/pftv6/info.gif\" border=\"0\" alt=\"Writing in more specific category\" "
+"title=\"Writing in more specific category\"></a> </td> <td align=\"left\"><input type=\"text\" "
+"name=\"disc_specific\" size=\"60\" maxlength=\"255\" id=\"write_in_further\" "
+"value=\""+escapeHtml(AppPreferences.prozKudozAskQuestionWriteInDiscipline)+"\"></td> </tr> "
+"<tr> <td align=\"center\"> <b>Term or phrase</b> </td> <td align=\"left\">"
+" <input type=text name=\"fields[term]\" style=\"font-size:12pt;\" size=\"80\" maxlength=\"160\""
+" id=\"term\" value=\"" + escapeHtml(term) + "\"> </td> </tr> "
+"<tr> <td align=\"center\">Explanation / Context<br />(Required)</td> <td align=\"left\"> "
+"<textarea autofocus name=\"fields[term_context]\" style=\"width:100%;height:150px;font-size:12pt;\""
+" wrap=\"virtual\" id=\"term_context\">"+escapeHtml(context)+"</textarea></td></tr> <tr "
+"id=\"level_div\"> <td  align=\"center\">Level <a href=\"javascript:createInfoWindow('easy_vs_pro'"
+", '1');\"><img src=\"http://cdn1.proz.com/images/pftv6/info.gif\" border=\"0\" "
+"alt=\"How to decide between PRO and Non-PRO\" title=\"How to decide between PRO and Non-PRO\"></a> "
+"</td> <td align=\"left\"> <label>"+proBox+"PRO - a question that "
+"is suitable for professional translators</label> <br> <label>"+easyBox+"Non-PRO - a question that "
+"can be answered by any bilingual person without the aid of a dictionary "
+"</label> </td> </tr> <tr id=\"preferred_div\"> <td  align=\"center\">Language preferred"
+"<br />(For answer explanations)  <a href=\"javascript:createInfoWindow('kudoz_lang_expl', "
+"'1');\"><img src=\"http://cdn1.proz.com/images/pftv6/info.gif\" border=\"0\" alt=\"What is this?"
+"\" title=\"What is this?\"></a> </td> <td align=\"left\"><select "
+"name=asker_lang> <option value=>Any</option>"+htmlLangs.toString()+" </select> </td"
+"> </tr><tr> <td bgcolor=\"#00BCD4\" align=\"center\" colspan=2> "
+"<input type=\"submit\" name=\"submit_question\" id=\"submit_question2\" "
+"value=\"Ask a KudoZ question\"> </td> </tr></form></tbody></table></body></html>";
    }  
    
    /**
     * Escapes text inserted into the form's HTML; null stays null.
     */
    private static String escapeHtml(String text)
    {
        // Because null is returned unchanged, a null term or context reaches the HTML
        // concatenation and shows up in the form as the text null.
        if(text == null)
            return null;
        // The ampersand is replaced first; doing it later would re-escape the entities produced by
        // the other replacements, e.g. "<" would end up as "&amp;lt;".
        return text.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }
    
    /**
     * Order matters: createView needs topui for positioning and creates webPane, which showAskForm
     * uses next. Calling this twice builds a second pane and a second document listener.
     */
    public void setMainView(MainView topui)
    {
        this.topui = topui;
        createView();
        showAskForm();
    }
    
    /**
     * Loading the HTML replaces the engine's document, which fires the listener added in
     * createView and so wires up the form.
     */
    private void showAskForm()
    {
        webPane.getBrowser().loadHTML(html);
    }
    
    /**
     * Fetches a remote page with a plain GET, since post stays null. It cuts out the text from the
     * kudoz_ask form start tag through its closing tag and shows that inside a wrapper page. Any
     * failure is printed, and the reader is closed in finally either way.
     */
    private void loadForm()
    {
        String request = "http://www.proz.com/ask";
        BufferedReader in = null;        
        try
        {
            String post = null;
            url = new URL(request);
            String form = null;
            StringBuilder line = new StringBuilder();
            in = getBufferedReader(url, post);
            String eline;
            while ((eline = in.readLine()) != null) 
            {
                line.append(eline);
                line.append ("\n");
            }            
            // The search for the closing tag starts at i, so an earlier form on the page is not
            // matched.
            int i = line.indexOf("<form name=\"kudoz_ask\"");
            if(i != -1)
            {
                int j = line.indexOf("</form>", i);
                if(j != -1)
                {
                    // Adding 7, the length of "</form>", keeps the closing tag: with i = 100 and j
                    // = 500 the substring spans 100 to 507. If either tag is missing, form stays
                    // null and the wrapper receives the text null.
                    form = line.substring(i, j + 7);
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("<html><body>");
            sb.append("<table width=\"100%\"> <tbody><tr> <td align=\"center\" valign=\"top\"> <br>");
            sb.append(form);
            sb.append("</tbody></table>");
            sb.append("</body></html>");
            System.out.println(sb.toString());
            webPane.getBrowser().loadHTML(sb.toString());            
        }
        catch(Exception er)
        {
            er.printStackTrace();
        }
        finally
        {
            closeConnection(in);
        }
    }
    
    /**
     * Closes the reader when one was opened; a failure while closing is printed and not rethrown,
     * so it cannot hide an earlier exception.
     */
    private void closeConnection(BufferedReader in)
    {
        try
        {
            if(in != null)
            {
                in.close();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Creates the browser pane, lays out the frame, then sizes, centers and shows it. The document
     * listener is attached before any page loads, so the first load is caught.
     */
    private void createView()
    {
        webPane = new WebPane(new Browser(true));
        webPane.getBrowser().getEngine().documentProperty().addListener(new ChangeListener<Document>() 
        {
                @Override
                public void changed(ObservableValue<? extends Document> ov, Document oldValue, Document newValue) 
                {                    
                    // The document property passes through null while a new page is being set, so
                    // only a real document triggers the wiring.
                    if (null != newValue)   //the page has been loaded
                    {                       
                        setOKAction(); 
                    }
                }
        });
        setTitle("Ask a KudoZ question");
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(webPane, BorderLayout.CENTER);     
        this.addWindowListener(new WindowAdapter()
        {
            // The closing and focus handlers are empty. Closing, including the one closeFrame
            // sends, is left to the frame's default close operation.
            @Override
            public void windowClosing(WindowEvent evt)
            {
            }
        });      
        this.addWindowFocusListener(new WindowFocusListener() 
        {
            @Override public void windowGainedFocus(WindowEvent e) 
            {
            }
            @Override public void windowLostFocus(WindowEvent e) 
            {
            }
        });
        // Centers a 1200 by 600 frame on the screen size and then offsets it by the main view's
        // position. For a 1920 by 1080 screen with the main view at (100, 50), x = 360 + 100 = 460
        // and y = 240 + 50 = 290. getLocationOnScreen throws if topui is not showing.
        Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
        this.setSize(1200, 600);
        Dimension dlgSize = this.getSize();
        Point loc = topui.getLocationOnScreen();
        this.setLocation((frmSize.width-dlgSize.width)/2 + loc.x, (frmSize.height-dlgSize.height)/2 + loc.y);
        this.setVisible(true);
    }
    
    /**
     * Opens the connection with a fixed User-Agent. A non-null post is written as the request
     * body, then the response is returned as a line reader. Redirects are followed by hand, with
     * the same body resent on each hop.
     */
    protected BufferedReader getBufferedReader(URL page, String post) 
                throws IOException
    {
        URLConnection conn = page.openConnection();
        conn.setRequestProperty("User-Agent","Mozilla 5.0");
        conn.setDoOutput(true);
        if(post != null)
        {
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(post);
            out.close();
        }
        
        if(conn instanceof HttpURLConnection)
        {
            HttpURLConnection hconn = (HttpURLConnection) conn;
            // Automatic redirect handling is turned off so the 3xx range can be detected below and
            // followed explicitly.
            hconn.setInstanceFollowRedirects(false);
            
            // Reading the response code sends the request, so any body must already have been
            // written above.
            int response = hconn.getResponseCode();
            boolean redirect = 
               (response >= HttpURLConnection.HTTP_MULT_CHOICE && 
                response <= 399);
            if(redirect)
            {
                // A Location starting with http (including https) is used as is. Any other value,
                // such as /ask?x=1, is resolved against the current page's address.
                String loc = conn.getHeaderField("Location");
                if(loc.startsWith("http", 0)) 
                {
                    page = new URL(loc);
                }
                else
                {
                  page = new URL(page, loc);
                }
                return getBufferedReader(page, post);
            }
        }
        
        // The reader's charset comes from the connection's reported content encoding, and falls
        // back to UTF-8 when none is reported.
        String enc = conn.getContentEncoding();
        if(enc == null)
        {
            enc = "UTF-8";
        }
                
        InputStream in = conn.getInputStream();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, enc));
        return r;
    }
    
    /**
     * Defers to the JavaFX thread, where the engine and its DOM may be touched. There it builds
     * the submit handler, attaches it to the button, and sets the five dropdowns from the question
     * languages and saved preferences.
     */
    private void setOKAction()
    {
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {       
                EventListener listener = new EventListener() 
                {
                    @Override
                    public void handleEvent(Event evt) 
                    {
                        //Read the selected languages and disciplines
                        String term = null;                        
                        // The DOM list only supplies the count. Each select's current value and
                        // name are read through script, so the user's live selection is what gets
                        // saved.
                        Document doc = webPane.getBrowser().getEngine().getDocument();
                        NodeList els = doc.getElementsByTagName("select");
                        for(int i = 0; i < els.getLength(); i++)
                        {
                            String v = (String)webPane.getBrowser().getEngine()
                                    .executeScript("document.getElementsByTagName('select')["+i+"].value");
                            String n = (String)webPane.getBrowser().getEngine()
                                    .executeScript("document.getElementsByTagName('select')["+i+"].name");
                            // Each recognized select name updates its matching preference field;
                            // selects with other names are skipped.
                            if(n.equals("from"))
                            {
                                AppPreferences.prozKudozAskQuestionSourceLanguage = v;
                            }
                            else if(n.equals("to"))
                            {
                                AppPreferences.prozKudozAskQuestionTargetLanguage = v;
                            }
                            else if(n.equals("disc"))
                            {
                                AppPreferences.prozKudozAskQuestionGeneralDiscipline = v;
                            }
                            else if(n.equals("disc_spec_id"))
                            {
                                AppPreferences.prozKudozAskQuestionSpecificDiscipline = v; 
                            }
                            else if(n.equals("asker_lang"))
                            {
                                AppPreferences.prozKudozAskQuestionAskerLanguage = v;
                            }
                        }
                        // Only radio and text inputs are examined. The checked level radio sets
                        // the level preference, and the text input named fields[term] supplies the
                        // term. The submit button has neither type and is ignored.
                        els = doc.getElementsByTagName("input");
                        for(int i = 0; i < els.getLength(); i++)
                        {
                            Element elem = (Element)els.item(i);
                            String s = elem.getAttribute("type");    
                            if(s.equals("radio"))
                            {
                                Boolean v = (Boolean)webPane.getBrowser().getEngine()
                                    .executeScript("document.getElementsByTagName('input')["+i+"].checked");
                                if(v)
                                {
                                    String n = (String)webPane.getBrowser().getEngine()
                                        .executeScript("document.getElementsByTagName('input')["+i+"].value"); 
                                    if(n.equals("pro"))
                                    {
                                        AppPreferences.prozKudozAskQuestionLevel = true;
                                    }
                                    else
                                    {
                                        AppPreferences.prozKudozAskQuestionLevel = false;
                                    }
                                }
                            }
                            else if(s.equals("text"))
                            {
                                String v = (String)webPane.getBrowser().getEngine()
                                    .executeScript("document.getElementsByTagName('input')["+i+"].value"); 
                                String n = (String)webPane.getBrowser().getEngine()
                                    .executeScript("document.getElementsByTagName('input')["+i+"].name");
                                if(n.equals("fields[term]"))
                                {
                                    term = v;
                                }
                            }
                        }
                        // The write-in field is read by id and saved before validation, like the
                        // other preferences.
                        String v = (String)webPane.getBrowser().getEngine()
                            .executeScript("document.getElementById('write_in_further').value");
                        AppPreferences.prozKudozAskQuestionWriteInDiscipline = v;
                        
                        String context = (String)webPane.getBrowser().getEngine()
                            .executeScript("document.getElementById('term_context').value");
                        // Preferences are already overwritten at this point, so an incomplete
                        // submission still keeps the user's choices for the next form.
                        // preventDefault stops the form's own post, and the alert blocks until it
                        // is dismissed.
                        if((term == null) || (term.trim().length() == 0) ||
                           (context.trim().length() == 0) ||
                           (AppPreferences.prozKudozAskQuestionSourceLanguage.length() == 0) ||
                           (AppPreferences.prozKudozAskQuestionTargetLanguage.length() == 0) ||
                           (AppPreferences.prozKudozAskQuestionGeneralDiscipline.length() == 0) ||
                           (AppPreferences.prozKudozAskQuestionSpecificDiscipline.length() == 0))
                        {
                            evt.preventDefault();
                            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Please provide the required information.");
                            alert.showAndWait();
                            return;
                        }
                        // Builds the JSON text by hand. Term, write-in and context go through
                        // JSONObject.quote, which adds the surrounding quotes and escapes.
                        // Language codes go inside literal quotes unchanged, and the discipline
                        // ids go in bare as numbers, e.g. {"source_term": "x", "language_pair":
                        // "A_B", "level": "pro", "disc_gen_id": 3, ...}.
                        StringBuilder request = new StringBuilder();
                        request.append("{");
                        request.append("\"source_term\": ");
                        term = JSONObject.quote(term);
                        request.append(term);    
                        request.append(", ");
                        request.append("\"language_pair\": ");
                        request.append("\"");
                        request.append(AppPreferences.prozKudozAskQuestionSourceLanguage)
                                .append("_")
                                .append(AppPreferences.prozKudozAskQuestionTargetLanguage);
                        request.append("\", ");
                        
                        request.append("\"level\": ");
                        request.append("\"");
                        if (AppPreferences.prozKudozAskQuestionLevel)
                        {
                            request.append("pro");
                        } 
                        else 
                        {
                            request.append("non-pro");
                        }
                        request.append("\", ");
                        // Optional keys are added only when non-empty. Every pair ends with ", "
                        // and is followed by at least context and the fixed flags, so no trailing
                        // comma remains.
                        if(AppPreferences.prozKudozAskQuestionAskerLanguage.length() > 0)
                        {
                            request.append("\"preferred_language\": ");
                            request.append("\"");
                            request.append(AppPreferences.prozKudozAskQuestionAskerLanguage);
                            request.append("\", ");
                        }
                        request.append("\"disc_gen_id\": ");
                        request.append(AppPreferences.prozKudozAskQuestionGeneralDiscipline);
                        request.append(", ");
                        request.append("\"disc_spec_id\": ");
                        request.append(AppPreferences.prozKudozAskQuestionSpecificDiscipline);
                        request.append(", ");
                        if(AppPreferences.prozKudozAskQuestionWriteInDiscipline.length() > 0)
                        {
                            request.append("\"disc_write_in\": ");
                            String s = JSONObject.quote(AppPreferences.prozKudozAskQuestionWriteInDiscipline);
                            request.append(s);
                            request.append(", ");
                        }
                        request.append("\"context\": ");
                        context = JSONObject.quote(context);
                        request.append(context);
                        request.append(", ");
                        // Fixed flags and null translator requirements sent with every question;
                        // the closing brace follows.
                        request.append("\"no_points\": false, \"may_offend\": false, \"from_test\": false, \"from_non_pro\": false, \"auto_close\": false, \"translator_requirements\": {\"native_language\": null, \"language_pair\": null, \"disc_level\": null, \"members_only\": null}");
                        request.append("}");
                        // A final copy is needed so the anonymous Runnable can capture it. The
                        // request and the closing run on the Swing thread because proz and this
                        // frame are Swing-side.
                        final String s = request.toString();
                        SwingUtilities.invokeLater
                        (
                            new Runnable() 
                            {
                                @Override
                                public void run()
                                {
                                    proz.askKudoZQuestion(s);
                                    closeFrame();
                                }
                            }
                        );
                    }
                };
                // Relies on the submit button id in the generated html; the click listener is
                // registered for the bubbling phase.
                Document doc = webPane.getBrowser().getEngine().getDocument();                
                Element el2 = doc.getElementById("submit_question2");
                ((EventTarget)el2).addEventListener("click", listener, false);
                // A language name with no code in the map becomes an empty string, which selects
                // the blank first option.
                String sl = (String)languageCodes.get(sourceLang);
                if(sl == null)
                    sl = "";
                String tl = (String)languageCodes.get(targetLang);
                if(tl == null)
                    tl = "";
                // Index-based preselection depends on the select order fixed in the constructor's
                // html. The saved values are placed inside single-quoted script literals.
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[0].value='"+sl+"'");
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[1].value='"+tl+"'");
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[2].value='"
                        +AppPreferences.prozKudozAskQuestionGeneralDiscipline+"'");
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[3].value='"
                     +AppPreferences.prozKudozAskQuestionSpecificDiscipline+"'");
                webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('select')[4].value='"
                     +AppPreferences.prozKudozAskQuestionAskerLanguage+"'");
            }
        });
    }

    /**
     * Sends a window-closing event instead of disposing directly, so closing here behaves the same
     * as the user closing the window.
     */
    private void closeFrame() 
    {
        this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }
}
