/*
 * Shows web pages for a search resource, either inside an embedded JEditorPane tab or by handing
 * addresses to an external browser through the desktop API or a command line. The constructors
 * choose the display mode from the style entry or the browser preference. setMainView must run
 * before any search, because it resolves the views and status bar, builds the tab and may load the
 * starting address. search starts a MySwingWorker: external modes go to browse, and the embedded
 * mode goes to find, which either lets the pane load a URL itself or fetches the page text through
 * getBufferedReader. Loaded documents are kept in docBases, with current marking the shown one,
 * and next and previous step through that list.
 */
package translator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;
import javax.swing.text.html.StyleSheet;

import translator.ui.UITools;

/**
 *
 *
 * This class describes a web resource in the data layer. Pages are shown
 * either in an embedded editor pane or in an external browser.
 */
public class WebResource extends DefaultResource {

    private MainView topui;
    private TabView tview;
    private ResourceView rview;
    private String prefix;
    private String suffix;
    /**
     * Encoding used to URL-encode search words, to decode fetched pages when the server names
     * none, and as the first choice when saving a page.
     */
    private String charset;
    private String infopath;
    private String path;
    private String style;
    /**
     * Display mode, compared by prefix: "System" means the desktop browser, "System command" means
     * an executable in extCommand, and "CafeTran" (ignoring case) means the embedded pane. Any
     * other value comes straight from the browser preference.
     */
    private String command;
    /**
     * Command-line tokens followed by one extra trailing slot, which browse fills with the request
     * before each exec.
     */
    private String[] extCommand;
    private java.net.URL url;
    private javax.swing.JLabel statusBar;
    private javax.swing.JEditorPane jepane;
    private TransparentBackground tbg;
    /**
     * Set by find: true when the request is already an http: or file: URL and is loaded with
     * setPage, false when the page text is fetched and wrapped.
     */
    private boolean start = false;
    private boolean tabbedView = true;
    /**
     * Cleared by stopSearch and closeResource so that the line-reading loop in find stops early.
     */
    private boolean running;
    private javax.swing.text.html.StyleSheet stylesheet;
    private String resourceName;
    /**
     * Visited documents for back and forward navigation; addToCache keeps at most cache entries.
     */
    private java.util.ArrayList docBases;
    private int cache;
    /**
     * Index in docBases of the shown document, or -1 while nothing has been cached.
     */
    private int current = -1;
    private MySwingWorker worker;
    /**
     * Wrapper placed around fetched page text so the pane always receives a complete html and body
     * element.
     */
    private String tableStart = "<html><body leftmargin=7 topmargin=7 marginheight=7 marginwidth=7>";
    private String tableEnd = "</body></html>";
    private java.awt.Desktop desktop;
    /**
     * When true, find sends the query part of the request as a POST body instead of in the URL.
     */
    private boolean postMethod = false;
    private boolean canSearchOnline = true;

    /**
     * Builds a plain web browser resource based on a resource path. Online
     * search is disabled for this resource.
     *
     * @param path
     */
    public WebResource(String path) {

        // A plain browser has no info file and no prefix or suffix, so words cannot be turned into
        // query URLs. Only the addresses typed in are loaded.
        this.path = path;
        infopath = null;
        // The platform default encoding stands in for a resource encoding.
        charset = System.getProperty("file.encoding");
        prefix = "";
        suffix = "";
        style = null;
        resourceName = java.util.ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("WEB BROWSER");
        // the cache is the number of page that can be saved for page navigation forward/next
        cache = 10;
        // store the document bases for quick navigation between pages
        docBases = new java.util.ArrayList(cache);
        // Without a style entry, the display mode comes from the user's browser preference. Unlike
        // the other constructor, a cmd or open preference is not split into extCommand here.
        command = AppPreferences.browser;
        canSearchOnline = false;
    }

    /**
     * Creates a web resource from its resource info. This is the suited method
     * to create a resource for internet search
     *
     * @param info
     */
    public WebResource(ResourceInfo info) {

        // Copies the address, encoding and query prefix and suffix from the resource info. The
        // name is taken from the info file path.
        path = info.getResourceAddress();
        infopath = info.getInfoPath();
        charset = info.getEncoding();
        prefix = info.getPrefix();
        if (prefix.startsWith("@")) {
            postMethod = true;
            prefix = prefix.substring(1);
        } else {
            postMethod = info.getMethod();
        }
        suffix = info.getSuffix();
        // A fixed address with an empty prefix gives no way to build a query URL from a word, so
        // online search is turned off.
        if (path != null && prefix.length() == 0) {
            canSearchOnline = false;
        }
        // the style entry holds either a style sheet path or an external browser command
        style = info.getStyleSheetPath();
        // The resource name is the info file name after the last separator, minus its last four
        // characters; for example ".../dict.xml" gives "dict". A '/' is tried when the platform
        // separator is absent.
        int i = infopath.lastIndexOf(AppPreferences.fs);
        if (i == -1) {
            i = infopath.lastIndexOf('/');
        }
        if (i != -1) {
            resourceName = infopath.substring(i + 1, infopath.length() - 4);
        } else {
            resourceName = path;
        }

        // the cache is the number of page that can be saved for page navigation forward/next
        cache = 10;
        // store the document bases for quick navigation between pages
        docBases = new java.util.ArrayList(cache);

        // checks if the command is either CafeTran, System, or System Command
        if (style != null) {
            // A style beginning with "System" selects the desktop browser; setMainView later
            // checks that it is supported.
            if (style.startsWith("System")) {
                command = "System";
            } else if (style.length() > 0 && !style.endsWith(".css")) {
                command = "System command";
                // A cmd or open line is split on spaces into tokens plus one empty slot. For
                // example, "cmd /c start" becomes [cmd, /c, start, slot].
                if (style.startsWith("cmd") || style.startsWith("open")) {
                    String[] split = style.split(" ");
                    extCommand = new String[split.length + 1];
                    for (int k = 0; k < split.length; k++) {
                        extCommand[k] = split[k];
                    }
                } else {
                    // Any other program is run as a single executable, with the request in the
                    // second slot.
                    extCommand = new String[2];
                    extCommand[0] = style;
                }
            } else {
                // A .css or empty style keeps the browser preference. A preference that starts
                // with cmd or open is itself turned into a command line.
                command = AppPreferences.browser;
                if (command.startsWith("cmd") || command.startsWith("open")) {
                    command = "System command";
                    String[] split = AppPreferences.browser.split(" ");
                    extCommand = new String[split.length + 1];
                    for (int k = 0; k < split.length; k++) {
                        extCommand[k] = split[k];
                    }
                }
            }
        } else {
            // Same fallback as above for resources that have no style entry at all.
            command = AppPreferences.browser;
            if (command.startsWith("cmd") || command.startsWith("open")) {
                command = "System command";
                String[] split = AppPreferences.browser.split(" ");
                extCommand = new String[split.length + 1];
                for (int k = 0; k < split.length; k++) {
                    extCommand[k] = split[k];
                }
            }
        }
    }

    // this class is used for hyperlink handling
    class Hyperactive implements HyperlinkListener {

        /**
         * Only ACTIVATED events (clicks) are handled; hover events are ignored.
         */
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                JEditorPane pane = (JEditorPane) e.getSource();
                // Frame link events are passed to the document so only the target frame reloads.
                // Other links go through the search box and search, so they are loaded by find and
                // land in the navigation cache.
                if (e instanceof HTMLFrameHyperlinkEvent) {
                    HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
                    HTMLDocument doc = (HTMLDocument) pane.getDocument();
                    doc.processHTMLFrameHyperlinkEvent(evt);
                } else {
                    URL url = e.getURL();
                    String s = url.toExternalForm();
                    rview.setSearchBoxText(s);
                    search(s, null);
                }
            }
        }
    }

    /**
     * Sets the reference to the main view
     *
     * @param topui
     */
    @Override
    public void setMainView(MainView topui) {

        // Wires this resource to the main window, creates the tab that suits the display mode and
        // loads the starting address if there is one. Call setTabbedView before this method,
        // because the tab is only created here.
        this.topui = topui;
        tview = topui.getTabView();
        rview = topui.getResourceView();
        statusBar = topui.getMainStatusBar();
        // if system is not supported it defaults to CafeTran's swing web resource pane
        if (command.equals("System")) {
            if (!java.awt.Desktop.isDesktopSupported()
                    || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                command = "CafeTran";
                javax.swing.JOptionPane.showMessageDialog(topui,
                        java.util.ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("SYSTEM BROWSER IS NOT SUPPORTED ON YOUR SYSTEM."),
                        java.util.ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"),
                        javax.swing.JOptionPane.INFORMATION_MESSAGE);
            }
        }

        // The embedded mode builds the editor pane first, because the style sheet is imported into
        // its document.
        if (command.equalsIgnoreCase("CafeTran")) {
            createHTMLTab();
            HTMLDocument doc = (HTMLDocument) jepane.getDocument();

            // applies the resource's style sheet to the embedded pane
            if (style != null) {
                java.net.URL url;
                try {
                    // http: and file: styles are used as URLs; anything else is taken as a local
                    // file path.
                    if (style.startsWith("http:") || style.startsWith("file:")) {
                        url = new java.net.URL(style);
                    } else {
                        java.io.File file = new java.io.File(style);
                        url = file.toURI().toURL();
                    }
                    // The sheet is also kept in the stylesheet field so that documents created
                    // later by find and getBufferedReader get the same rules. A malformed URL
                    // leaves the pane's default style in place.
                    stylesheet = new javax.swing.text.html.StyleSheet();
                    stylesheet.importStyleSheet(url);
                    doc.getStyleSheet().importStyleSheet(url);
                } catch (java.net.MalformedURLException e) {
                }
            }
        } else {
            // External modes get a placeholder tab only when a tabbed view is wanted.
            if (command.startsWith("System") && tabbedView) {
                createHTMLDesktopTab();
            }
        }

        if (path != null) {
            if (path.startsWith("www")) {
                path = "http://" + path;
            }
            String s = path;
            if (s.startsWith("http:") || s.startsWith("file:")) {
                rview.setSearchBoxText(s);
                search(s, null);
                topui.repaint();
            }
        }
    }

    /**
     * It states whether there is a managed tab in the tab view for this web
     * resource
     *
     * @param hasTabbedView
     */
    public void setTabbedView(boolean hasTabbedView) {
        tabbedView = hasTabbedView;
    }

    /**
     * returns whether there is a managed tab in the tab view for this web
     * resource
     *
     * @return
     */
    public boolean hasTabbedView() {
        return tabbedView;
    }

    /**
     * returns whether an external browser was assigned to this web resource
     *
     * @return
     */
    public boolean hasExternalBrowser() {
        // True for both "System" and "System command", the two modes that hand pages to another
        // program.
        if (command != null && command.startsWith("System")) {
            return true;
        } else {
            return false;
        }
    }

    // private method used for defining the CafeTran's style for HTML content
    private void setDefaultStyle(HTMLDocument doc) {
        // sets up the default style and color scheme for the top user interface
        String hexB = Integer.toHexString(AppPreferences.background).substring(2);
        String hexF = Integer.toHexString(AppPreferences.foreground).substring(2);
        // General style opened up for customizable
        String globalRule = "{ background : #" + hexB + " ! important; color : #"
                + hexF + " ! important;}";
        String bodyRule = "body { background : #" + hexB + " ! important; color : #"
                + hexF + " ! important;}";
        String htmlRule = "html { background : #" + hexB + " ! important; color : #"
                + hexF + " ! important;}";
        // All other predefined styles
        String tableRule = "table, tr, td { background : #" + hexB
                + " ! important; color : #" + hexF
                + " ! important;}";
        String linkRule = "a[href] { background : #" + hexB
                + " ! important; color : #" + hexF
                + " ! important;}";
        // All rules go into one new sheet that is added to the document's own sheet, and the
        // !important marks are meant to override page colors.
        stylesheet = new StyleSheet();
        stylesheet.addRule(
                globalRule
                + bodyRule
                + htmlRule
                + tableRule
                + linkRule);
        // sets the stylesheet to the given document
        doc.getStyleSheet().addStyleSheet(stylesheet);
    }

    // runs the web search on a swing worker thread
    @Override
    public void search(String okey, String rep) {
        // keyword searches are only performed if online search is allowed; addresses are always loaded
        if (!canSearchOnline && (okey == null || !(okey.trim().startsWith("http:")
                || okey.trim().startsWith("file:") || okey.trim().startsWith("www.")))) {
            // A null key returns here only when online search is off. With online search on, a
            // null key reaches browse or find.
            return;
        }
        final String key = okey;
        // a swing worker thread is set up to carry out the task
        worker = new MySwingWorker() {
            @Override
            public Object construct() {

                // Both external modes go through browse. Every other mode needs the embedded pane,
                // which find uses.
                if (command.startsWith("System")) {
                    browse(key);
                } else {
                    JFrame jf = topui.getExtendedFrame();
                    // If the extended frame is minimized and this resource has a tab, the frame is
                    // restored so the result can be seen.
                    if (jf != null && jf.getExtendedState() == JFrame.ICONIFIED
                            && topui.getTabView().tabExists(resourceName)) {
                        jf.setExtendedState(JFrame.NORMAL);
                    }
                    find(key);
                }
                return null;
            }

            @Override
            public void finished() {
                // unused at the moment
            }
        };
        worker.start();
    }

    // a method used to open up system default browser
    private void browse(String address) {
        // Builds the request URL the same way find does, then passes it to the external command or
        // the desktop browser.
        String request = address;
        if (request.startsWith("www.")) {
            request = "http://" + request;
        }

        if (!request.startsWith("http:") && !request.startsWith("file:")) {
            // A word is URL-encoded in the resource charset. Text before and after the first slash
            // is encoded separately so that the slash survives; for example, "a b/c" becomes
            // "a+b/c", which is then wrapped by the prefix and suffix.
            int i = request.indexOf('/');
            if (i != -1) {
                String s1 = request.substring(0, i);
                String s2 = request.substring(i + 1);

                try {
                    s1 = java.net.URLEncoder.encode(s1, charset);
                    s2 = java.net.URLEncoder.encode(s2, charset);
                    request = s1 + "/" + s2;
                } catch (java.io.UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            } else {
                // encoding of the word using the resource encoding
                try {
                    request = java.net.URLEncoder.encode(request, charset);
                } catch (java.io.UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
            request = prefix + request + suffix;
            // The pipe character is escaped in the whole request, prefix and suffix included.
            if (request.indexOf("|") != -1) {
                request = request.replace("|", "%7C");
            }
        }

        if (extCommand != null && extCommand.length > 0) {
            // On Windows, cmd treats & as a command separator, so ampersands are escaped as ^&
            // when the command line starts with cmd.
            if (request.indexOf("&") != -1) {
                String os = System.getProperty("os.name");
                if (os.startsWith("Windows")) {
                    String s = extCommand[0];
                    if (s.startsWith("cmd")) {
                        request = request.replaceAll("&", "^&");
                    }
                }
            }
            // The request always goes in the last slot, after the configured tokens.
            extCommand[extCommand.length - 1] = request;
            try {
                Runtime.getRuntime().exec(extCommand);
            } catch (java.io.IOException io) {
                javax.swing.JOptionPane.showMessageDialog(topui,
                        java.util.ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("FAILED TO OPEN EXTERNAL BROWSER."),
                        null,
                        javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        } else {
            try {
                // The Desktop instance is fetched once and then reused.
                if (desktop == null) {
                    desktop = java.awt.Desktop.getDesktop();
                }
                desktop.browse(new java.net.URI(request));
            } catch (java.net.URISyntaxException ex) {
                ex.printStackTrace();
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    // this method performs the actual search
    private void find(String key) {

        // Turns the key into a request and shows the result in the embedded pane. Direct URLs are
        // loaded by the pane itself; other requests are fetched here and inserted as text.
        key = key.trim();
        String request;

        if (key.startsWith("www.")) {
            request = "http://" + key;
        } else {
            request = key;
        }

        // Words are encoded exactly as in browse. start records which of the two loading paths
        // below is taken.
        if (!request.startsWith("http:") && !request.startsWith("file:")) {
            int i = request.indexOf('/');
            if (i != -1) {
                String s1 = request.substring(0, i);
                String s2 = request.substring(i + 1);

                try {
                    s1 = java.net.URLEncoder.encode(s1, charset);
                    s2 = java.net.URLEncoder.encode(s2, charset);
                    request = s1 + "/" + s2;
                } catch (java.io.UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            } else {
                // encoding of the word using the resource encoding
                try {
                    request = java.net.URLEncoder.encode(request, charset);
                } catch (java.io.UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
            request = prefix + request + suffix;
            if (request.indexOf("|") != -1) {
                request = request.replace("|", "%7C");
            }
            start = false;
        } else {
            start = true;
        }

        BufferedReader in = null;
        try {
            if (start) {
                url = new java.net.URL(request);
                // The pane receives the resource charset through a client property before the URL
                // is set.
                jepane.putClientProperty("charset", charset);
                // Loads the URL to the editor pane
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            jepane.setPage(url);
                        } catch (java.io.IOException ex) {
                            Logger.getLogger(WebResource.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        javax.swing.text.Document doc = jepane.getDocument();
                        if (doc instanceof HTMLDocument) {
                            HTMLDocument hdoc = (HTMLDocument) doc;
                            // The new document loads at low priority and gets the stored style
                            // sheet, if there is one.
                            hdoc.setAsynchronousLoadPriority(java.lang.Thread.MIN_PRIORITY);
                            if (stylesheet != null) {
                                hdoc.getStyleSheet().addStyleSheet(stylesheet);
                            }
                        }
                        // clears the text in the status bar
                        statusBar.setText("");
                    }
                });

            } else {
                int index = -1;
                String post = null;
                if (postMethod) {
                    // divides the string between GET and POST values
                    index = request.indexOf("?");
                    if (index != -1) {
                        post = request.substring(index + 1);
                        request = request.substring(0, index);
                    }
                }

                url = new java.net.URL(request);
                running = true;
                String htmlText = "";
                StringBuilder line = new StringBuilder();
                String eline = "";
                int len = 0;
                in = getBufferedReader(url, post);

                line.append(tableStart);
                line.append("\n");
                // Reading stops at the end of the stream or as soon as running is cleared, and the
                // partial text is still shown.
                while ((eline = in.readLine()) != null && running) {
                    line.append(eline);
                    line.append("\n");
                }
                line.append(tableEnd);
                htmlText = line.toString();
                // With a user style, ' bgcolor=' occurrences are rewritten, and font tags lose
                // their attributes, so the page's own colors no longer compete with the style
                // sheet.
                if (style != null) {
                    // x: in order to assign a user-defined background in case the original page has one.
                    if (htmlText.indexOf(" bgcolor=\"") != -1) {
                        htmlText = htmlText.replaceAll(" bgcolor=", "xxx=");
                    }
                    // x: in order to assign a user-defined foreground color in case the original page has one.
                    if (htmlText.indexOf("<font ") != -1) {
                        htmlText = htmlText.replaceAll("<font [^<]*>(?i)", "<font>");
                    }
                }

                jepane.setText(htmlText);
                // Fetched pages are cached here, because no "page" property change fires for
                // setText.
                addToCache(jepane.getDocument());
            }
        } catch (Exception er) {
            er.printStackTrace();
            statusBar.setText(java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("PAGE UNAVAILABLE"));
            return;
        } finally {
            closeConnection(in);
        }
    }

    // private method to close a buffered reader
    private void closeConnection(BufferedReader in) {
        // A failed close is reported on the status bar rather than thrown.
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ex) {
            statusBar.setText(java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("UNABLE TO CLOSE THE CONNECTION"));
        }
    }

    // document base caching is done using an arraylist
    private void addToCache(javax.swing.text.Document doc) {
        // Inserts the document just after the current one; entries after it move one place on.
        // When the list grows to cache + 1 entries, the oldest is dropped and current moves back.
        // For example, with 10 entries and current at 9, the new page goes to 10, index 0 is
        // removed and current returns to 9.
        current++;

        docBases.add(current, doc);

        int index = docBases.size() - 1;
        if (index == cache) {
            docBases.remove(0);
            current--;
        }
    }

    // next() and previous() are two methods for page navigation within the web resource
    private void next() {
        // Only moves forward when a later cached document exists. The index change and the
        // document swap happen in finished.
        if (current < (docBases.size() - 1)) {
            MySwingWorker worker = new MySwingWorker() {
                @Override
                public Object construct() {
                    return null;
                }

                @Override
                public void finished() {
                    current++;
                    javax.swing.text.Document doc = (javax.swing.text.Document) docBases.get(current);
                    // The content type is switched first so the pane's editor kit matches the
                    // cached document: text/plain for non-HTML documents, and back to text/html
                    // after a plain one.
                    if (!(doc instanceof HTMLDocument)) {
                        jepane.setContentType("text/plain");
                    } else if (jepane.getContentType().equals("text/plain")) {
                        jepane.setContentType("text/html");
                    }
                    jepane.setDocument(doc);
                }
            };
            worker.start();
        }
    }

    private void previous() {
        // Mirror of next: only moves back when an earlier document exists.
        if (current > 0) {
            MySwingWorker worker = new MySwingWorker() {
                @Override
                public Object construct() {
                    return null;
                }

                @Override
                public void finished() {
                    current--;
                    javax.swing.text.Document doc = (javax.swing.text.Document) docBases.get(current);
                    if (!(doc instanceof HTMLDocument)) {
                        jepane.setContentType("text/plain");
                    } else if (jepane.getContentType().equals("text/plain")) {
                        jepane.setContentType("text/html");
                    }
                    jepane.setDocument(doc);
                }
            };
            worker.start();
        }
    }

    /**
     * stops the search
     */
    @Override
    public void stopSearch() {

        // Clearing running ends the read loop in find; the interrupt goes to the most recent
        // search worker.
        running = false;
        if (worker != null) {
            worker.interrupt();
        }
    }

    private void createHTMLDesktopTab() {

        // External modes get a screen-sized TransparentBackground in a scroll pane, so the
        // resource still has a named tab.
        tbg = new TransparentBackground(topui);

        java.awt.Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        tbg.setPreferredSize(dim);

        javax.swing.JScrollPane pane = new javax.swing.JScrollPane();
        pane.getVerticalScrollBar().setUnitIncrement(10);
        pane.getViewport().add(tbg);
        tview.addTab(this, resourceName, pane);
    }

    // creates the embedded Swing text component that displays the HTML pages
    private void createHTMLTab() {
        // Builds the read-only HTML pane with its link, caching, selection and focus listeners,
        // then adds it as a tab named after the resource.
        jepane = new javax.swing.JEditorPane();
        jepane.setContentType("text/html");
        jepane.addHyperlinkListener(new Hyperactive());
        jepane.setEditable(false);
        // Caches each HTML document that setPage loads. Text fetched by find is cached directly,
        // so both paths reach docBases once.
        jepane.addPropertyChangeListener("page", new java.beans.PropertyChangeListener() {
            // this PropertyChangeListener is used to cache the resource loaded
            @Override
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                javax.swing.text.Document doc = jepane.getDocument();
                if (doc instanceof HTMLDocument) {
                    HTMLDocument hdoc = (HTMLDocument) doc;
                    addToCache(hdoc);
                }
            }
        });

        jepane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {

                // Releasing the mouse without the shortcut modifier sends the selected text to the
                // target view.
                boolean ctrl = UITools.isShortcutDown(e);
                if (!ctrl) {
                    String sel = jepane.getSelectedText();
                    if (sel != null) {
                        TargetView pview = topui.getTargetView();
                        pview.grabSelection(sel);
                    }
                }
            }
        });
        Color selection = new Color(AppPreferences.selection);
        jepane.setSelectionColor(selection);
        jepane.setSelectedTextColor(java.awt.Color.WHITE);
        jepane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Registers the pane as the focused text component when it gains focus.
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });
        // enables antialiasing rendering hints on the pane's graphics
        java.awt.Graphics g = jepane.getGraphics();
        java.awt.Graphics2D g2d = null;

        // The antialiasing hints are applied only when the pane returns a Graphics2D.
        if (g instanceof Graphics2D) {
            g2d = (java.awt.Graphics2D) g;
            g2d.addRenderingHints(
                    new RenderingHints(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON));
            g2d.addRenderingHints(
                    new RenderingHints(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }

        javax.swing.JScrollPane scroll = new javax.swing.JScrollPane();
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        // The scroll pane has no border and scrolls 10 pixels per unit.
        scroll.setBorder(null);
        scroll.getViewport().add(jepane, null);
        tview.addTab(this, resourceName, scroll);
    }

    private void pageOpen() {
        // The chosen file is turned into a file: URL and loaded through search, so it takes the
        // setPage path in find. The directory is remembered in the preferences.
        javax.swing.JFileChooser jFileChooser = new javax.swing.JFileChooser();
        jFileChooser.setDialogTitle(java.util.ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("OPEN PAGE"));
        if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
            try {
                java.io.File file = jFileChooser.getSelectedFile();
                AppPreferences.fileDirectory = file.getParent();
                String path = file.toURI().toURL().toExternalForm();
                rview.setSearchBoxText(path);
                search(path, null);
                topui.repaint();
            } catch (java.net.MalformedURLException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void saveAsPage() {
        // Writes the pane's current text to the chosen file. The resource name becomes the saved
        // file name.
        javax.swing.JFileChooser jFileChooser = new javax.swing.JFileChooser();
        jFileChooser.setDialogTitle(java.util.ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("SAVE PAGE"));
        if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {
            File file = null;
            String path = null;
            file = jFileChooser.getSelectedFile();
            AppPreferences.fileDirectory = file.getParent();
            String name = file.getName();
            resourceName = name;
            String text = jepane.getText();
            saveFile(file, text);
        }
    }

    private void saveFile(File file, String text) {
        try {
            // The encoding is the resource charset if set, otherwise the application default; an
            // unsupported name falls back to ISO-8859-15.
            String enc = null;
            Charset chars = null;
            if (charset != null) {
                enc = charset;
            } else {
                enc = AppPreferences.en;
            }
            if (Charset.isSupported(enc)) {
                chars = Charset.forName(enc);
            } else {
                chars = Charset.forName("ISO-8859-15");
            }
            CharsetEncoder encoder = chars.newEncoder();
            // The text is first written to a temporary file in the target's directory, and the
            // target is deleted and replaced by a rename only afterwards. A character the charset
            // cannot encode makes encode throw before any file is touched, so the target stays as
            // it was.
            File tempFile = File.createTempFile("old", null, file.getParentFile());
            FileOutputStream fos = new FileOutputStream(tempFile);
            FileChannel fc = fos.getChannel();
            char[] carray = text.toCharArray();
            CharBuffer cb = CharBuffer.wrap(carray);
            ByteBuffer bb = null;
            bb = encoder.encode(cb);
            fc.write(bb);
            fos.close();
            if (file.exists()) {
                file.delete();
            }
            if (!tempFile.renameTo(file)) {
                statusBar.setText(java.util.ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("CANNOT RENAME FILE"));
            }
        } catch (Exception e) {
            statusBar.setText(java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("ERROR SAVING PAGE"));
        }
    }

    /**
     * On finalization, while docBases still exists, clears the navigation history and resets
     * current to -1.
     */
    class NetCleanUp {

        @Override
        public void finalize() {
            if (docBases != null) {
                docBases.clear();
                current = -1;
                new NetCleanUp();
            }
        }
    }

    @Override
    public void finalize() {
        // Drops the reference to the navigation history.
        docBases = null;
    }

    @Override
    public void newResource() {
        // Asks the resource loader to prepare a new web resource with no address.
        String s = null;
        topui.getResourceLoader().prepareWebResource(s, null, false, false, -1);
    }

    @Override
    public void openResource() {
        pageOpen();
    }

    @Override
    public void saveResource() {
        // Saving applies only to pages shown in the embedded pane.
        if (jepane != null) {
            saveAsPage();
        }
    }

    @Override
    public void saveAsResource() {
        if (jepane != null) {
            saveAsPage();
        }
    }

    @Override
    public void closeResource() {

        // Stops any running load, then removes every registration of this resource.
        running = false;
        if (worker != null) {
            worker.interrupt();
        }

        // Only resources built from an info file are listed in the loader list, the project view
        // and the last session.
        if (infopath != null) {
            java.util.List loader = topui.getResourceLoader().getResourceLoaderList();
            loader.remove(infopath);
            topui.getProjectView().removeReference(infopath);
            topui.getResourceLoader().removeLastSessionResource(infopath);
        }
        // The placeholder background of an external mode is unregistered from the transparent
        // background listener.
        if (tbg != null) {
            TransparentBackgroundListener tbgl = topui.getTransparentBackgroundListener();
            if (tbgl != null) {
                tbgl.removeBackgroundComp(tbg);
            }
        }
        topui.getResourceView().removeWebResource(this);
        if (hasTabbedView()) {
            tview.removeTab(resourceName);
            // With the sws preference on, closing a tabbed external resource also removes the
            // external web resources that have no tab.
            if (AppPreferences.sws && tbg != null) {
                closeExternalWebResources();
            }
        }
    }

    @Override
    public void nextResource() {
        next();
    }

    @Override
    public void previousResource() {
        previous();
    }

    /**
     * Returns the resource info file
     */
    @Override
    public String getInfoPath() {
        return infopath;
    }

    /**
     * Gets a resource name: a web resource does not have filename and the
     * resource name is returned
     */
    @Override
    public String getLocation() {
        return resourceName;
    }

    // method to retrieve a url
    protected BufferedReader getBufferedReader(java.net.URL page, String post) throws IOException {
        // opens the connection to the page
        java.net.URLConnection conn = page.openConnection();
        // sets up user agent
        conn.setRequestProperty("User-Agent", "Mozilla 5.0");
        // enables output and writes the post data if there is any
        conn.setDoOutput(true);
        if (post != null) {
            java.io.OutputStreamWriter out = new java.io.OutputStreamWriter(conn.getOutputStream());
            out.write(post);
            out.close();
        }

        // checks if conn is of type httpURLConnection or not
        if (conn instanceof java.net.HttpURLConnection) {
            java.net.HttpURLConnection hconn = (java.net.HttpURLConnection) conn;
            // Redirects are followed here rather than by the connection. Any 3xx code counts. A
            // Location starting with "http" is used as given; anything else is resolved against
            // the current page. The POST body is sent again on each hop.
            hconn.setInstanceFollowRedirects(false);
            int response = hconn.getResponseCode();
            // any 3xx response code is followed as a redirect
            boolean redirect = (response >= 300 && response <= 399);
            if (redirect) {
                String loc = conn.getHeaderField("Location");
                if (loc.startsWith("http", 0)) {
                    page = new java.net.URL(loc);
                } else {
                    page = new java.net.URL(page, loc);
                }
                return getBufferedReader(page, post);
            }
        }
        // A new default document from the pane's kit replaces the shown one, so cached documents
        // are not overwritten by the next setText. It also gets the low load priority and the
        // stored style sheet.
        javax.swing.text.EditorKit kit = jepane.getEditorKit();
        javax.swing.text.Document doc = kit.createDefaultDocument();
        if (doc instanceof HTMLDocument) {
            HTMLDocument hdoc = (HTMLDocument) doc;
            hdoc.setAsynchronousLoadPriority(java.lang.Thread.MIN_PRIORITY);
            if (stylesheet != null) {
                hdoc.getStyleSheet().addStyleSheet(stylesheet);
            }
        }
        jepane.setDocument(doc);

        // records the page address as the document's stream
        doc.putProperty("stream", page);
        // Retrieves of the content encoding of the http document
        String enc = conn.getContentEncoding();
        // falls back to the resource encoding
        if (enc == null) {
            enc = charset;
        }
        doc.putProperty("content-encoding", enc);
        // creates a buffered reader
        InputStream in = conn.getInputStream();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, enc));
        return r;
    }

    private void closeExternalWebResources() {
        // Removes every web resource without a tab from the resource view's list. Removal goes
        // through the iterator, so iterating and removing do not conflict.
        java.util.List list = topui.getResourceView().getWebResources();
        if (list != null) {
            Iterator it = list.iterator();
            Object object;
            WebResource wr;
            while (it.hasNext()) {
                object = it.next();
                if (object instanceof WebResource) {
                    wr = (WebResource) object;
                    if (!wr.hasTabbedView()) {
                        it.remove();
                    }
                }
            }
        }
    }
}
