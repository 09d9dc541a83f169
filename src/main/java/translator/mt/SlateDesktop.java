/*
 * Connects the editor to an external machine translation program and shows its output in a tab of
 * its own. Each request has its whitespace collapsed and runs on a background worker. find writes
 * the text to an input file, runs a Python script with the chosen engine name and reads one
 * translated line back from the output file the script names. It caches that line per request and
 * builds HTML links that are shown in the tab, passed to the match board and prompter, and can be
 * auto-inserted into the target pane. The static helpers share a cached script path and a cached
 * engine input directory. setMainView must run before the tab or popup exists.
 */
package translator.mt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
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
import translator.Placeables;
import translator.Prompter;
import translator.ScrollPaneWatermark;
import translator.SourceView;
import translator.TabView;
import translator.TargetView;
import translator.TranslateEvent;
import translator.XMLHelper;
import translator.html.CTHTMLEditorKit;
import translator.ui.HTMLFormat;
import translator.ui.UITools;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * Implements MT by driving the external program. The instance fields result and result2 hold the
 * texts the tab's links transfer, and each find call overwrites them.
 */
public class SlateDesktop extends DefaultResource implements MT {

    private String name = "Slate Desktop";
    private String shortName = "SD";
    private MainView topui;
    private TabView tview;
    private SourceView sourceview;
    private JTextPane mtHTMLPane;
    private JPopupMenu pop;
    private JCheckBoxMenuItem menuItemAA;
    /**
     * Unmasked refined translation from the last find; apply and the "transfer" link insert it.
     * find resets it to empty at the start of every call.
     */
    private String result;
    /**
     * Unmasked unrefined translation. It is set only when refinement changed the text and both
     * correctAA and fragmentAdjustmentMT are on; otherwise it stays empty.
     */
    private String result2;
    /**
     * When true, translate ignores requests, but search called from the popup still runs. The
     * popup check box mirrors it into AppPreferences.stopMT.
     */
    private boolean pause;
    /**
     * Maps the whitespace-collapsed request text to the raw line the engine returned. Empty
     * results are not stored, so they are retried. Entries live until clearCache.
     */
    private HashMap cache;
    /**
     * Matches a whole span element plus the spaces around it. It is lazy, so each match ends at
     * the first closing tag, and DOTALL lets a span cross line breaks.
     */
    private Pattern spanPattern = Pattern.compile("[ ]*<span .+?</span>[ ]*", Pattern.DOTALL);
    /**
     * Matches one digit in braces with the spaces around it, such as " {3} ".
     */
    private Pattern placeholderPattern = Pattern.compile("[ ]*\\{\\d\\}[ ]*");
    /**
     * Span texts captured by prepareAAQuery in order of appearance; insertAAinMT puts the k-th one
     * back at the k-th placeholder it finds.
     */
    private ArrayList spans = new ArrayList();

    /**
     * Construction runs the external program through initSettings when no engine is stored, so it
     * waits until that process exits.
     */
    public SlateDesktop() {
        cache = new HashMap();
        initSettings();
        pause = AppPreferences.stopMT;
    }

    @Override
    public void setMainView(MainView topui) {
        // The popup is built first, which lists engines by running the script. The tab is created
        // afterwards and added to the tab view.
        this.topui = topui;
        tview = topui.getTabView();
        sourceview = topui.getSourceView();
        setPopup();
        createMTTab();
    }

    @Override
    public void clearCache() {
        cache.clear();
    }

    public void createMTTab() {

        mtHTMLPane = new JTextPane();
        mtHTMLPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        mtHTMLPane.putClientProperty("type", "memory");
        mtHTMLPane.addHyperlinkListener(new MTHyperactive());
        mtHTMLPane.setContentType("text/html");
        // The antialiasing hint is applied only if a Graphics2D is available at this point.
        Graphics g = mtHTMLPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON));
        }
        Color background = null;
        // Custom colours apply only when a background colour or a background image path is set. A
        // background value of 0 with no image keeps the look-and-feel defaults.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            Color foreground = new Color(AppPreferences.foreground);
            background = new Color(AppPreferences.background);
            Color selection = new Color(AppPreferences.selection);
            // The selection gets alpha 127 of 255, about half transparent, when a grid or target
            // background image shows through.
            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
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
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });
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
                if (!ctrl && evt.getButton() == MouseEvent.BUTTON1) {
                    int cc = evt.getClickCount();
                    // For a single click with smart selection on and a language that separates
                    // words, the selection grows to whole words. The end is taken from
                    // selectionEnd - 1, the last selected character, so a selection that ends
                    // exactly at a word boundary does not pull in the next word.
                    if (cc < 2) { // single click 
                        String sel = mtHTMLPane.getSelectedText();
                        if (sel != null && AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage) {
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
                    // After any plain left click, including double clicks, the selected text is
                    // unmasked and handed to the target view.
                    String sel = mtHTMLPane.getSelectedText();
                    if (sel != null) {
                        sel = Placeables.unmaskTarget(sel);
                        TargetView pview = topui.getTargetView();
                        pview.grabSelection(sel);
                    }
                }
                // Checked on both press and release because platforms differ in which event is the
                // popup trigger.
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }

            }
        });

        mtHTMLPane.setEditable(false);

        JScrollPane jScrollPane = new javax.swing.JScrollPane();
        if (background != null) {
            jScrollPane.setBackground(background);
        }
        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        // With a grid background the viewport and pane are made transparent so the scroll pane
        // behind them shows.
        if (AppPreferences.backGrid) {
            jScrollPane.getViewport().setOpaque(false);
            mtHTMLPane.setBackground(new Color(0, 0, 0, 0));
            mtHTMLPane.setOpaque(false);
        }
        jScrollPane.getViewport().add(mtHTMLPane, null);

        // Swaps in a watermark viewport when alpha is -1 and the image file exists. The parent
        // casts hold because the pane was just added to this scroll pane's viewport.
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
        tview.addTab(this, getName(), jScrollPane);
    }

    private void setPopup() {
        pop = new JPopupMenu();
        JMenuItem item = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                JTextPane pane = topui.getSourcePane();
                String query = pane.getSelectedText();
                // With no selection, the whole source pane is translated. search is called
                // directly, so this item works even while paused.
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
        JCheckBoxMenuItem item3 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STOP AUTOMATIC MT SERVICE"));
        item3.setSelected(pause);
        item3.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Turning the pause on clears the tab by showing an empty styled table. Either
                // state is copied to the preferences.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    pause = true;
                    StringBuilder sb = new StringBuilder();
                    sb.append("<html>");
                    sb.append(HTMLFormat.styles);
                    sb.append("<body>");
                    sb.append("<table align=center WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td>");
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

        /* Automatic assembling with MT matches */
        JCheckBoxMenuItem item4 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TEAM AUTO-ASSEMBLING WITH MT"));
        // correctAA is one of the conditions find checks before it shows the unrefined
        // alternative.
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

        menuItemAA = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER TO TARGET SEGMENTS"));
        // autoTransferMT holds the short name of the one service whose results are inserted
        // automatically. Checking claims it with "SD"; unchecking clears it to empty.
        if (AppPreferences.autoTransferMT.equals(shortName)) {
            menuItemAA.setSelected(true);
        }
        menuItemAA.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.autoTransferMT = shortName;
                } else {
                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        AppPreferences.autoTransferMT = "";
                    }
                }
            }
        });
        pop.add(menuItemAA);

        pop.addSeparator();

        // Engine items share one ButtonGroup, so only one is selected. Picking one stores its
        // label in SDEngine, which later runTranslate calls use. If listing fails, the error is
        // logged and only the items above the separator remain.
        try {
            String[] engines = listEngines();
            if (engines != null) {
                ButtonGroup group = new ButtonGroup();
                for (int i = 0; i < engines.length; i++) {
                    String en = engines[i];
                    JRadioButtonMenuItem menuItemEngine = new JRadioButtonMenuItem(en);
                    if (en.equals(AppPreferences.SDEngine)) {
                        menuItemEngine.setSelected(true);
                    }
                    menuItemEngine.addItemListener(new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                JRadioButtonMenuItem item = (JRadioButtonMenuItem) e.getItem();
                                AppPreferences.SDEngine = item.getText();
                            }
                        }
                    });
                    group.add(menuItemEngine);
                    pop.add(menuItemEngine);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(SlateDesktop.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void showPopUp(Component comp, int x, int y) {
        pop.show(comp, x, y);
    }

    public String getName() {
        return "Slate Desktop";
    }

    /**
     * Static, so shared by all instances. cachedEngine and cachedInputPath together remember the
     * input directory of the last engine asked for.
     */
    static String cachedEngine;
    static Path cachedInputPath;
    /**
     * Script path, resolved once and then reused for the rest of the run.
     */
    static Path xslate;

    /**
     * Find or make path for native input file.
     */
    private static Path getInputPath(String engine) throws Exception {
        // Both caches are cleared before the lookup, so a failed script run leaves no stale
        // pairing. They are refilled only after the script returns. For an engine named en-de, the
        // script is asked for the input directory of "en".
        if (!engine.equals(cachedEngine)) {
            cachedEngine = null;
            cachedInputPath = null;
            String lang = extractSourceLanguageFromEngineName(engine);
            String output = runXslate("--input-dir", lang);

            cachedInputPath = Paths.get(stripNewline(output));

            cachedEngine = engine;
        }
        return cachedInputPath;
    }

    /**
     * Writes each string on its own line as UTF-8 to a fixed file name in the engine's input
     * directory. The directory is created if needed and earlier content is truncated.
     */
    private static Path writeTextFile(String engine, String... strings) throws Exception {
        Path dir = getInputPath(engine);
        Files.createDirectories(dir);
        Path inputFile = dir.resolve("cafetran-input.txt");
        try (BufferedWriter writer = Files.newBufferedWriter(inputFile, StandardCharsets.UTF_8)) {
            for (String string : strings) {
                writer.write(string);
                writer.newLine();
            }
        }
        return inputFile;
    }

    private static String extractSourceLanguageFromEngineName(String engine) {
        // Returns the text before the first hyphen; a name with no hyphen comes back whole.
        String[] parts = engine.split("-");
        return parts[0];
    }

    private static Path findXslate() throws Exception {
        // Resolved on first use only, so later changes to the environment variable or location
        // file are not seen.
        if (xslate == null) {
            xslate = locateSlateDesktop().resolve("xslate");
        }
        return xslate;
    }

    private static String replaceNewline(String line, String replacement) {
        // CRLF is replaced first so a Windows line ending becomes one replacement, not two.
        // "a\r\nb" with " " gives "a b"; replacing LF first would leave "a\r b". A lone CR is
        // kept.
        return line.replace("\r\n", replacement).replace("\n", replacement);
    }

    private static String stripNewline(String line) {
        return replaceNewline(line, "");
    }

    private static String[] makeXslateCommand(String... args) throws Exception {
        // The command is the interpreter, the script, then the arguments in order. For example,
        // runXslate("--list-engines") runs python, .../xslate, --list-engines.
        List<String> command = new ArrayList<>();
        command.add(getPython().toString());
        command.add(findXslate().toString());
        command.addAll(Arrays.asList(args));
        return command.toArray(new String[0]);
    }

    private static String runXslate(String... args) throws Exception {
        String[] command = makeXslateCommand(args);
        ProcessBuilder builder = new ProcessBuilder(command);
        final Process proc = builder.start();
        // Standard output and standard error are read while the process runs; a non-zero exit
        // code throws with the standard error text as the message.
        final String[] errText = new String[]{""};
        // Standard error is drained on its own thread so neither pipe can fill up and stall the
        // child while the other is read. The one-element array lets the thread hand back its text.
        Thread errReader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    errText[0] = readStream(proc.getErrorStream());
                } catch (Exception ex) {
                    errText[0] = "";
                }
            }
        });
        errReader.start();
        final String out = readStream(proc.getInputStream());
        final int returncode = proc.waitFor();
        // Joined before the exit code is checked so errText holds the whole error output when it
        // becomes the exception message.
        errReader.join();
        if (returncode != 0) {
            throw new RuntimeException(errText[0]);
        }
        return out;
    }

    public static String[] listEngines() throws Exception {
        // One engine per output line, with CRLF or LF endings. Trailing empty lines are dropped by
        // split, so "a\nb\n" gives two names, while empty output gives one empty entry.
        return runXslate("--list-engines").split("\r?\n");
    }

    private static void deleteFile(Path path) throws IOException {
        if (path != null) {
            Files.deleteIfExists(path);
        }
    }

    private static Path makeTranslationFile(Path input, String engine) throws Exception {
        // Call Python with xslate file, engine name, and input file.
        // This outputs the full path to the output file.
        String out = runXslate("--engine", engine, "--translate", input.toString());
        // The script prints the output file path; trailing line breaks are removed before it
        // becomes a Path.
        return Paths.get(stripNewline(out));
    }

    /**
     * Translate text using xslate with the configured engine. Takes strings,
     * writes them into an input file, and reads the translated strings back
     * out of the output file.
     */
    private static List<String> runTranslate(String... strings) throws Exception {
        // With no engine configured, it fails before any file is written.
        if (AppPreferences.SDEngine.equals("")) {
            throw new RuntimeException("No engine configured.  Set one in the Slate Desktop plugin settings.");
        }
        Path input = writeTextFile(AppPreferences.SDEngine, strings);
        Path output = null;
        try {
            output = makeTranslationFile(input, AppPreferences.SDEngine);
            return readTextFile(output);
        } catch (NoSuchFileException ex) {
            throw new RuntimeException("Slate Desktop did not produce output file '" + ex.getMessage() + "'.");
        } finally {
            // Runs on success and on failure. output is still null if the script failed, which
            // deleteFile skips.
            deleteFile(input);
            deleteFile(output);
        }
    }

    /**
     * Read entire stream into memory as a string.
     */
    private static String readStream(InputStream stream) throws Exception {
        try (Scanner s = new Scanner(stream)) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream; an empty stream gives "". Scanner decodes with the platform default charset.
            s.useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }

    private static List<String> readTextFile(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    private static boolean isWindows() {
        String os = System.getProperty("os.name", "");
        return os.toLowerCase().startsWith("windows");
    }

    private static Path getPython() {
        // On Windows the bare name is found through the PATH when the process starts; elsewhere a
        // fixed absolute path is used.
        String path = isWindows() ? "python.exe" : "/usr/bin/python";
        return Paths.get(path);
    }

    private static Path locateLocationFile() {
        // Windows uses the ALLUSERSPROFILE environment variable as the base; other systems use
        // /usr/local/etc.
        String profileDir = isWindows() ? System.getenv("ALLUSERSPROFILE") : "/usr/local/etc";
        return Paths.get(profileDir).resolve("slate-desktop/location.conf");
    }

    /**
     * Read location file and parse out the installation location of Slate
     * Desktop.
     */
    private static Path readLocationFile(Path locationFile) {
        // Exactly one non-empty line is required, and blank lines anywhere are skipped.
        // "\n/opt/sd\n\n" gives /opt/sd, while two non-blank lines throw. Any read error is
        // reported as a missing file.
        List<String> lines;
        try {
            lines = readTextFile(locationFile);
        } catch (Exception ex) {
            throw new RuntimeException("Could not find " + locationFile.toString() + ". Is Slate Desktop installed correctly?");
        }
        Path location = null;
        for (String line : lines) {
            line = stripNewline(line);
            if (line.equals("")) {
                continue;
            } else {
                if (location != null) {
                    throw new RuntimeException(
                            "Slate Desktop location file " + locationFile.toString()
                            + " should contain just one line "
                            + "with the Slate Desktop installation path, but contains more than one line.");
                }
                location = Paths.get(line);
            }
        }
        if (location == null) {
            throw new RuntimeException(
                    "Location file " + locationFile.toString()
                    + " should contain the path where Slate Desktop is installed."
                    + "  It doesn't.");
        }
        return location;
    }

    /**
     * Locate installation of Slate Desktop, so we can run xslate.
     */
    private static Path locateSlateDesktop() {
        final String override = System.getenv("SLATE_DESKTOP_LOCATION");
        // A non-empty SLATE_DESKTOP_LOCATION environment variable takes precedence over the
        // location file.
        return isEmpty(override) ? readLocationFile(locateLocationFile()) : Paths.get(override);
    }

    private static boolean isEmpty(String str) {
        return (str == null) || str.equals("");
    }

    private void initSettings() {
        // Runs only when no engine is stored, and picks the first one listed. On failure the trace
        // is printed and the engine stays empty, so runTranslate later reports that none is
        // configured.
        if (AppPreferences.SDEngine.isEmpty()) {
            try {
                // Default to the first available engine
                String[] engines = listEngines();
                if (engines.length > 0) {
                    AppPreferences.SDEngine = engines[0];
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setAPIKey(String key) {
        // intentionally blank
    }

    @Override
    public void setLanguagePair(String source, String target) {
        // intentionally blank
    }

    @Override
    public void setLanguageCodesPair(String source, String target) {
        // intentionally blank
    }

    @Override
    public String[] getLanguages() {
        // Returns null; no language list is offered.
        return null;
    }

    @Override
    public JTextComponent getMTPane() {
        return mtHTMLPane;
    }

    private String prepareAAQuery(String request) {
        // Replaces each span with a numbered placeholder and trims the text between spans. "Hi
        // <span a>x</span> there" becomes "Hi{1}there" with " <span a>x</span> " stored. Because
        // the matched spaces are stored with the span, they come back on restore.
        spans.clear();
        StringBuilder buff = new StringBuilder();
        Matcher m = spanPattern.matcher(request);
        int no = 1;
        int e = 0;
        while (m.find()) {
            int s = m.start();
            if (s > 0) {
                buff.append(request.substring(e, s).trim());
                buff.append("{");
                buff.append(no);
                buff.append("}");
            } else {
                buff.append("{");
                buff.append(no);
                buff.append("}");
            }
            no++;
            String g = m.group();
            spans.add(g);
            e = m.end();
        }
        if (e < request.length()) {
            buff.append(request.substring(e).trim());
        }
        return buff.toString();
    }

    @Override
    public void translate(String source) {
        // Skipped while paused; search itself does not check the flag.
        if (!pause) {
            search(source, null);
        }
    }

    @Override
    public void search(String text, String rep) {
        // Runs of whitespace, including line breaks, become one space, so "a \n b" and "a b" share
        // a cache key.
        text = text.replaceAll("\\s+", " ");
        final String key = text;
        // find runs off the event thread. Because find is synchronized, overlapping requests run
        // one at a time.
        SwingWorker worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                find(key);
                return null;
            }

            @Override
            protected void done() {
            }
        };
        worker.execute();
    }

    private String insertAAinMT(String res) {
        // Fills placeholders in the order they appear, whatever number is inside the braces. "Hi
        // {1} there" with [" <span>x</span> "] gives "Hi <span>x</span> there". Placeholders
        // beyond the stored spans are left as they are.
        StringBuffer rb = new StringBuffer();
        Matcher m = placeholderPattern.matcher(res);
        int k = 0;
        while (m.find()) {
            if (k < spans.size()) {
                String r = (String) spans.get(k);
                m.appendReplacement(rb, r);
            }
            k++;
        }
        m.appendTail(rb);
        return rb.toString();
    }

    /**
     * Counts find calls that reached the end. In trial mode, any call after the first shows a
     * message instead.
     */
    int queryCount = 0;

    private synchronized void find(String request) {
        if (AppPreferences.isTrialVersion && queryCount > 0) {
            showErrorMessage("The connection to Slate Desktop is not available in the free version of CafeTran Espresso.");
            return;
        }
        // Reset so that a failed run leaves nothing from an earlier request for the links to
        // transfer.
        result = "";
        result2 = "";

        String tr;
        String json;
        // A cache hit skips the external process entirely.
        String cachedJson = (String) cache.get(request);
        if (cachedJson == null) {
            List<String> output;
            try {
                // Line breaks become spaces so the request stays on one input line. Anything other
                // than exactly one output line is shown as an error, and the method returns
                // without counting the query.
                output = runTranslate(replaceNewline(request, " "));
                if (output.size() != 1) {
                    String error = String.format(
                            "Unexpected xslate output: expected output file path, got %d lines of text.",
                            output.size());
                    throw new RuntimeException(error);
                }
            } catch (Exception ex) {
                showErrorMessage(ex.getMessage());
                ex.printStackTrace();
                return;
            }
            json = output.get(0);
            if (json != null && json.length() > 0) {
                cache.put(request, json);
            }
        } else {
            json = cachedJson;
        }
        tr = json;
        // When both adjustment preferences are on and refinement changed the text, the unrefined
        // line is shown first as a "transfer2" link, above the refined "transfer" link.
        String trRef = MTRefinement.refineMT(tr);
        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append(HTMLFormat.glossaryStyles);
        html.append("<body>");
        html.append("<table width=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=8>");
        if (AppPreferences.correctAA && AppPreferences.fragmentAdjustmentMT && !trRef.equals(tr)) {
            html.append("<tr><td colspan=\"2\"><p>");
            html.append("<a class=\"altHref\" href=\"transfer2\">");
            result2 = tr;
            html.append(tr);
            html.append("</p></td></tr>");
        }
        html.append("<tr><td colspan=\"2\"><p>");
        html.append("<a class=\"altHref\" href=\"transfer\">");
        html.append(trRef);
        html.append("</p></td></tr>");
        result = trRef;
        html.append("</table>");
        html.append("</body></html>");
        final String r = html.toString();
        // Unmasking happens after the HTML is built, so the tab shows the masked form while
        // transfers use the unmasked text.
        result = Placeables.unmaskTarget(result);
        if (result2 != null && result2.length() > 0) {
            result2 = Placeables.unmaskTarget(result2);
        }
        final String res = result;
        // UI updates go to the event thread. res is a final copy, so a later find cannot change
        // what this runnable applies.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                showMessage(r);
                MatchBoard mb = topui.getMatchBoard();
                if (mb != null) {
                    if (AppPreferences.matchBoardShortMatchInfo) {
                        mb.setMTMatch(res, "SlateDesktop", "MT");
                    } else {
                        mb.setMTMatch(res, "SlateDesktop", "MT");
                    }
                }
                setAutotext(res);
                // Inserted automatically only when this service owns autoTransferMT. Auto mode
                // does not overwrite a target that already has text.
                if (AppPreferences.autoTransferMT.equals(shortName)) {
                    applyResult(res, true);
                }
            }
        });
        queryCount++;
    }

    private void setMatchStatus() {
        // After an insertion, marks the current unit as not edited, removes its match and records
        // the match values -1 and 4. The match is stored only when the project uses the
        // application's own XLIFF flavour.
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff != null) {
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) {
                topui.getTargetView().setEdited(false);
                tu.removeMatch(false);
                boolean storeMatch = false;
                if (xliff.isCafeTranXLIFF) {
                    storeMatch = true;
                }
                tu.setMatch(-1, 4, storeMatch);
            }
        }
    }

    @Override
    public void apply(boolean auto) {
        // Uses the refined result of the last find; it is null only before any find has run.
        applyResult(result, auto);
    }

    private void applyResult(String r, boolean auto) {
        // A null text does nothing. In auto mode a non-empty target is left untouched; otherwise
        // the target is cleared first.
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
                // Segment tags from the source are carried into the text only when autotags is on
                // and a translate event exists. Hidden non-translatables are matched in both
                // branches.
                if (AppPreferences.autotags && transEvent != null) {
                    String source = topui.getSourcePane().getText();
                    String s = topui.getMatchBoard().transferSegmentTags(source, r, transEvent);
                    s = topui.getMatchBoard().matchHiddenNontranslatables(s);
                    tdoc.insertString(0, s, null);
                } else {
                    r = topui.getMatchBoard().matchHiddenNontranslatables(r);
                    tdoc.insertString(0, r, null);
                }
                // Auto mode selects everything so typing replaces it; a manual transfer puts the
                // caret at the start.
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

    public void showMessage(String mes) {
        // Before the tab exists this does nothing. The body's HTML is replaced in place, and any
        // exception is swallowed, which leaves the earlier content.
        if (mtHTMLPane != null) {
            mtHTMLPane.setCaretPosition(0);
            HTMLDocument doc = (HTMLDocument) mtHTMLPane.getDocument();
            try {
                doc.setInnerHTML(doc.getDefaultRootElement(), mes);
                JViewport vp = (JViewport) mtHTMLPane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                // The scroll to the top is deferred so it runs after the new content has been laid
                // out.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        scroll.getVerticalScrollBar().setValue(0);
                    }
                });
            } catch (Exception e1) {
                // ignored
            }
        }
    }

    public void showErrorMessage(String error) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append(HTMLFormat.styles);
        sb.append("<body>");
        sb.append("<table align=center WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=8 CELLPADDING=8><tr>");
        sb.append("<td style=\"color:white; background-color:black\">");
        // The text is placed in a white-on-black cell without escaping, so markup in it is
        // rendered.
        sb.append(error);
        sb.append("</td>");
        sb.append("</tr>");
        sb.append("</table>");
        sb.append("</body></html>");
        String info = sb.toString();
        showMessage(info);
    }

    @Override
    public void closeResource() {
        // Clears the registration kept by the resource view, then removes the tab by its name.
        topui.getResourceView().setMT4("");
        tview.removeTab(getName());
    }

    private void setAutotext(String entry) {
        // Hands the translation to the source view's prompter, if one exists.
        Prompter auto = sourceview.getPrompter();
        if (auto != null) {
            auto.getMTPhrases(entry);
        }
    }

    private void translateSelection() {
        // Does the same as the popup's Translate item: the selection, or the whole source pane,
        // with tags parsed.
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
     * Routes clicks on the tab's links by their href text. "transfer" inserts result, "transfer2"
     * inserts result2, and any other activated link translates the source selection.
     */
    class MTHyperactive implements HyperlinkListener {

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String s = e.getDescription();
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
