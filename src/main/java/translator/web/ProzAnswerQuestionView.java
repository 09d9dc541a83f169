/*
 * Shows an answer form for a terminology question in an embedded browser window, reads the
 * filled-in fields back through the page's DOM and scripts, and hands a JSON payload to the Proz
 * object. The constructor only builds the form HTML from a record of id, target language and
 * source term. setMainView must be called next: it creates and places the window, then loads the
 * HTML. Each load fires a document listener that attaches the submit click handler. That handler
 * checks the required fields, stores the peer-comment choice in AppPreferences, builds the payload
 * and, on the Swing thread, sends it and closes the frame.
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

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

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
 * Form for answering a ProZ KudoZ question.
 */
public class ProzAnswerQuestionView extends JFrame {

    /**
     * Main window, used only to place this frame on screen; null until setMainView runs.
     */
    private MainView topui;
    /**
     * Browser pane hosting the form; created in createView, so it is null before setMainView.
     */
    private WebPane webPane;

    /**
     * Complete form markup, built once in the constructor and loaded by showAnswerForm.
     */
    private String html;

    /**
     * Receives the finished JSON payload together with id when the answer is submitted.
     */
    private Proz proz;
    /**
     * Question id from record[0], passed unchanged to answerKudoZQuestion.
     */
    private String id;
    /**
     * Written between plain quotes into the payload's language field.
     */
    private String targetLanguage;
    /**
     * Pre-fills the source_term box in escaped form, and must be non-blank for the required-field
     * check to pass.
     */
    private String sourceTerm;

    /**
     * record must hold at least three entries, in the order id, target language, source term; a
     * shorter array throws ArrayIndexOutOfBoundsException. No window appears until setMainView.
     */
    public ProzAnswerQuestionView(final Proz proz, final String[] record) {

        this.proz = proz;

        this.id = record[0];
        this.targetLanguage = record[1];
        this.sourceTerm = record[2];

        String peerComments;
        // The checkbox starts ticked when the stored preference is set, so the choice saved on the
        // last submit carries over to this form.
        if (AppPreferences.prozKudozAnswerQuestionPeerComments) {
            peerComments = " checked=\"\" ";
        } else {
            peerComments = "";
        }

        // Names and ids in this markup must match the strings the click handler in setOKAction
        // looks up: the select name fields[reply_confidence], the text input names,
        // answer_explanation, notify_peer_grade and submit_answer.
        html = "<html><head></head><body bgcolor=\"#EEEEEE\">"
		+ "<table valign=\"middle\" align=\"center\" class=\"standard\" id=\"answer_form\" cellpadding=\"5\" "
                + "cellspacing=\"1\" "
                + "style=\"border: 1px solid #00BCD4; font-family: verdana,arial,helvetica,sans-serif; "
                + "font-size:14px\" "
                + "rules=\"all\" "
                + "width=\"90%\"><tbody>"
                + "<form method=\"post\" name=\"kudoz_form\"></form>"
                + "<tr><td align=\"center\">"
                + "<a href=\"javascript:createInfoWindow('kudoz_edited_source_term', '1');\">"
                + "<img src=\"http://cdn1.proz.com/images/pftv6/info.gif\" border=\"0\" alt=\"You may enter your own version of the source term\" title=\"You may enter your own version of the source term\"></a> Source term:"
                + "</td><td> <input type=\"text\" name=\"source_term\" style=\"font-size:12pt;\" size=\"70\" maxlength=\"160\" onkeydown=\"textCounter(this.form.source_term,this.form.inputlength_source,100);\" onkeyup=\"textCounter(this.form.source_term,this.form.inputlength_source,100);\" value=\""
                + escapeAttribute(sourceTerm) + "\"></td></tr>"
                + "<tr><td width=\"300\" align=\"center\">Target term (required):</td><td><input type=\"text\" style=\"font-size:12pt;\" name=\"answer_term\" id=\"answer_term\" size=\"70\" maxlength=\"160\" value=\"\"></td></tr>"
                + "<tr><td width=\"300\" align=\"center\">"
                + "<a href=\"javascript:createInfoWindow('kudoz_confidence_own', '1');\">"
                + "<img src=\"http://cdn1.proz.com/images/pftv6/info.gif\" border=\"0\" alt=\"How sure are you of your answer?\" title=\"How sure are you of your answer?\"></a> "
                + "Your confidence level (required):</td><td><select name=\"fields[reply_confidence]\" id=\"reply_confidence\"><option value=\"\">Please select</option><option value=\"5\"> Highest - I am sure</option><option value=\"4\"> High</option><option value=\"3\"> Medium</option><option value=\"2\"> Low</option><option value=\"1\"> Lowest - I am guessing</option></select></td></tr>"
                + "<tr><td width=\"300\" align=\"center\">Explanation (required):</td><td><textarea autofocus name=\"fields[answer_explanation]\" id=\"answer_explanation\" style=\"font-size:12pt;\" cols=\"70\" rows=\"6\" wrap=\"virtual\"></textarea></td></tr>"
                + "<tr><td align=\"center\">Example sentence(s):</td><td><input type=\"text\" name=\"fields[example_sent1]\" id=\"answer_example1\" size=\"70\" value=\"\" maxlength=\"255\"><br><input type=\"text\" name=\"fields[example_sent2]\" id=\"answer_example2\" size=\"70\" value=\"\" maxlength=\"255\"><br></td></tr>"
                + "<tr><td align=\"center\">"
                + "<a href=\"javascript:createInfoWindow('kudoz_references', '1');\">"
                + "<img src=\"http://cdn1.proz.com/images/pftv6/info.gif\" border=\"0\" alt=\"Valid references\" title=\"Valid references\"></a> Web references:"
                + "</td><td><input type=\"text\" name=\"fields[reference_link1]\" id=\"reference_link1\" size=\"70\" value=\"\"> <br>"
                + "<input type=\"text\" name=\"fields[reference_link2]\" id=\"reference_link2\" size=\"70\" value=\"\"></td></tr>"
                + "<tr><td align=\"center\">Other options:</td><td><input type=\"checkbox\""
                + peerComments
                + "name=\"notify_peer_grade\" value=\"y\"> Notify me of peer comments</td></tr>"
                + "<tr><td bgcolor=\"#00BCD4\" align=\"center\" colspan=\"2\"><input type=\"submit\" style=\"width:150px\" id=\"submit_answer\" value=\"Submit answer\"><br></td></tr>"
                + "    </tbody></table>";
        
    }

    // escapes a value for use inside a double-quoted HTML attribute
    private static String escapeAttribute(String s) {
        // A null term comes back as null, and string concatenation in the constructor then writes
        // the text null into the value attribute.
        if (s == null) {
            return null;
        }
        // Ampersands are replaced first; done later, they would also turn the entities made by the
        // other replacements into &amp;quot; and the like. Example: a"b<c becomes a&quot;b&lt;c.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Call once after construction. topui is stored before createView runs because createView
     * reads it for positioning, and createView must come before showAnswerForm because it creates
     * webPane.
     */
    public void setMainView(final MainView topui) {
        
        this.topui = topui;
        createView();
        showAnswerForm();
    }
    
    private void showAnswerForm() {
        // Loading replaces the engine's document, which fires the listener registered in
        // createView and attaches the submit handler.
        webPane.getBrowser().loadHTML(html); 
    }

    private void createView() {

        webPane = new WebPane(new Browser(true));
        // After each load of a non-null document, the submit handler is attached to that new
        // document; a null document is skipped because there is nothing to look up in it.
        webPane.getBrowser().getEngine().documentProperty().addListener(new ChangeListener<Document>() {
            public void changed(ObservableValue<? extends Document> ov, Document oldValue, Document newValue) {
                if (null != newValue) {
		    setOKAction();
                }
            }
        });

        setTitle("Answer a KudoZ question");

	getContentPane().setLayout(new BorderLayout());
        
	getContentPane().add(webPane, BorderLayout.CENTER);

	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent evt) {
		}

	    });

        addWindowFocusListener(new WindowFocusListener(){
            
            @Override
            public void windowGainedFocus(WindowEvent e){
            }
            
            @Override
            public void windowLostFocus(WindowEvent e){
            }
                
        });

	// Screen size, used to centre the frame.
	Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();

	setSize(1100, 520);
	Dimension dlgSize = getSize();
    // topui must be showing on screen, or AWT throws IllegalComponentStateException here.
    Point loc = topui.getLocationOnScreen();

	// Centres the frame on the screen, then shifts it by the main view's screen position. Example:
	// a 1920x1080 screen, the 1100x520 frame and the main view at (100, 50) give (410+100, 280+50)
	// = (510, 330).
	setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, 
		    (frmSize.height - dlgSize.height) / 2 + loc.y);
		   
	setVisible(true);
    }

    /**
     * Opens a reader on the given page, sending the optional POST body and
     * following redirects manually.
     */
    protected BufferedReader getBufferedReader(URL page, String post) throws IOException {

        URLConnection conn = page.openConnection();
        conn.setRequestProperty("User-Agent", "Mozilla 5.0");

        // IMPORTANT!
        // This will change GET to POST
        conn.setDoOutput(true);

        // A body is written only when post is non-null. The writer is closed before the response
        // is read, so the request body is complete when it is sent.
        if (post != null) {
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(post);
            out.close();
        }

        // Redirect handling applies only to HTTP connections; other URL types are read directly.
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection hconn = (HttpURLConnection)conn;
            // Automatic redirects are turned off so that a 3xx response reaches this code and the
            // body can be sent again to the new location.
            hconn.setInstanceFollowRedirects(false);
            int response = hconn.getResponseCode();
            // Any status from 300 to 399 counts as a redirect.
            boolean redirect = (response >= 300 && response <= 399);

            //
            // In case of a redirect, we want to actually do the request on the
            // redirected url. This, however, won't automatically transfer
            // POST parameters so we need to do that manually.
            //
            if (redirect) {
                String loc = conn.getHeaderField("Location");

                // A Location starting with http replaces the page. Anything else is resolved
                // against the current page, so a path such as /next is taken on the current host.
                if (loc.startsWith("http", 0)) {
                    page = new URL(loc);
                } else {
                    page = new URL(page, loc);
                }

                // The recursive call sends the same POST body to the new URL and returns whatever
                // reader that request yields.
                return getBufferedReader(page, post);
            }
        }

        // The header value, or UTF-8 when it is absent, is used as the reader's charset name.
        String enc = conn.getContentEncoding();

        if (enc == null) {
            enc = "UTF-8";
        }

        InputStream in = conn.getInputStream();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, enc));
        return r;
    }

    /**
     * Attaches the submit button's click handler from the JavaFX thread, which is the thread
     * allowed to touch the engine and its DOM. It runs after every document load and looks up
     * submit_answer in the new document.
     */
    private void setOKAction() {

        Platform.runLater(new Runnable() {
                public void run() {

                // On click, collects the field values, checks the required ones and builds the
                // payload; nothing is sent if the check fails.
                EventListener listener = new EventListener() {
                    @Override
                    public void handleEvent(Event evt) {
            
                    // Fields start as empty strings, so an input missing from the page counts as
                    // blank.
                    String answerTerm = "";
                    String confidence = "";
                    String example1 = "";
                    String example2 = "";
                    String reference1 = "";
                    String reference2 = "";

                    Document doc = webPane.getBrowser().getEngine().getDocument();

                    // first handle the select element
                    NodeList els = doc.getElementsByTagName("select");
                    for (int i = 0; i < els.getLength(); i++){
                        // Values are read through script because the DOM attribute holds the
                        // initial markup, not what the user typed or chose. Index i lines up with
                        // the script's list because both list the same elements in document order.
                        String v = (String)webPane.getBrowser().getEngine()
                            .executeScript("document.getElementsByTagName('select')[" + i + "].value");
                        String n = (String)webPane.getBrowser().getEngine()
                            .executeScript("document.getElementsByTagName('select')[" + i + "].name");

                        // Only the select named fields[reply_confidence] is kept. Its Please
                        // select option has an empty value, which leaves confidence blank and
                        // fails the check below.
                        if (n.equals("fields[reply_confidence]")) {
                            confidence = v;
                        }
                    }

                    els = doc.getElementsByTagName("input");
                    for (int i = 0; i < els.getLength(); i++){
                        Element elem = (Element)els.item(i);

                        // type is read from the markup attribute, so only inputs declared as
                        // checkbox or text are handled and the submit button is passed over.
                        String s = elem.getAttribute("type");
                        if (s.equals("checkbox")) {
                            Boolean c = (Boolean)webPane.getBrowser().getEngine()
                                .executeScript("document.getElementsByTagName('input')[" + i + "].checked");								
                            String name = (String)webPane.getBrowser().getEngine()
                                .executeScript("document.getElementsByTagName('input')[" + i + "].name");
                            // The preference follows the box, so ticking or unticking it applies
                            // to this answer and carries over to later ones.
                            if (name.equals("notify_peer_grade")) {
                                String v = (String)webPane.getBrowser().getEngine()
                                    .executeScript("document.getElementsByTagName('input')[" + i + "].value");
                                // The preference is set only when the box is ticked and its value
                                // is y; any other state clears it.
                                if (c && v.equals("y")) {
                                    AppPreferences.prozKudozAnswerQuestionPeerComments = true;
                                } else {
                                    AppPreferences.prozKudozAnswerQuestionPeerComments = false;
                                }
                            }
                        } else if (s.equals("text")) {
                            String v = (String)webPane.getBrowser().getEngine()
                                .executeScript("document.getElementsByTagName('input')[" + i + "].value");
                            String n = (String)webPane.getBrowser().getEngine()
                                .executeScript("document.getElementsByTagName('input')[" + i + "].name");

                            if (n.equals("source_term")) {
                                // the edited source term is not sent with the answer
                            } else if (n.equals("answer_term")) {
                                answerTerm = v;
                            } else if (n.equals("fields[example_sent1]")) {
                                example1 = v;
                            } else if (n.equals("fields[example_sent2]")) {
                                example2 = v;
                            } else if (n.equals("fields[reference_link1]")) {
                                reference1 = v;
                            } else if (n.equals("fields[reference_link2]")) {
                                reference2 = v;
                            }
                        }
                    }

                    // The explanation is a textarea, not an input, so it is read separately by its
                    // id.
                    String explanation = (String)webPane.getBrowser().getEngine()
                        .executeScript("document.getElementById('answer_explanation').value");

                    // obligatory fields
                    if (sourceTerm == null ||
                        sourceTerm.trim().length() == 0 ||
                        answerTerm.trim().length() == 0 || 
                        explanation.trim().length() == 0 ||
                        confidence.trim().length() == 0) {
		    
                        Alert alert = new Alert(Alert.AlertType.INFORMATION, "Please provide the required information.", new ButtonType[] {});
                        alert.showAndWait();                            
                        // Returning leaves the form open with its entries intact so the user can
                        // fill in the rest.
                        return;
                    }

                    // build the JSON request payload
                    StringBuilder request = new StringBuilder();
                    request.append("{");

                    request.append("\"confidence\": ");
                    // confidence goes in unquoted, so the payload holds a bare number from the
                    // option values 1 to 5, such as 4.
                    request.append(confidence);
                    request.append(", ");

                    request.append("\"translated_term\": ");
                    // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes
                    // and control characters inside the text.
                    answerTerm = JSONObject.quote(answerTerm);
                    request.append(answerTerm);
                    request.append(", ");

                    request.append("\"language\": ");
                    request.append("\"");
                    request.append(targetLanguage);
                    request.append("\", ");

                    request.append("\"explanation\": ");
                    explanation = JSONObject.quote(explanation);
                    request.append(explanation);
                    request.append(", ");

                    // reference URLs
                    if (reference1.length() > 0 || reference2.length() > 0) {
                        request.append("\"reference_urls\": [");

                        // A comma goes between entries only when both are present, so one
                        // reference gives ["a"] and two give ["a","b"]. The trailing ", " after
                        // the list keeps the next key valid.
                        if (reference1.length() > 0) {

                            if (reference1.startsWith("www")) {
                                reference1 = "http://" + reference1;
                            }

                            reference1 = JSONObject.quote(reference1);
                            request.append(reference1);

                            if (reference2.length() > 0) {
                                //end first element
                                request.append(",");
                            }
                        }

                        if (reference2.length() > 0) {

                            if (reference2.startsWith("www")) {
                                reference2 = "http://" + reference2;
                            }

                            reference2 = JSONObject.quote(reference2);
                            request.append(reference2);
                        }

                        request.append("], ");
                    }

                    // example sentences
                    if (example1.length() > 0 || example2.length() > 0) {
                        request.append("\"example_sentences\": [");

                        // Same layout as the references; the whole list is left out when both
                        // sentences are empty.
                        if (example1.length() > 0) {
                            example1 = JSONObject.quote(example1);
                            request.append(example1);

                            if (example2.length() > 0) {
                                //end first element
                                request.append(",");
                            }
                        }

                        if (example2.length() > 0) {
                            example2 = JSONObject.quote(example2);
                            request.append(example2);
                        }

                        request.append("], ");
                    }

                    // definition is always written as null and starts the fixed tail of the
                    // payload, which is why each optional block above ends with a comma.
                    request.append("\"definition\": null");
                    request.append(", ");
                    request.append("\"notify_of_peer_review\": ");
                    // Reads the preference that was just updated from the checkbox earlier in this
                    // handler.
                    if (AppPreferences.prozKudozAnswerQuestionPeerComments) {
                        request.append("true");
                    } else {
                        request.append("false");
                    }

                    request.append("}");

                    // Final copy so that the inner Runnable can capture it.
                    final String s = request.toString();

                    // The click handler runs on the JavaFX thread, so sending and closing are
                    // passed to the Swing thread, which owns the frame.
                    SwingUtilities.invokeLater(new Runnable(){
                            @Override
                            public void run() {
                                // The frame closes as soon as answerKudoZQuestion returns.
                                proz.answerKudoZQuestion(s, id);
                                closeFrame();
                            }
                        });

                    return;
                    }};

		    
                // The document here is the one just loaded. If it lacks submit_answer, el is null
                // and adding the listener throws NullPointerException.
                Document doc = webPane.getBrowser().getEngine().getDocument();
                Element el = doc.getElementById("submit_answer");
		    
                ((EventTarget) el).addEventListener("click", listener, false);
                }
	    
            });
    }

    private void closeFrame() {
        // A closing event is posted instead of calling dispose, so registered window listeners run
        // and the frame's default close operation decides what happens to it.
        this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

}
