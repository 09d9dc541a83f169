/*
 * Queries and updates a translation memory held on a remote server over a TCP socket, and shows
 * the replies in a tab of the main window. setMainView captures the views and starts connect on a
 * background thread; once the socket and object stream open, the result tab and its popup are
 * built on the event thread. search runs searchBase on a worker, which writes a query ending in an
 * EOI line and reads one filtered serialized reply, then renders its HTML in the pane. update
 * sends source/target pairs the same way. Links in the rendered results come back through
 * MemoryHyperactive to editElement, which reads the last stored result. search uses the pane,
 * which exists only after setMainView has led to a successful connect.
 */
package translator.server;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.MainView;
import translator.MySwingWorker;
import translator.ResourceInfo;
import translator.ResourceView;
import translator.ScrollPaneWatermark;
import translator.TabView;
import translator.TargetView;
import translator.TranslationUnit;
import translator.XMLElement;
import translator.XMLElementEditor;
import translator.XMLHelper;
import translator.tmx.MemoryView;
import translator.tmx.TMXResult;
import translator.tmx.TMXUnit;
import translator.ui.HTMLFormat;
import translator.ui.UITools;

/**
 * Each instance holds one server connection; the two constructors differ only in where host, port
 * and name come from.
 */
public class RemoteMemory extends DefaultResource {
    
    /**
     * Views taken from the main view in setMainView; they stay null until that call.
     */
    public MainView topui;
    public TabView tview;
    public MemoryView mview;
    /**
     * Pane for the last server reply; it is created on the event thread only after the socket
     * opens, so it is null before a successful connect.
     */
    private JTextPane pane;
    public ResourceView rview;
    private JPopupMenu pop;
    private String info;
    private String name;
    private String path;
    private String infoPath;
    /**
     * Connection state written by the connect thread and used by the search and update workers;
     * out == null is how the send methods tell that no connection exists.
     */
    private Socket socket = null;
    private PrintWriter out = null;
    private BufferedReader in = null;
    private ObjectInputStream ois = null;
    /**
     * Last TMXResult read from the server; editElement and viewContent index into it, so link
     * numbers refer to the most recent reply.
     */
    private TMXResult result;
    /**
     * True while a query is in flight; search returns at once while it is set, and searchBase,
     * finished, cancelSearch and stopSearch clear it.
     */
    private boolean running = false;
    public boolean auto = true;
    public boolean readonly = false;
    private int port;
    private String host;
    /**
     * Number of queries sent. With the trial flag set, the eleventh and later queries get a limit
     * notice, and updates are dropped once it passes 10.
     */
    private int count = 0;
    /**
     * Worker of the latest search, kept so cancelSearch can interrupt it.
     */
    private MySwingWorker worker;
    private Thread th;
    
    
    public RemoteMemory(ResourceInfo ri) {
        infoPath = ri.getInfoPath();
        path = ri.getResourcePath();
        name = ri.getName();
        // Without a stored name, the file part of the info path minus its last four characters is
        // used: for "/mem/shared.xml" i points at the last '/', giving "shared"; a path with no
        // separator gets "Remote Memory".
        if (name == null) {
            int i = infoPath.lastIndexOf(AppPreferences.fs);
            if (i == -1) {
                i = infoPath.lastIndexOf('/');
            }
            if (i != -1) {
                name = infoPath.substring(i + 1, infoPath.length() - 4);
            } else {
                name = "Remote Memory";
            }
        }
        // Default server host and port
        host = "memory-host.example";
        port = 4242;
    }
    
    /**
     * Connects to an explicitly given host and port; the host string doubles as the tab name.
     */
    public RemoteMemory(String host, int port) {
        this.host = host;
        this.port = port;
        name = host;
    }
    
    /**
     * Opens the connection off the event thread so a slow or unreachable host does not freeze the
     * UI.
     */
    private void connect(final String host, final int port) {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    socket = new Socket(host, port);
                    // Autoflush makes each println go to the server at once, which the query and
                    // update protocol depends on.
                    out = new PrintWriter(socket.getOutputStream(), true);
                    // The ObjectInputStream constructor reads the stream header, so this blocks
                    // until the server writes one.
                    ois = new ObjectInputStream(socket.getInputStream());
                    // Only the classes of the server's replies are read: a TMXResult with its units and matches, or a message
                    ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("translator.tmx.TMXResult;translator.FragmentMatch;"
                            + "translator.tmx.TMXUnit;translator.tmx.TMXUnitVariant;translator.tmx.TMXReadOnlyUnit;translator.DefaultXMLElement;"
                            + "java.lang.Object;java.lang.String;java.lang.Integer;java.lang.Number;java.lang.Boolean;"
                            + "java.util.ArrayList;java.util.HashMap;java.util.LinkedHashMap;java.util.HashSet;java.util.Map$Entry;!*"));
                    // Swing components must be built on the event thread; the tab and popup come
                    // into being only after every stream opened without error.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            createMemoryTab();
                            setPopup();
                        }
                    });
                } catch (UnknownHostException e) {
                    // UnknownHostException is caught before IOException because it is a subclass
                    // of it; in both cases no tab is made and the user gets a dialog.
                    showConnectMessage("Host not found: " + host);
                } catch (IOException e) {
                    showConnectMessage("Couldn't connect to: " + host);
                }
            }
            
        }).start();
    }
    
    /**
     * Called from the connect thread, so the dialog is posted to the event thread.
     */
    private void showConnectMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(topui, message);
            }
        });
    }
    
    /**
     * Closes writer, reader and socket in that order; the null checks cover a connect that failed
     * before a stream was made.
     */
    private void disconnect() {
        try {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            System.err.println("Couldn't get I/O to disconnect from: " + host);
        }
    }
    
    /**
     * Views are stored before connect starts because the tab built after connecting adds itself to
     * tview and reads topui.
     */
    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        mview = topui.getMemoryView();
        tview = topui.getTabView();
        rview = topui.getResourceView();
        
        connect(host, port);
    }
    
    /**
     * Builds the HTML result pane, applies the user's colours and font, wires focus, selection and
     * popup handling, wraps it in a scroll pane and adds it as a tab.
     */
    private void createMemoryTab() {
        pane = new JTextPane();
        pane.putClientProperty("type", "remote");
        
        pane.addHyperlinkListener(new MemoryHyperactive());
        pane.setContentType("text/html");
        
        // getGraphics returns null for a component that is not yet displayable, in which case the
        // instanceof test fails and no hint is added.
        Graphics g = pane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON));
        }
        
        Color background = null;
        
        // Custom colours and font apply only when a background colour or background image is set;
        // a background value of 0 counts as the default.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) { // not default

            Color foreground = new Color(AppPreferences.foreground);
            background = new Color(AppPreferences.background);
            Color selection = new Color(AppPreferences.selection);
            // With a grid or image behind the text, the selection colour gets alpha 127 of 255,
            // about half transparent, so the backdrop shows through it.
            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
                selection = topui.toAlphaColor(selection, 127);
            }
            
            pane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));
            pane.setCaretColor(foreground);
            pane.setBackground(background);
            pane.setForeground(foreground);
            pane.setSelectionColor(selection);
            pane.setSelectedTextColor(foreground);
            
        }
        
        pane.setMargin(new Insets(12, 12, 12, 12));
        // Tells the main view which text component last gained focus.
        pane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });

        // -- Popup triggers  --
        pane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                // The popup trigger is tested on both press and release because platforms differ
                // in which of the two events carries it.
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                // A release without the shortcut key hands any selected memory text to the target
                // view through grabSelection; holding the key keeps the selection local.
                boolean ctrl = UITools.isShortcutDown(e);
                if (!ctrl) {
                    JTextPane memoryPane = (JTextPane) e.getSource();
                    String sel = memoryPane.getSelectedText();
                    if (sel != null) {
                        TargetView pview = topui.getTargetView();
                        pview.grabSelection(sel);
                    }
                }
                if (e.isPopupTrigger()) {
                    showPopUp(e.getComponent(), e.getX(), e.getY());
                }
            }
            
        });
        
        pane.setEditable(false);
        // Registers a style named highlight whose foreground is the segment colour, for lookup by
        // name on this pane.
        Style sstyle = pane.addStyle("highlight", null);
        Color segment = new Color(AppPreferences.segment);
        StyleConstants.setForeground(sstyle, segment);
        
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        
        if (background != null) {
            jScrollPane.setBackground(background);
        }

        // set TextPane transparent (for next renderings)
        if (AppPreferences.backGrid) {
            jScrollPane.getViewport().setOpaque(false);
            // A fully transparent colour together with setOpaque(false) lets the grid painted
            // behind the viewport show through.
            pane.setBackground(new Color(0, 0, 0, 0));
            pane.setOpaque(false);
        }
        
        jScrollPane.getViewport().add(pane, null);
        
        // alpha == -1 with an image path selects a watermark viewport, swapped in only when the
        // image file exists.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            File file = new File(AppPreferences.pBackgroundIm);
            if (file.exists()) {
                // These parent lookups work because the pane was added to the scroll pane's
                // viewport just above.
                JViewport vp = (JViewport) pane.getParent();
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();
                    viewport.setView(pane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    topui.setBackgroudImage(url, viewport);
                } catch (MalformedURLException ex) {
                    Logger.getLogger(RemoteMemory.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        // Add the memory pane as a tab in the tabview
        tview.addTab(this, name, jScrollPane);
    }

    // synchronized - let no other gets in here (only one update at a time)
    private synchronized void updateBase(final String[] pair) {
        // Sent to Server
        if (out == null) {
            // With no connection the pair is dropped without a message.
            return;
        }
        // With the trial flag, updates stop once more than ten queries have been sent; count is
        // raised only by searchBase.
        if (AppPreferences.isTrialVersion && count > 10) {
            return;
        }
        String source = pair[0];
        String target = pair[1];
        // Empty source or target is skipped. The pair {"Hello", "Hallo"} is sent as
        // "Hello<=+>Hallo", a newline, then EOI, which ends the message.
        if (source.length() > 0 && target.length() > 0) {
            out.println(source + "<=+>" + target + "\n" + "EOI"); // Submit an update to the server
        }
    }
    
    /**
     * Runs the send on a worker so the calling thread does not wait for the lock or the socket.
     */
    public void update(final String[] pair) {
        MySwingWorker worker = new MySwingWorker() {
            
            @Override
            public Object construct() {
                updateBase(pair);
                return null; //return value not used by this program
            }
            
            @Override
            public void finished() {
            }
            
        };
        worker.start();
    }
    
    /**
     * Clears running and interrupts the current search worker, if any.
     */
    public void cancelSearch() {
        running = false;
        if (worker != null) {
            worker.interrupt();
        }
    }
    
    /**
     * Sends one query and reads exactly one reply; synchronized so a query and its reply never
     * interleave with another query or update on the same streams. Returns result HTML, an error
     * table, or an empty buffer when not connected or when the reply is a server message.
     */
    private synchronized StringBuffer searchBase(String key) {
        StringBuffer sb = new StringBuffer();
        if (out != null) {
            count++;
            running = true;
            // The full version sends the key then EOI. With the trial flag, the third query for
            // "dog" sends "#TrialVersion", "dog", EOI on three lines, while the eleventh sends
            // nothing and returns the limit table.
            if (!AppPreferences.isTrialVersion) {
                out.println(key + "\n" + "EOI"); // Query the server
            } else {
                if (count > 10) {
                    // The limit text comes from the localized bundle for the user's locale.
                    String limit = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRIAL VERSION LIMIT");
                    sb.append("<html>");
                    sb.append(HTMLFormat.styles);
                    sb.append("<body>");
                    sb.append("<table align=center WIDTH=33% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=8 CELLPADDING=2><tr>");
                    sb.append("<th style=\"color:white; background-color:#B71C1C\">");
                    sb.append(limit);
                    sb.append("</th>");
                    sb.append("</tr>");
                    sb.append("</table>");
                    sb.append("</body></html>");
                    running = false;
                    return sb;
                } else {
                    out.println("#TrialVersion" + "\n" + key + "\n" + "EOI"); // Query the server
                }
            }
            try {
                if (ois != null) {
                    // Only classes allowed by the filter set in connect are accepted; any other
                    // class fails with InvalidClassException, which lands in the IOException
                    // branch below.
                    Object o = ois.readObject();
                    if (o != null && o instanceof TMXResult) {
                        result = (TMXResult) o;
                        String matches = result.getHTMLResults();
                        if (matches != null) {
                            sb.append(matches);
                        }
                        // When a translate event is active it also receives the key and the
                        // result.
                        if (mview.getTranslateEvent() != null) {
                            mview.getTranslateEvent().addTranslationResult(key, result, false);
                        }
                    } else if (o != null && o instanceof String) {
                        String text = (String) o;
                        String title = "Server Message";
                        JOptionPane.showMessageDialog(topui, text, title, JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
                String mess = ex.getMessage();
                sb.append("<html>");
                sb.append(HTMLFormat.styles);
                sb.append("<body>");
                sb.append("<table align=center WIDTH=33% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=8 CELLPADDING=2><tr>");
                sb.append("<th style=\"color:white; background-color:#B71C1C\">");
                sb.append(mess);
                sb.append("</th>");
                sb.append("</tr>");
                sb.append("</table>");
                sb.append("</body></html>");
                running = false;
                return sb;
            } catch (IOException ex) {
                String mess = ex.getMessage();
                sb.append("<html>");
                sb.append(HTMLFormat.styles);
                sb.append("<body>");
                sb.append("<table align=center WIDTH=33% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=8 CELLPADDING=2><tr>");
                sb.append("<th style=\"color:white; background-color:#B71C1C\">");
                sb.append(mess);
                sb.append("</th>");
                sb.append("</tr>");
                sb.append("</table>");
                sb.append("</body></html>");
                running = false;
                return sb;
            }
        }
        return sb;
    }
    
    /**
     * Ignores the call while a search is running. construct runs searchBase off the event thread;
     * finished then replaces the pane's HTML, scrolls to the top, clears running, releases the
     * translate event's latch and gives focus back to the target pane.
     */
    @Override
    public void search(final String key, final String replace) {
        if (running) {
            return;
        }
        
        worker = new MySwingWorker() {
            
            StringBuffer sb = new StringBuffer();
            
            @Override
            public Object construct() {
                sb = searchBase(key);
                return null; //return value not used by this program
            }
            
            @Override
            public void finished() {
                try {
                    HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
                    // setInnerHTML on the root element replaces the whole document content in one
                    // step.
                    htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), sb.toString());
                    pane.setCaretPosition(0);
                    running = false;
                    
                    if (mview.getTranslateEvent() != null) {
                        // The latch is also counted down on both failure paths, so a translate
                        // event waiting on it is released however rendering ends.
                        mview.getTranslateEvent().countDownLatch();
                    }
                    
                    //  Set focus on text pane
                    topui.getTargetPane().requestFocus();
                } catch (IOException ex) {
                    Logger.getLogger(RemoteMemory.class.getName()).log(Level.SEVERE, null, ex);
                    if (mview.getTranslateEvent() != null) {
                        mview.getTranslateEvent().countDownLatch();
                    }
                    running = false;
                } catch (BadLocationException ex) {
                    Logger.getLogger(RemoteMemory.class.getName()).log(Level.SEVERE, null, ex);
                    if (mview.getTranslateEvent() != null) {
                        mview.getTranslateEvent().countDownLatch();
                    }
                    running = false;
                    
                }
            }
            
        };
        worker.start();
    }
    
    /**
     * Only clears the flag; unlike cancelSearch it leaves the worker running.
     */
    @Override
    public void stopSearch() {
        running = false;
    }
    
    /**
     * Any answer other than Yes, including closing the dialog, counts as No.
     */
    private boolean okToAbandon() {
        int value = JOptionPane.showConfirmDialog(topui, "Disconnect from the " + name + "?", "CafeTran Espresso", JOptionPane.YES_NO_OPTION);
        switch (value) {
            case JOptionPane.YES_OPTION:
                return true;
            case JOptionPane.NO_OPTION:
                return false;
        }
        return false;
    }
    
    /**
     * After confirmation, disconnects, removes this memory from the memory view and drops its tab
     * by name.
     */
    @Override
    public void closeResource() {
        if (okToAbandon()) {
            disconnect();
            topui.getMemoryView().removeRemoteMemory(this);
            tview.removeTab(name);
        }
    }
    
    /**
     * Handles a link description from the result HTML: "#...=n" opens unit n of the last result in
     * the element editor, "$n" puts fuzzy match n into the target, and a bare number inserts
     * target n at the caret. Example: "#u=3" parses 3, "$2" calls getBestFuzzy(2), "5" inserts
     * getTarget(5).
     */
    public void editElement(String element) {
        if (element.startsWith("#")) {
            int ind = element.indexOf('=');
            String numberText;
            if (ind != -1) {
                // The number after '=' is taken; without '=' the text after '#' is parsed instead.
                numberText = element.substring(ind + 1, element.length());
            } else {
                numberText = element.substring(1, element.length());
            }
            int i = Integer.parseInt(numberText);
            if (result != null && ind != -1) {
                TranslationUnit tu = result.getTranslationUnit(i);
                if (tu != null && (tu instanceof TMXUnit)) {
                    TMXUnit tux = (TMXUnit) tu;
                    showXMLElement(tux);
                }
            }
        } else if (element.startsWith("$")) { // fuzzy match
            if (result != null) {
                String t = element.substring(1, element.length());
                int i = Integer.parseInt(t);
                Object[] best = result.getBestFuzzy(i);
                if (best != null) {
                    // best[0] holds the match percentage and best[2] the fuzzy target text; index
                    // 1 is not read here.
                    int proc = (Integer) best[0];
                    String fuzzy = (String) best[2];
                    setResult(fuzzy, proc, 2);
                }
            }
        } else if (result != null) {
            int i = Integer.parseInt(element);
            String t = result.getTarget(i);
            insertResult(t);
        }
    }
    
    /**
     * Centres the editor over the main frame: a 400x300 dialog over a 1000x800 frame at (100,50)
     * goes to (400,300). Returns the dialog's status once setVisible returns.
     */
    public int showXMLElement(XMLElement elem) {
        
        XMLElementEditor dlg = new XMLElementEditor(topui, elem);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        return dlg.getStatus();
    }
    
    /**
     * Replaces the whole text of the target pane with the given result.
     */
    public void setResult(String result, int proc, int type) {
        topui.getTargetPane().setText(result);
    }
    
    /**
     * Inserts at the current caret and keeps the existing target text; a caret position outside
     * the document is logged.
     */
    public void insertResult(String result) {
        try {
            JTextPane targetTextArea = topui.getTargetPane();
            int pos = targetTextArea.getCaretPosition();
            Document dok = targetTextArea.getDocument();
            dok.insertString(pos, result, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(RemoteMemory.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * One "Translate" item: it queries the selected source text, or the whole source when nothing
     * is selected, after parseTags; empty source sends nothing.
     */
    private void setPopup() {
        pop = new JPopupMenu();
        JMenuItem item;
        item = new JMenuItem(new AbstractAction("Translate") {
            @Override
            public void actionPerformed(ActionEvent a) {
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
    }
    
    /**
     * pop is set in the same event-thread step that creates the pane, so it exists before any
     * mouse event can reach this.
     */
    private void showPopUp(Component comp, int x, int y) {
        pop.show(comp, x, y);
    }
    
    @Override
    public String getInfoPath() {
        return infoPath;
    }
    
    public String getResourcePath() {
        return path;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * View the content of a translation unit in the source and target pane.
     */
    
    void viewContent(final TranslationUnit tu, final String sourceWord, final String targetWord) {
        // Runs on the event thread. Each pane's text is stored under the "content" client property
        // only the first time, so repeated calls keep the text from before the first one. Then the
        // unit's segments for the last result's source and target languages replace the pane
        // texts, and an empty segment clears its pane.
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                try {
                    JTextPane sourceTextArea = topui.getSourcePane();
                    JTextPane targetTextArea = topui.getTargetPane();
                    
                    // Store the original text of the source and target panes as property
                    if (sourceTextArea.getClientProperty("content") == null) {
                        sourceTextArea.putClientProperty("content", sourceTextArea.getText());
                    }
                    if (targetTextArea.getClientProperty("content") == null) {
                        targetTextArea.putClientProperty("content", targetTextArea.getText());
                    }
                    
                    String word;
                    if (sourceWord != null) {
                        word = sourceWord;
                    } else {
                        // Without a sourceWord, the resource view's look-up text is highlighted
                        // instead.
                        word = topui.getResourceView().getLookUpText();
                    }
                    
                    String source = tu.getSegment(result.sLang);
                    if (source.length() > 0) {
                        Document doc = sourceTextArea.getStyledDocument();
                        doc.remove(0, doc.getLength());
                        doc.insertString(0, source, null);
                        sourceTextArea.setCaretPosition(0);
                        
                        // Find word in text and highlight
                        if (word != null && word.length() > 0) {
                            topui.getSourceView().highlightWord(word);
                        }
                        
                    } else {
                        Document doc = sourceTextArea.getStyledDocument();
                        doc.remove(0, doc.getLength());
                    }
                    
                    // Without a targetWord, the same word highlighted in the source is looked for
                    // in the target.
                    if (targetWord != null) {
                        word = targetWord;
                    }
                    
                    String target = tu.getSegment(result.tLang);
                    if (target.length() > 0) {
                        Document doc = targetTextArea.getStyledDocument();
                        doc.remove(0, doc.getLength());
                        doc.insertString(0, target, null);
                        targetTextArea.setCaretPosition(0);
                        
                        // Find word in text and highlight
                        if (word != null && word.length() > 0) {
                            topui.getTargetView().highlightWord(word);
                        }
                        
                    } else {
                        Document doc = targetTextArea.getStyledDocument();
                        doc.remove(0, doc.getLength());
                    }
                    
                } catch (BadLocationException ex) {
                    Logger.getLogger(RemoteMemory.class.getName()).log(Level.SEVERE, null, ex);
                }
                
            }
            
        });
    }
    
    private boolean act = true;
    
    /**
     * Handles link events in the result pane: a plain activated link passes its description to
     * editElement, and frame links go to the HTML document.
     */
    class MemoryHyperactive implements HyperlinkListener {
        
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                if (th != null) {
                    act = false;
                    th = null;
                }
                
            } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                act = false;
                HTMLDocument doc = (HTMLDocument) pane.getDocument();
                if (e instanceof HTMLFrameHyperlinkEvent) {
                    HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
                    doc.processHTMLFrameHyperlinkEvent(evt);
                } else {
                    try {
                        String description = e.getDescription();
                        if (description != null) {
                            editElement(description);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
        
    }

}
