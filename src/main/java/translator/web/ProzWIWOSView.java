/*
 * Shows a Swing window holding an embedded browser pane that lists posts about what translators
 * are working on, plus an optional form for writing a new post, and turns clicks in that page into
 * calls on the Proz object. loadWiwos builds the whole page as one HTML string from the post list,
 * the draft message and AppPreferences, then loads it. Each new document fires the listener from
 * createView, which calls setOKAction to add the CSS and attach DOM listeners by element id. Page
 * reading happens on the JavaFX thread, and each Proz call is handed to the Swing thread with
 * invokeLater. setMainView must run before setWiwos, because only createView creates the pane that
 * loadWiwos writes into.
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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.web.WebEngine;
import javafx.stage.FileChooser;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

import translator.AppPreferences;
import translator.MainView;
import translator.browser.Browser;
import translator.browser.WebPane;
import org.json.JSONObject;

/**
 * A frame whose only content is the web pane. New post lists arrive through setWiwos, and each one
 * rebuilds the entire page instead of patching the old document.
 */
public class ProzWIWOSView extends JFrame {

    /**
     * Owner window; its screen position is the offset used to place this frame, so it must be set
     * before createView runs.
     */
    private MainView topui;
    /**
     * Created in createView and null until then; loadWiwos and every listener reach the browser
     * engine through it.
     */
    private WebPane webPane;
    /**
     * Supplies the draft message, language map, paging URLs and posted flag, and receives each
     * action the page triggers.
     */
    private Proz proz;
    /**
     * Raw list whose items are cast to ProzWIWOPost during rendering; its order is the order the
     * posts appear on the page.
     */
    private ArrayList wiwos;
    /**
     * Taken once from proz in the constructor; supplies the word count, percent complete and
     * languages prefilled in the compose form.
     */
    private ProzWIWOMessage wiwoMessage;
    /**
     * Set just before a new post is handed off. newWiwoListener returns at once while it is true,
     * and nothing in this class clears it, so one frame sends at most one new post.
     */
    private boolean wiwoSent = false;
    /**
     * Copied from the draft message on each render and reused as the wordcount field of a new
     * post, since the page shows the count but has no input for it.
     */
    private String wordCount;
    /**
     * Percent from the draft message; it is the starting value of the range slider and of its
     * label.
     */
    private String procentComplete;
    /**
     * Language codes sent in a new post. They stay empty until loadWiwos resolves both, and keep
     * their last values when a later render cannot resolve them.
     */
    private String sourceLanguageProz = "";
    private String targetLanguageProz = "";

    /**
     * Added as a style element to each loaded page by setOKAction rather than written into the
     * HTML string. triangle-right draws the blue speech bubble, with the pointer drawn by the
     * :after border trick; the left and right variants move the pointer to that side and are used
     * for posts and replies. button and button2 give grey and red button styles.
     */
    private static final String CSS =
            ".triangle-right {\n" +
                    "  position:relative;\n" +
                    "  padding:15px;\n" +
                    "  margin:0em 0 0em;\n" +
                    "  color:#fff;\n" +
                    "  background:#075698; /* default background for browsers without gradient support */\n" +
                    "  /* css3 */\n" +
                    "  background:-webkit-gradient(linear, 0 0, 0 100%, from(#2e88c4), to(#075698));\n" +
                    "  background:-moz-linear-gradient(#2e88c4, #075698);\n" +
                    "  background:-o-linear-gradient(#2e88c4, #075698);\n" +
                    "  background:linear-gradient(#2e88c4, #075698);\n" +
                    "  -webkit-border-radius:10px;\n" +
                    "  -moz-border-radius:10px;\n" +
                    "  border-radius:10px;\n" +
                    "}\n" +
                    "\n" +
                    "/* Variant : for top positioned triangle\n" +
                    "------------------------------------------ */\n" +
                    "\n" +
                    ".triangle-right.top {\n" +
                    "  background:-webkit-gradient(linear, 0 0, 0 100%, from(#075698), to(#2e88c4));\n" +
                    "  background:-moz-linear-gradient(#075698, #2e88c4);\n" +
                    "  background:-o-linear-gradient(#075698, #2e88c4);\n" +
                    "  background:linear-gradient(#075698, #2e88c4);\n" +
                    "}\n" +
                    "\n" +
                    "/* Variant : for left positioned triangle\n" +
                    "------------------------------------------ */\n" +
                    "\n" +
                    ".triangle-right.left {\n" +
                    "  margin-left:40px;\n" +
                    "  background:#075698;\n" +
                    "}\n" +
                    "\n" +
                    "/* Variant : for right positioned triangle\n" +
                    "------------------------------------------ */\n" +
                    "\n" +
                    ".triangle-right.right {\n" +
                    "  margin-right:40px;\n" +
                    "  background:#075698;\n" +
                    "}\n" +
                    "\n" +
                    "/* THE TRIANGLE\n" +
                    "------------------------------------------------------------------------------------------------------------------------------- */\n" +
                    "\n" +
                    ".triangle-right:after {\n" +
                    "  content:\"\";\n" +
                    "  position:absolute;\n" +
                    "  bottom:-20px; /* value = - border-top-width - border-bottom-width */\n" +
                    "  left:50px; /* controls horizontal position */\n" +
                    "  border-width:20px 0 0 20px; /* vary these values to change the angle of the vertex */\n" +
                    "  border-style:solid;\n" +
                    "  border-color:#075698 transparent;\n" +
                    "  /* reduce the damage in FF3.0 */\n" +
                    "  display:block;\n" +
                    "  width:0;\n" +
                    "}\n" +
                    "\n" +
                    "/* Variant : top\n" +
                    "------------------------------------------ */\n" +
                    "\n" +
                    ".triangle-right.top:after {\n" +
                    "  top:-20px; /* value = - border-top-width - border-bottom-width */\n" +
                    "  right:50px; /* controls horizontal position */\n" +
                    "  bottom:auto;\n" +
                    "  left:auto;\n" +
                    "  border-width:20px 20px 0 0; /* vary these values to change the angle of the vertex */\n" +
                    "  border-color:transparent #075698;\n" +
                    "}\n" +
                    "\n" +
                    "/* Variant : left\n" +
                    "------------------------------------------ */\n" +
                    "\n" +
                    ".triangle-right.left:after {\n" +
                    "  top:16px;\n" +
                    "  left:-40px; /* value = - border-left-width - border-right-width */\n" +
                    "  bottom:auto;\n" +
                    "  border-width:15px 40px 0 0; /* vary these values to change the angle of the vertex */\n" +
                    "  border-color:transparent #075698;\n" +
                    "}\n" +
                    "\n" +
                    "/* Variant : right\n" +
                    "------------------------------------------ */\n" +
                    "\n" +
                    ".triangle-right.right:after {\n" +
                    "  top:16px;\n" +
                    "  right:-40px; /* value = - border-left-width - border-right-width */\n" +
                    "  bottom:auto;\n" +
                    "  left:auto;\n" +
                    "  border-width:15px 0 0 40px; /* vary these values to change the angle of the vertex */\n" +
                    "  border-color:transparent #075698 ;\n" +
                    "}\n" +
                    ".pull-right {\n" +
                    "    float: right !important;\n" +
                    "}\n" +
                    ".pull-left {\n" +
                    "    float: left !important;\n" +
                    "}\n" +
                    "\n" +
                    ".list-inline {\n" +
                    "    padding-left: 0;\n" +
                    "    list-style: none;\n" +
                    "}\n" +
                    ".muted {\n" +
                    "    color: #999;\n" +
                    "}\n" +
                    "li {\n" +
                    "    float: left;\n" +
                    "}\n" +
                    ".button {\n" +
                    "-moz-box-shadow:inset 0px 1px 3px 0px #91b8b3;\n" +
                    "\t-webkit-box-shadow:inset 0px 1px 3px 0px #91b8b3;\n" +
                    "\tbox-shadow:inset 0px 1px 3px 0px #91b8b3;\n" +
                    "\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #768d87), color-stop(1, #6c7c7c));\n" +
                    "\tbackground:-moz-linear-gradient(top, #768d87 5%, #6c7c7c 100%);\n" +
                    "\tbackground:-webkit-linear-gradient(top, #768d87 5%, #6c7c7c 100%);\n" +
                    "\tbackground:-o-linear-gradient(top, #768d87 5%, #6c7c7c 100%);\n" +
                    "\tbackground:-ms-linear-gradient(top, #768d87 5%, #6c7c7c 100%);\n" +
                    "\tbackground:linear-gradient(to bottom, #768d87 5%, #6c7c7c 100%);\n" +
                    "\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#768d87', endColorstr='#6c7c7c',GradientType=0);\n" +
                    "\tbackground-color:#768d87;\n" +
                    "\t-moz-border-radius:5px;\n" +
                    "\t-webkit-border-radius:5px;\n" +
                    "\tborder-radius:5px;\n" +
                    "\tborder:1px solid #566963;\n" +
                    "\tdisplay:inline-block;\n" +
                    "\tcursor:pointer;\n" +
                    "\tcolor:#ffffff;\n" +
                    "\tfont-family:Arial;\n" +
                    "\tfont-size:15px;\n" +
                    "\tfont-weight:bold;\n" +
                    "\tpadding:6px 23px;\n" +
                    "\ttext-decoration:none;\n" +
                    "\ttext-shadow:0px -1px 0px #2b665e;\n" +
                    "}\n" +
                    ".button:hover {\n" +
                    "\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #6c7c7c), color-stop(1, #768d87));\n" +
                    "\tbackground:-moz-linear-gradient(top, #6c7c7c 5%, #768d87 100%);\n" +
                    "\tbackground:-webkit-linear-gradient(top, #6c7c7c 5%, #768d87 100%);\n" +
                    "\tbackground:-o-linear-gradient(top, #6c7c7c 5%, #768d87 100%);\n" +
                    "\tbackground:-ms-linear-gradient(top, #6c7c7c 5%, #768d87 100%);\n" +
                    "\tbackground:linear-gradient(to bottom, #6c7c7c 5%, #768d87 100%);\n" +
                    "\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#6c7c7c', endColorstr='#768d87',GradientType=0);\n" +
                    "\tbackground-color:#6c7c7c;\n" +
                    "}\n" +
                    ".button:active {\n" +
                    "\tposition:relative;\n" +
                    "\ttop:1px;\n" +
                    "}\n" +
                    ".button2 {\n" +
                    "\t-moz-box-shadow:inset 0px 1px 3px 0px #f7c5c0;\n" +
                    "\t-webkit-box-shadow:inset 0px 1px 3px 0px #f7c5c0;\n" +
                    "\tbox-shadow:inset 0px 1px 3px 0px #f7c5c0;\n" +
                    "\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #fc8d83), color-stop(1, #e4685d));\n" +
                    "\tbackground:-moz-linear-gradient(top, #fc8d83 5%, #e4685d 100%);\n" +
                    "\tbackground:-webkit-linear-gradient(top, #fc8d83 5%, #e4685d 100%);\n" +
                    "\tbackground:-o-linear-gradient(top, #fc8d83 5%, #e4685d 100%);\n" +
                    "\tbackground:-ms-linear-gradient(top, #fc8d83 5%, #e4685d 100%);\n" +
                    "\tbackground:linear-gradient(to bottom, #fc8d83 5%, #e4685d 100%);\n" +
                    "\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#fc8d83', endColorstr='#e4685d',GradientType=0);\n" +
                    "\tbackground-color:#fc8d83;\n" +
                    "\t-moz-border-radius:5px;\n" +
                    "\t-webkit-border-radius:5px;\n" +
                    "\tborder-radius:5px;\n" +
                    "\tborder:1px solid #d83526;\n" +
                    "\tdisplay:inline-block;\n" +
                    "\tcursor:pointer;\n" +
                    "\tcolor:#ffffff;\n" +
                    "\tfont-family:Arial;\n" +
                    "\tfont-size:15px;\n" +
                    "\tfont-weight:bold;\n" +
                    "\tpadding:6px 23px;\n" +
                    "\ttext-decoration:none;\n" +
                    "\ttext-shadow:0px -1px 0px #b23e35;\n" +
                    "}\n" +
                    ".button2:hover {\n" +
                    "\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #e4685d), color-stop(1, #fc8d83));\n" +
                    "\tbackground:-moz-linear-gradient(top, #e4685d 5%, #fc8d83 100%);\n" +
                    "\tbackground:-webkit-linear-gradient(top, #e4685d 5%, #fc8d83 100%);\n" +
                    "\tbackground:-o-linear-gradient(top, #e4685d 5%, #fc8d83 100%);\n" +
                    "\tbackground:-ms-linear-gradient(top, #e4685d 5%, #fc8d83 100%);\n" +
                    "\tbackground:linear-gradient(to bottom, #e4685d 5%, #fc8d83 100%);\n" +
                    "\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#e4685d', endColorstr='#fc8d83',GradientType=0);\n" +
                    "\tbackground-color:#e4685d;\n" +
                    "}\n" +
                    ".button2:active {\n" +
                    "\tposition:relative;\n" +
                    "\ttop:1px;\n" +
                    "}";

    /**
     * Stores the post list without rendering; no window or page exists until setMainView is
     * called.
     */
    public ProzWIWOSView(Proz proz, ArrayList wiwos) {
        this.proz = proz;
        this.wiwos = wiwos;
        // The draft message is created once here and read again on every render.
        this.wiwoMessage = proz.makeNewProzWiwoMessage();
    }

    /**
     * Must be the first call after construction: createView builds and shows the frame using
     * topui's position, and only then can loadWiwos load HTML into the pane.
     */
    public void setMainView(MainView topui) {
        this.topui = topui;
        createView();
        loadWiwos();
    }

    /**
     * Replaces the shown posts and rebuilds the whole page; valid only after setMainView has
     * created the pane, because loadWiwos dereferences webPane.
     */
    public void setWiwos(ArrayList wiwos) {
        this.wiwos = wiwos;
        loadWiwos();
    }

    /**
     * Builds the complete page in one StringBuilder: an optional compose form, a filter and search
     * bar, one table per post with its replies and reply box, and paging buttons. Loading it fires
     * setOKAction through the document listener. The element ids written here are the link to
     * setOKAction, which finds its targets by those exact ids and prefixes.
     */
    private void loadWiwos() {
        // Maps language names as shown in the draft to the codes sent in a new post; its values
        // are cast to String.
        Map languageMap = proz.getLanguageCodesMap();

        // Also stored in the field so that newWiwoListener can send the same count later.
        String wc = wiwoMessage.getWordCount();
        this.wordCount = wc;

        String pc = wiwoMessage.getProjectComplete();
        this.procentComplete = pc;

        String sourceLang = wiwoMessage.getSourceLanguage();

        String targetLang = wiwoMessage.getTargetLanguage();

        // Either URL may be null; a null URL leaves out the matching paging button at the bottom.
        String nextWiwosURL = proz.getNextWiwosURL();
        String previousWiwosURL = proz.getPreviousWiwosURL();

        // Once the user's post exists, the compose form is left out and only the list is rendered.
        boolean wiwoPosted = proz.isWiwoPosted();

        // The head is left empty here; the style sheet is added to it after loading.
        String htmlStart = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body bgcolor=\"#e1e1e1\" style=\"font-family: verdana,arial,helvetica,sans-serif;\">";
        String htmlEnd = "</body></html>";

        StringBuilder sb = new StringBuilder();

        if (!wiwoPosted) {

            sb.append("<table bgcolor=\"#f5f5f5\" align=\"center\" cellpadding=\"5\" cellspacing=\"1\" width=\"1000\" style=\"border: 1px outset white; margin-top:20px; font-size:14px\">");
            sb.append("<tr><td align=\"left\" valign=\"center\">");

            sb.append("<p id=\"para_share\" class=\"triangle-right bottom\" class=\"muted\" style=\"margin: 0px 300px 20px 0px;\">" +
                    "Share information about what you are working on to promote the work you do and track your project history over time.</p>");

            sb.append("</td>");
            sb.append("</tr>");

            sb.append("<tr>");
            sb.append("<td align=\"right\">");
            // This is a textarea, not an input element, so newWiwoListener's scan of input
            // elements does not see it and reads its text by the id comment instead.
            sb.append("<textarea autofocus name=\"fields[comment]\" style=\"width:100%;height:50px;font-size:16px;\" wrap=\"virtual\" id=\"comment\"></textarea>");
            sb.append("<div style=\"margin: 0px 0px 0px 0px\" align=\"right\" valign=\"center\">");
            sb.append("<ul class=\"list-inline pull-right\" style=\"margin: 2px 0px 0px 10px;\">");

            // The language pair is shown only when both names are non-empty, and only then are the
            // codes for the request resolved.
            if (sourceLang.length() > 0 && targetLang.length() > 0) {
                sb.append("<li class=\"muted\" style=\"margin-left: 10px; padding: 0;\">");
                sb.append(sourceLang);
                sb.append(" to ");
                sb.append(targetLang);
                sb.append("</li>");

                // A name missing from the map yields null, which moves on to the fallback pair
                // from AppPreferences when both of those are set. For example, if the map knows
                // the source name but not the target name, the fallback pair is used for both, not
                // a mix of the two.
                String s = (String) languageMap.get(sourceLang);
                String t = (String) languageMap.get(targetLang);
                if (s != null && t != null) {
                    sourceLanguageProz = s;
                    targetLanguageProz = t;
                } else if (AppPreferences.prozKudozAskQuestionSourceLanguage != null &&
                        AppPreferences.prozKudozAskQuestionTargetLanguage != null) {
                    sourceLanguageProz = AppPreferences.prozKudozAskQuestionSourceLanguage;
                    targetLanguageProz = AppPreferences.prozKudozAskQuestionTargetLanguage;
                }

            }

            // An empty count leaves out the words item; a count of "1200" renders as "1200 words".
            if (wc.length() > 0) {

                sb.append("<li class=\"muted\" style=\"margin-left: 10px; padding: 0;\">");
                sb.append(wc);
                sb.append(" ");
                sb.append("words");
                sb.append("</li>");
            }

            // The discipline comes from AppPreferences, and the same value is sent as the
            // discipline field when posting.
            if (AppPreferences.dbField != null && AppPreferences.dbField.length() > 0) {

                sb.append("<li class=\"muted\" style=\"margin-left: 10px; padding: 0;\">");
                sb.append(AppPreferences.dbField);
                sb.append("</li>");
            }

            sb.append("</div>");

            sb.append("<div style=\"margin: 20px 0px 0px 0px\" align=\"center\" valign=\"center\">");
            sb.append("<div align=\"center\" style=\"margin: 0px 10px 0px 0px; display: inline-block\">");

            // The label and slider start at the draft's percent. The inline onchange rewrites only
            // the label text, and newWiwoListener reads the slider's live value at post time by
            // its id procent_complete.
            sb.append("<label style=\"display: inline-block\" class=\"muted\" id=\"label_meter_complete\" for=\"meter_complete\">" + procentComplete +
                    "% complete</label><br>" +
                    "    <input id=\"procent_complete\" style=\"margin: 2px 0px 0px 0px\" type =\"range\" max=\"100\" min=\"0\" value=\"" + procentComplete +
                    "\"        onchange=\"document.getElementById('label_meter_complete').innerHTML = this.value + '% complete';\"    </input>\n");
            sb.append("</div>");

            sb.append("<div align=\"center\" style=\"margin: 0px 5px 0px 0px; display: inline-block\">");
            // Free text that newWiwoListener recognises by the name top_terms and splits on commas
            // when posting.
            sb.append("<label style=\"display: inline-block\" class=\"muted\" id=\"label_top_terms\" for=\"top_terms\">Option: Representative terms (comma-separated, 5 max.)" +
                    "</label><br>    <input id=\"top_terms\" name=\"top_terms\" style=\"margin: 2px 0px 0px 0px; font-size:16px;\" type =\"text\"  size=\"65\"    </input>\n");
            sb.append("</div>");

            // The checkbox restores the last choice saved in AppPreferences.prozWiwoImage; this
            // HTML is placed in the options row further down, not next to the Post button.
            String wiwoImageHTML;
            if (AppPreferences.prozWiwoImage) {
                wiwoImageHTML = "&nbsp;&nbsp;<input type=\"checkbox\" name=\"image_include\" value=\"y\" checked>Include image";
            } else {
                wiwoImageHTML = "&nbsp;&nbsp;<input type=\"checkbox\" name=\"image_include\" value=\"y\">Include image";
            }
            // Its id wiwo_new is what binds the click to newWiwoListener.
            sb.append("<button class=\"button\" id=\"wiwo_new\">Post</button>");

            sb.append("</div>");
            sb.append("</td>");
            sb.append("</tr>");

            sb.append("<tr><td width=100 align=\"right\" valign=\"center\">");

            // Same restore pattern as the image box, driven by prozWiwoPublic.
            String wiwoPublicHTML;
            if (AppPreferences.prozWiwoPublic) {
                wiwoPublicHTML = "&nbsp;&nbsp;<input type=\"checkbox\" name=\"public\" value=\"y\" checked>Shared publicly";
            } else {
                wiwoPublicHTML = "&nbsp;&nbsp;<input type=\"checkbox\" name=\"public\" value=\"y\">Shared publicly";
            }
            // The do_not_show box is offered only while auto popup is on; the window-closing
            // handler reads it and can turn auto popup off.
            if (AppPreferences.prozWiwoAutoPopup) {
                sb.append("<div align=\"left\" class=\"muted pull-left\" style=\"margin: 0px 0px 0px 0px\"><input type=\"checkbox\" name=\"do_not_show\" value=\"y\">Do not pop it up automatically" + wiwoPublicHTML + wiwoImageHTML + "</div>");
            } else {
                sb.append("<div align=\"left\" class=\"muted pull-left\" style=\"margin: 0px 0px 0px 0px\">" + wiwoPublicHTML + wiwoImageHTML + "</div>");
            }
            sb.append("</td>");
            sb.append("</tr>");
            sb.append("</table>");

        }

        //----------------------------------------Wiwos list-------------------------------------------//

        sb.append("<table align=\"center\" cellpadding=\"5\" cellspacing=\"1\" width=\"1000\" style=\"border: 0px outset white; margin-top:20px;margin-bottom:0px;font-size:14px\">");
        sb.append("<tr><td width=100 align=\"center\" valign=\"top\">");
        // The option text doubles as the value stored in prozWiwoFilter, and setOKAction reselects
        // the saved value after each load.
        sb.append("<select id=\"filter_wiwos\" align=top style=\"font-size:16px\">\n" +
                "    <option>Everyone</option>\n" +
                "    <option>Mine</option>\n" +
                "</select>\n");
        sb.append("<button class=\"button\" id=\"wiwos_refresh\">Refresh</button>");
        // Enter in the search field clicks the Search button, so both routes run searchListener.
        sb.append("<input id=\"search_field\" name=\"search_field\" onkeydown = \"if (event.keyCode == 13)\n" +
                        "                        document.getElementById('wiwos_search').click()\" style=\"margin: 0px 2px 0px 10px; font-size:16px;\" type =\"text\"  size=\"50\"" +
                        "</input> <button class=\"button\" id=\"wiwos_search\">Search</button>\n");
        sb.append("</td>");
        sb.append("</tr>");
        sb.append("</table>");

        // Each post is rendered as its own table. Every string taken from the post passes through
        // escapeHtml before use; the top terms are escaped one by one further down.
        for (int i = 0; i < wiwos.size(); i++) {
            ProzWIWOPost wiwo = (ProzWIWOPost) wiwos.get(i);
            String wiwoID = escapeHtml(wiwo.getWiwoID());
            boolean mineWiwo = wiwo.isMine();
            boolean publicWiwo = wiwo.isPublic();
            String profileURL = escapeHtml(wiwo.getProfileURL());
            String imageURL = escapeHtml(wiwo.getUserImageURL());
            String time = escapeHtml(wiwo.getTime());
            String name = escapeHtml(wiwo.getName());

            String message = escapeHtml(wiwo.getMessage());

            String complete = escapeHtml(wiwo.getPercentComplete());

            String[] topTerms = wiwo.getTopTerms();

            // characters outside the BMP are written as HTML entities
            char[] chars = message.toCharArray();
            StringBuilder mb = new StringBuilder();
            for (int j = 0; j < chars.length; j++) {
                char aChar = chars[j];
                // A character outside the BMP arrives as a surrogate pair. It is written as one
                // hex entity, and j++ skips the low half. For example, U+1F600 becomes
                // "&#x1f600;". This runs after escapeHtml, so the '&' it adds is not escaped
                // again.
                if (Character.isHighSurrogate(aChar)) {
                    mb.append("&#x");
                    mb.append(Long.toHexString(message.codePointAt(j)));
                    mb.append(";");
                    j++;
                } else {
                    mb.append(aChar);
                }
            }
            message = mb.toString();

            String slang = escapeHtml(wiwo.getSourceLanguage());
            String tlang = escapeHtml(wiwo.getTargetLanguage());

            String d1 = escapeHtml(wiwo.getDisciplineGeneral());
            String d2 = escapeHtml(wiwo.getDisciplineSpecific());
            String d3 = escapeHtml(wiwo.getDisciplineCustom());

            String cat = escapeHtml(wiwo.getCATTool());
            String platfrom = escapeHtml(wiwo.getPlatform());
            String platfromURL = escapeHtml(wiwo.getPlatformURL());
            String wordcount = escapeHtml(wiwo.getWordCount());

            String wiwoImageURL = escapeHtml(wiwo.getWiwoImageURL());

            // Null means no reply section at all; an empty array still draws the divider line.
            ProzWIWOPost[] replies = wiwo.getReplies();
            sb.append("<table bgcolor=\"#f5f5f5\" align=\"center\" cellpadding=\"5\" cellspacing=\"1\" width=\"1000\" style=\"border: 1px outset white; margin-bottom:8px;font-size:14px\">");

            sb.append("<tr><td width=100 align=\"left\" valign=\"top\">");
            sb.append("<a href=\"");
            sb.append(profileURL);
            sb.append("\">");
            sb.append("<img width=\"100\" src=\"");
            // An empty image URL falls back to a fixed default avatar.
            if (imageURL.length() > 0) {
                sb.append(imageURL);
            } else {
                sb.append("http://www.proz.com/imgs/wp/default-user-100x100.png");
            }
            sb.append("\" alt=\"...\"></a>");
            sb.append("<div class=\"muted\" style=\"margin-top: 5px;\"><span style=\"display: block; text-align: center;\">");
            sb.append(time);

            sb.append("</span></div>");

            sb.append("</td>");

            sb.append("<td valign=\"top\">");

            sb.append("<div style=\"margin-bottom: 11px; margin-left: 45px;\">");

            // The user's own name is drawn in dark red.
            if (mineWiwo) {
                sb.append("<strong><span  style=\"color:#B71C1C\">");
            } else {
                sb.append("<strong><span>");
            }
            sb.append(name);
            sb.append("</span></strong>");

            // The wording follows the post's visibility flag.
            if (publicWiwo) {
                sb.append(" <span class=\"muted\">shared from </span>");
            } else {
                sb.append(" <span class=\"muted\">shared private from </span>");
            }

            // The platform is named only as a link; with no platform URL nothing follows "shared
            // from".
            if (platfromURL.length() > 0) {
                sb.append("<a href=\"");
                sb.append(platfromURL);
                sb.append("\">");
                sb.append(platfrom);
                sb.append("</a>");
            }

            // Update and Delete appear only on the user's own posts. Their ids end in the post ID
            // after the last underscore, which the listeners cut back out, so an ID containing an
            // underscore would come back shortened.
            if (mineWiwo) {
                String wiwoUpdateButtonDHTML = "id=\"update_wiwo_" + wiwoID + "\"";
                String wiwoDeleteButtonDHTML = "id=\"delete_wiwo_" + wiwoID + "\"";

                sb.append("<div align=\"right\" class=\"pull-right\" style=\"margin: 0px 5px 0px 0px; padding: 0;\">");
                sb.append("<button title=\"Edit the comment below and press this button to update.\" ").append(wiwoUpdateButtonDHTML).append(">Update</button> ");
                sb.append("<button style=\"color: #B71C1C;\"").append(wiwoDeleteButtonDHTML).append(">Delete</button>");
                sb.append("</div>");
            }

            sb.append("</div>");

            // The paragraph id lets updateWiwoListener find the edited text; only the user's own
            // posts are contenteditable, so edits happen in place before pressing Update.
            String wiwoParaIDHTML = "id=\"para_wiwo_" + wiwoID + "\"";
            if (mineWiwo) {
                sb.append("<p " + wiwoParaIDHTML + " contenteditable=\"true\" class=\"triangle-right left\" style=\"outline: none;\">");
            } else {
                sb.append("<p " + wiwoParaIDHTML + " class=\"triangle-right left\">");
            }
            sb.append(message);
            sb.append("</p>");

            // Each metadata item is shown only when its escaped text is non-empty; the percent
            // gets a "% complete" suffix.
            sb.append("<ul class=\"list-inline pull-right\" style=\"margin: 2px 5px 0px 40px;\">");
            if (slang.length() > 0 && tlang.length() > 0) {
                sb.append("<li class=\"muted\" style=\"margin-left: 10px; padding: 0;\">");
                sb.append(slang);
                sb.append(" to ");
                sb.append(tlang);
                sb.append("</li>");
            }
            if (wordcount.length() > 0) {
                sb.append("<li class=\"muted\" style=\"margin-left: 10px; padding: 0;\">");
                sb.append(wordcount);
                sb.append(" ");
                sb.append("words");
                sb.append("</li>");
            }
            if (d1.length() > 0) {
                sb.append("<li class=\"muted\" style=\"margin-left: 10px; padding: 0;\">");
                sb.append(d1);
                sb.append("</li>");
            }
            if (d2.length() > 0) {
                sb.append("<li class=\"muted\" style=\"margin-left: 10px; padding: 0;\">");
                sb.append(d2);
                sb.append("</li>");
            }
            if (d3.length() > 0) {
                sb.append("<li class=\"muted\" style=\"margin-left: 10px; padding: 0;\">");
                sb.append(d3);
                sb.append("</li>");
            }
            if (cat.length() > 0) {
                sb.append("<li class=\"muted\" style=\"margin-left: 10px; padding: 0;\">");
                sb.append(cat);
                sb.append("</li>");
            }
            if (complete.length() > 0) {
                sb.append("<li class=\"muted\" style=\"margin-left: 10px; padding: 0;\">");
                sb.append(complete + "% complete");
                sb.append("</li>");
            }
            sb.append("</ul>");

            // Terms at indexes 0 to 4 each get their own colour; empty terms are skipped.
            if (topTerms != null) {
                sb.append("<div>");
                sb.append("<ul class=\"list-inline pull-left\" style=\"margin: 10px 5px 5px 40px; font-size:18px\">");
                for (int j = 0; j < topTerms.length; j++) {
                    String tt = topTerms[j];
                    if (tt.length() > 0) {
                        if (j == 0) {
                            sb.append("<li style=\"margin-left: 10px; padding: 0; color: purple\"><b>");
                        } else if (j == 1) {
                            sb.append("<li style=\"margin-left: 10px; padding: 0; color: green\"><b>");
                        } else if (j == 2) {
                            sb.append("<li style=\"margin-left: 10px; padding: 0; color: brown\"><b>");
                        } else if (j == 3) {
                            sb.append("<li style=\"margin-left: 10px; padding: 0; color: blue\"><b>");
                        } else if (j == 4) {
                            sb.append("<li style=\"margin-left: 10px; padding: 0; color: #FF5722\"><b>");
                        }
                        sb.append(escapeHtml(tt));
                        sb.append("</b></li>");
                    }
                }
                sb.append("</div>");
            }
            // The optional attached image is shown below the terms, scaled down to fit the 600px
            // box.
            if (wiwoImageURL.length() > 0) {
                sb.append("<br>");
                sb.append("<div class=\"pull-left\" style=\"margin-top: 10px; margin-bottom: 10px; margin-left: 45px; width:600px;\">");
                sb.append("<img style=\"max-width:100%; \" src=\"");
                sb.append(wiwoImageURL);
                sb.append("\" alt=\"...\">");
                sb.append("</div>");
            }

            // A smaller top margin is used when an image already adds spacing above the divider.
            if (replies != null) {
                if (wiwoImageURL.length() > 0) {
                    sb.append("<hr style=\"margin-top: 10px; margin-bottom: 0px; border-style: solid; border-color: #f5f5f5\">");
                } else {
                    sb.append("<hr style=\"margin-top: 20px; margin-bottom: 0px; border-style: solid; border-color: #f5f5f5\">");
                }
                for (int j = 0; j < replies.length; j++) {
                    ProzWIWOPost reply = replies[j];
                    String profileURLR = escapeHtml(reply.getProfileURL());
                    String imageURLR = escapeHtml(reply.getUserImageURL());
                    String timeR = escapeHtml(reply.getTime());
                    String nameR = escapeHtml(reply.getName());
                    String messageR = escapeHtml(reply.getMessage());

                    // Each reply is its own right-aligned table inside the post's cell, with the
                    // bubble pointing right and the avatar on the right, mirroring the post
                    // layout. The red name colour here depends on the parent post's mineWiwo
                    // value.
                    sb.append("<table bgcolor=\"#f5f5f5\" align=\"right\" cellpadding=\"5\" cellspacing=\"1\" style=\"margin-top:0px;font-size:14px;\">");
                    sb.append("<tr>");
                    sb.append("<td valign=\"top\">");
                    sb.append("<div style=\"margin-bottom: 10px;margin-left: 5px;\">");
                    if (mineWiwo) {
                        sb.append("<strong><span  style=\"color:#B71C1C\">");
                    } else {
                        sb.append("<strong><span>");
                    }
                    sb.append(nameR);
                    sb.append("</span></strong>");
                    sb.append(" <span class=\"muted\">replied</span>");
                    sb.append("</div>");
                    sb.append("<p class=\"triangle-right right\">");
                    sb.append(messageR);
                    sb.append("</p>");
                    sb.append("</td>");

                    sb.append("<td width=100 align=\"right\" valign=\"top\">");
                    sb.append("<a href=\"");
                    sb.append(profileURLR);
                    sb.append("\">");
                    sb.append("<img width=\"100\" src=\"");
                    if (imageURLR.length() > 0) {
                        sb.append(imageURLR);
                    } else {
                        sb.append("http://www.proz.com/imgs/wp/default-user-100x100.png");
                    }
                    sb.append("\" alt=\"...\"></a>");
                    sb.append("<div class=\"muted\" style=\"margin-top: 5px;\"><span style=\"display: block; text-align: center;\">");
                    sb.append(timeR);
                    sb.append("</span></div>");
                    sb.append("</td>");

                    sb.append("</tr>");
                    sb.append("</table>");
                }
            }

            // The reply box and its button ids both end in the post ID; replyListener derives the
            // input id from the button id.
            sb.append("<div style=\"margin: 40px 0px 0px 40px; float:right; display:block;\">");
            String replyInputIDHTML = "id=\"wiwo_reply_" + wiwoID + "\"";
            String replyButtonIDHTML = "id=\"wiwo_reply_submit_" + wiwoID + "\"";
            sb.append("<input  style=\"font-size:16px;\" size=\"65\" ").append(replyInputIDHTML).append(" placeholder=\"Reply to ").append(name).append("\">");
            sb.append(" <button class=\"button\" ").append(replyButtonIDHTML).append("\">Reply</button>");
            sb.append("</div>");
            sb.append("</td>");

            sb.append("</tr>");
            sb.append("</table>");
        }

        sb.append("<table align=\"center\" cellpadding=\"5\" cellspacing=\"1\" width=\"1000\">");
        sb.append("<tr><td width=100 align=\"right\">");
        // Paging buttons appear only for non-null URLs; their listeners ask proz for the URL again
        // at click time.
        if (previousWiwosURL != null) {
            sb.append("<button class=\"button\" id=\"wiwos_previous\">Previous</button>");
        }
        if (nextWiwosURL != null) {
            sb.append("<button class=\"button\" id=\"wiwos_next\">Next</button>");
        }
        sb.append("</td>");
        sb.append("</tr>");
        sb.append("</table>");

        String html = htmlStart + sb.toString() + htmlEnd;

        // Loading replaces the document, which fires the listener set up in createView and so
        // wires up the new page.
        webPane.getBrowser().loadHTML(html);
    }

    /**
     * Replaces the five HTML-special characters with entities so text can go into element content
     * and into quoted attributes; null passes through as null. Example: Tom's <b> becomes
     * Tom&#39;s &lt;b&gt;.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Closes the reader when there is one; any failure is printed and swallowed, so callers need
     * no try block.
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
     * Builds the frame's content and shows it. The document listener is attached before any HTML
     * loads, so the first page also gets its styles and handlers.
     */
    private void createView() {
        webPane = new WebPane(new Browser(true));
        webPane.getBrowser().getEngine().documentProperty().addListener(new ChangeListener<Document>() {
            @Override
            public void changed(ObservableValue<? extends Document> ov, Document oldValue, Document newValue) {
                // A null document appears while a new load is starting; only a finished document
                // can be styled and wired.
                if (null != newValue)
                    setOKAction();
            }
        });

        setTitle("ProZ.com - What translators are working on?");
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(webPane, BorderLayout.CENTER);

        // Closing reads the page, so the work is moved onto the JavaFX thread. proz is notified
        // first, then the do_not_show box is examined.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        proz.cancelWiwosView();
                        Document doc = webPane.getBrowser().getEngine().getDocument();
                        NodeList els = doc.getElementsByTagName("input");
                        for (int i = 0; i < els.getLength(); i++) {
                            Element elem = (Element) els.item(i);
                            String s = elem.getAttribute("type");
                            if (s != null && s.equals("checkbox")) {
                                // The live checked property is read through script because the DOM
                                // attribute reflects only the initial markup. The index i
                                // addresses the same element because both lists come from
                                // getElementsByTagName on the same document.
                                Boolean c = (Boolean) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].checked");
                                String name = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].name");
                                // Only a checked do_not_show box changes the preference; its
                                // markup value is y, so checking it turns auto popup off.
                                if (name.equals("do_not_show") && c) {
                                    String v = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].value");
                                    if (v.equals("y")) {
                                        AppPreferences.prozWiwoAutoPopup = false;
                                    } else {
                                        AppPreferences.prozWiwoAutoPopup = true;
                                    }
                                }
                            }
                        }
                    }
                });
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

        // Centres the frame on a screen-sized area offset by the owner's position. Example: a
        // 1920x1080 screen and the owner at (100, 50) give ((1920-1080)/2+100, (1080-800)/2+50) =
        // (520, 190).
        Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();

        setSize(1080, 800);
        Dimension dlgSize = getSize();
        // getLocationOnScreen requires the owner to be showing on screen, otherwise it throws.
        Point loc = topui.getLocationOnScreen();
        setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);

        setVisible(true);
    }

    /**
     * Opens the URL, optionally writes post as the request body, and follows 3xx redirects itself
     * by calling itself with the new URL and the same body.
     */
    protected BufferedReader getBufferedReader(URL page, String post) throws IOException {
        URLConnection conn = page.openConnection();

        conn.setRequestProperty("User-Agent", "Mozilla 5.0");

        // The body is written and its stream closed before the response code is read, since
        // reading the response completes the request.
        conn.setDoOutput(true);
        if (post != null) {
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(post);
            out.close();
        }

        if (conn instanceof HttpURLConnection) {
            HttpURLConnection hconn = (HttpURLConnection) conn;
            // Automatic redirects are turned off so that every 3xx comes back here and is handled
            // below.
            hconn.setInstanceFollowRedirects(false);

            int response = hconn.getResponseCode();
            boolean redirect = (response >= 300 && response <= 399);

            if (redirect) {
                String loc = conn.getHeaderField("Location");

                // A Location starting with http is used as it is; anything else is resolved
                // against the current URL. Example: Location next on a page at /a/b resolves to
                // /a/next on the same host, while /next resolves to /next.
                if (loc.startsWith("http", 0)) {
                    page = new URL(loc);
                } else {
                    page = new URL(page, loc);
                }
                return getBufferedReader(page, post);
            }
        }

        // The Content-Encoding header value is used as the charset name, with UTF-8 when the
        // header is absent.
        String enc = conn.getContentEncoding();
        if (enc == null) {
            enc = "UTF-8";
        }

        InputStream in = conn.getInputStream();

        BufferedReader r = new BufferedReader(new InputStreamReader(in, enc));
        return r;
    }

    /**
     * Runs on the JavaFX thread after each page load. It defines one listener per action, adds the
     * CSS to the head, restores the filter choice, then attaches listeners to elements by id. Each
     * listener reads what it needs from the page on the JavaFX thread and passes plain strings to
     * proz on the Swing thread.
     */
    private void setOKAction() {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                // Handles Update: takes the post ID from the button id, reads the text of the
                // first child node of para_wiwo_ID, and sends it as a one-field JSON body.
                // Example: id update_wiwo_42 gives 42 and the body {"message": "new text"}.
                EventListener updateWiwoListener = new EventListener() {
                    @Override
                    public void handleEvent(final Event evt) {
                        Document doc = webPane.getBrowser().getEngine().getDocument();
                        Element e = (Element) evt.getTarget();
                        String id = e.getAttribute("id");
                        final String wiwoID = id.substring(id.lastIndexOf('_') + 1);
                        String comment = null;
                        String r = "para_wiwo_" + wiwoID;
                        Element el = doc.getElementById(r);
                        if (el != null) {
                            // JSONObject.quote turns the id into a valid script string literal.
                            // nodeValue is null when the first child is an element rather than
                            // text, and that null falls into the blank check below.
                            comment = (String) webPane.getBrowser().getEngine().executeScript("document.getElementById(" + JSONObject.quote(r) + ").childNodes[0].nodeValue");
                        }
                        // Missing or blank text stops here with an information alert, and nothing
                        // is sent.
                        if (comment == null || comment.trim().length() == 0) {
                            Alert alert = new Alert(Alert.AlertType.INFORMATION,
                                    "Really no reply?", new ButtonType[]{});
                            alert.showAndWait();
                            return;
                        }

                        final StringBuilder request = new StringBuilder();
                        request.append("{");

                        request.append("\"message\": ");
                        comment = JSONObject.quote(comment);
                        request.append(comment);
                        request.append("}");

                        final String req = request.toString();

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                proz.updateWiwoMessageAPI(wiwoID, req);
                            }
                        });

                    }
                };

                // Handles Delete: passes the post ID cut from delete_wiwo_ID straight to
                // proz.deleteWIWO.
                EventListener deleteWiwoListener = new EventListener() {
                    @Override
                    public void handleEvent(final Event evt) {
                        Document doc = webPane.getBrowser().getEngine().getDocument();
                        Element e = (Element) evt.getTarget();
                        String id = e.getAttribute("id");
                        final String wiwoID = id.substring(id.lastIndexOf('_') + 1);

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                proz.deleteWIWO(wiwoID);
                            }
                        });

                    }
                };

                // Search runs only for a non-empty field value; showWiwos gets null for the URL
                // and the text as the second argument.
                EventListener searchListener = new EventListener() {
                    @Override
                    public void handleEvent(Event evt) {

                        String id = "search_field";
                        final String val = (String) webPane.getBrowser().getEngine().executeScript("document.getElementById('" + id + "').value");
                        if (val != null && val.length() > 0) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    proz.showWiwos(null, val);
                                }
                            });
                        }
                    }
                };

                // Refresh calls showWiwos with both arguments null.
                EventListener refreshListener = new EventListener() {
                    @Override
                    public void handleEvent(Event evt) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                proz.showWiwos(null, null);
                            }
                        });
                    }
                };

                // Saves the chosen option text to prozWiwoFilter before reloading; setOKAction
                // reselects that saved value on the next page.
                EventListener filterListener = new EventListener() {
                    @Override
                    public void handleEvent(Event evt) {
                        Element e = (Element) evt.getTarget();
                        String id = e.getAttribute("id");
                        String val = (String) webPane.getBrowser().getEngine().executeScript("document.getElementById('" + id + "').value");
                        AppPreferences.prozWiwoFilter = val;

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                proz.showWiwos(null, null);
                            }
                        });
                    }
                };

                // The next URL is read from proz when the Swing task runs, not when the button was
                // drawn.
                EventListener nextListener = new EventListener() {
                    @Override
                    public void handleEvent(Event evt) {

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                proz.showWiwos(proz.getNextWiwosURL(), null);
                            }
                        });

                    }
                };

                EventListener previousListener = new EventListener() {
                    @Override
                    public void handleEvent(Event evt) {

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                proz.showWiwos(proz.getPreviousWiwosURL(), null);
                            }
                        });
                    }
                };

                // Handles Reply: cuts the post ID from wiwo_reply_submit_ID, reads the value of
                // the input wiwo_reply_ID, stops with an alert on blank text, and sends
                // {"message": ...} for that post.
                EventListener replyListener = new EventListener() {
                    @Override
                    public void handleEvent(Event evt) {

                        Document doc = webPane.getBrowser().getEngine().getDocument();
                        Element e = (Element) evt.getTarget();
                        String id = e.getAttribute("id");
                        final String wiwoID = id.substring(id.lastIndexOf('_') + 1);
                        String comment = null;
                        String r = "wiwo_reply_" + wiwoID;
                        Element el = doc.getElementById(r);
                        if (el != null) {
                            comment = (String) webPane.getBrowser().getEngine().executeScript("document.getElementById(" + JSONObject.quote(r) + ").value");
                        }
                        if (comment == null || comment.trim().length() == 0) {
                            Alert alert = new Alert(Alert.AlertType.INFORMATION,
                                    "Really no reply?", new ButtonType[]{});
                            alert.showAndWait();
                            return;
                        }

                        final StringBuilder request = new StringBuilder();
                        request.append("{");

                        request.append("\"message\": ");
                        comment = JSONObject.quote(comment);
                        request.append(comment);
                        request.append("}");

                        final String req = request.toString();

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                proz.replyToWIWOMessage(wiwoID, req);
                            }
                        });
                    }
                };

                // Handles Post: gathers checkbox, slider and text values from the page, saves the
                // checkbox choices to AppPreferences, checks the comment, builds the JSON body by
                // hand and hands it to proz, with an image file when one is requested.
                EventListener newWiwoListener = new EventListener() {
                    @Override
                    public void handleEvent(Event evt) {
                        // Stops a second post from the same frame, such as a repeated click while
                        // the first send is still queued.
                        if (wiwoSent) return;

                        String wc = wordCount;
                        String pc = null;
                        String busy = null;
                        boolean visibility = true;
                        boolean withMedia = false;
                        String comment;
                        String n, v;
                        String id;
                        String topTerms = null;

                        Document doc = webPane.getBrowser().getEngine().getDocument();
                        NodeList els = doc.getElementsByTagName("input");
                        // Inputs are matched by their type attribute, then by the live name or id
                        // read through script at the same index.
                        for (int i = 0; i < els.getLength(); i++) {
                            Element elem = (Element) els.item(i);
                            String s = elem.getAttribute("type");
                            if (s != null && s.equals("checkbox")) {
                                n = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].name");
                                // The checkbox values are saved to AppPreferences too, so the next
                                // render prechecks the boxes the same way.
                                if (n.equals("public")) {
                                    Boolean b = (Boolean) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].checked");
                                    if (b) {
                                        visibility = true;
                                        AppPreferences.prozWiwoPublic = true;
                                    } else {
                                        visibility = false;
                                        AppPreferences.prozWiwoPublic = false;
                                    }
                                } else if (n.equals("image_include")) {
                                    Boolean b = (Boolean) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].checked");
                                    if (b) {
                                        withMedia = true;
                                        AppPreferences.prozWiwoImage = true;
                                    } else {
                                        withMedia = false;
                                        AppPreferences.prozWiwoImage = false;
                                    }
                                }
                            } else if (s != null && s.equals("text")) {
                                v = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].value");
                                n = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].name");
                                if (n.equals("fields[comment]")) {
                                    comment = v;
                                } else if (n.equals("top_terms")) {
                                    topTerms = v;
                                }
                            } else if (s != null && s.equals("range")) {
                                v = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].value");
                                id = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].id");
                                if (id.equals("procent_complete")) {
                                    pc = v;
                                } else if (id.equals("busy_meter")) {
                                    busy = v;
                                }
                            }
                        }
                        // The comment comes from the textarea by id; the loop above does not see
                        // it because it scans input elements only.
                        comment = (String) webPane.getBrowser().getEngine().executeScript("document.getElementById('comment').value");
                        if (comment.trim().length() == 0) {
                            Alert alert = new Alert(Alert.AlertType.INFORMATION,
                                    "Please provide the required information.", new ButtonType[]{});
                            alert.showAndWait();
                            return;
                        }

                        // The JSON is built by string concatenation: language codes go inside
                        // quotes as they are, numbers are inserted unquoted, and free text goes
                        // through JSONObject.quote.
                        final StringBuilder request = new StringBuilder();
                        request.append("{");
                        request.append("\"source_language\": ");
                        request.append("\"");
                        request.append(sourceLanguageProz);
                        request.append("\", ");
                        request.append("\"target_language\": ");
                        request.append("\"");
                        request.append(targetLanguageProz);
                        request.append("\", ");
                        request.append("\"public\": ");
                        if (visibility) {
                            request.append("true");
                        } else {
                            request.append("false");
                        }
                        request.append(", ");

                        // Optional fields are added only when they have a value, each followed by
                        // ", " so that the fields after them keep the list valid.
                        if (AppPreferences.dbField != null && AppPreferences.dbField.length() > 0) {
                            request.append("\"discipline\": ");
                            String s = JSONObject.quote(AppPreferences.dbField);
                            request.append(s);
                            request.append(", ");
                        }

                        // wc and pc are written unquoted as JSON numbers; a count of 1200 and a
                        // slider at 35 give "wordcount": 1200, "percent_complete": 35.
                        if (wc != null && wc.length() > 0) {
                            request.append("\"wordcount\": ");
                            request.append(wc);
                            request.append(", ");
                        }

                        if (pc != null && pc.length() > 0) {
                            request.append("\"percent_complete\": ");
                            request.append(pc);
                            request.append(", ");
                        }

                        if (busy != null && busy.length() > 0) {
                            request.append("\"busy_meter\": ");
                            request.append(busy);
                            request.append(", ");
                        }

                        // A fixed tool name is sent with every new post.
                        request.append("\"cat_tool\": ");
                        request.append("\"");
                        request.append("CafeTran Espresso");
                        request.append("\", ");

                        // Splits on commas, trims each piece and skips empty ones; once the piece
                        // at index 4 has been added the loop stops. Example: "a, b ,,c" splits to
                        // ["a", " b ", "", "c"] and yields ["a","b","c"].
                        if (topTerms != null && topTerms.length() > 0) {
                            request.append("\"representative_terms\": ");
                            request.append("[");
                            String[] arr = topTerms.split(",");
                            for (int i = 0; i < arr.length; i++) {
                                String arr1 = arr[i].trim();
                                if (arr1.length() > 0) {
                                    String tt = JSONObject.quote(arr1);
                                    if (i > 0) {
                                        request.append(",");
                                    }
                                    request.append(tt);
                                    if (i == 4) {
                                        break; // only 5 terms
                                    }
                                }
                            }
                            request.append("], ");
                        }

                        request.append("\"message\": ");
                        comment = JSONObject.quote(comment);
                        request.append(comment);
                        // Without an image the object is closed here; with an image it ends in ",
                        // " and is passed on unclosed to sendWIWOMediaMessage.
                        if (!withMedia) {
                            request.append("}");
                        } else {
                            request.append(", ");
                        }

                        final String s = request.toString();

                        if (withMedia) {
                            // The chooser is shown modally with no owner window. Cancelling
                            // returns null, which sends nothing and leaves wiwoSent false, so Post
                            // can be pressed again.
                            FileChooser fileChooser = new FileChooser();
                            FileChooser.ExtensionFilter extFilter =
                                    new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.png", "*.gif");
                            fileChooser.getExtensionFilters().add(extFilter);
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString("CHOOSE IMAGE FILE"));
                            final File file = fileChooser.showOpenDialog(null);
                            if (file != null) {
                                long size = file.length();
                                // 2097152 bytes is 2 * 1024 * 1024; a larger file is refused
                                // before wiwoSent is set, so the user can pick again.
                                if (size > 2097152) { // up to 2mb
                                    Alert alert = new Alert(Alert.AlertType.ERROR, "The maximum file size is 2 MB.",
                                            new ButtonType[]{});
                                    alert.showAndWait();
                                    return;
                                }
                                // Set before queueing so that a click during the hand-off is
                                // ignored.
                                wiwoSent = true;
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        proz.sendWIWOMediaMessage(file, s);
                                    }
                                });
                            }

                        } else {

                            wiwoSent = true;
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    proz.sendWIWOMessage(s);
                                }
                            });
                        }
                    }
                };

                // The style sheet is added to the live document's head; the HTML string has an
                // empty head, so the styles exist only after this runs.
                final WebEngine engine = webPane.getBrowser().getEngine();
                final Document doc = engine.getDocument();
                final Element styleNode = doc.createElement("style");
                final Text styleContent = doc.createTextNode(CSS);

                styleNode.appendChild(styleContent);
                // The first head element is the one written by htmlStart.
                doc.getDocumentElement().getElementsByTagName("head").item(0).appendChild(styleNode);

                // Reselects the saved filter by assigning its option text as the select value; an
                // empty preference leaves the first option, Everyone, selected.
                if (AppPreferences.prozWiwoFilter.length() > 0) {
                    webPane.getBrowser().getEngine().executeScript("document.getElementById('filter_wiwos').value=" + JSONObject.quote(AppPreferences.prozWiwoFilter));
                }

                // Attached only if the select exists, which it does in every page that loadWiwos
                // builds.
                Element el = doc.getElementById("filter_wiwos");
                if (el != null) {
                    ((EventTarget) el).addEventListener("change", filterListener, false);
                }

                // Each button is bound by its exact id or its id prefix; a button with any other
                // id gets no listener.
                NodeList els = doc.getElementsByTagName("button");

                for (int i = 0; i < els.getLength(); i++) {
                    Element elem = (Element) els.item(i);
                    String s = elem.getAttribute("id");
                    if (s.startsWith("wiwo_reply_submit_")) {
                        ((EventTarget) elem).addEventListener("click", replyListener, false);
                    } else if (s.equals("wiwo_new")) {
                        ((EventTarget) elem).addEventListener("click", newWiwoListener, false);
                    } else if (s.equals("wiwos_next")) {
                        ((EventTarget) elem).addEventListener("click", nextListener, false);
                    } else if (s.equals("wiwos_previous")) {
                        ((EventTarget) elem).addEventListener("click", previousListener, false);
                    } else if (s.equals("wiwos_refresh")) {
                        ((EventTarget) elem).addEventListener("click", refreshListener, false);
                    } else if (s.equals("wiwos_search")) {
                        ((EventTarget) elem).addEventListener("click", searchListener, false);
                    } else if (s.startsWith("update_wiwo")) {
                        ((EventTarget) elem).addEventListener("click", updateWiwoListener, false);

                    } else if (s.startsWith("delete_wiwo")) {
                        ((EventTarget) elem).addEventListener("click", deleteWiwoListener, false);
                    }
                }
            }
        });
    }

    /**
     * Fires WINDOW_CLOSING on this frame so the same closing handler runs as when the user closes
     * it, including the do_not_show check.
     */
    private void closeFrame() {
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }
}
