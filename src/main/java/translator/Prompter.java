/*
 * Offers word and phrase completions for the editor's target pane in a small always-on-top popup
 * table. A key listener on the pane drives it. After a space or punctuation mark, the word just
 * finished, and optionally the pair it forms with the previous word, is recorded under its
 * prefixes in typedWords. After a letter, runPopup looks up the word before the caret in
 * typedWords and in the two phrase maps, fills the table and places it below the word. The phrase
 * maps are filled from outside through getAssembledPhrases and getMTPhrases, while makeCueWords
 * rebuilds typedWords from the whole text. setKeyListener must run first because it fetches the
 * pane and document, creates the maps and builds the popup. Navigation, accept, remove, escape and
 * digit bindings are added to the pane when the popup is shown and removed by closePopUp.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * <p>
 * A simple AutoCompletion class.
 * </p>
 *
 * <p>
 * An instance of <code>Prompter</code> will register itself as a key listener on
 * a text component, read the contents, and report back possible completions.
 * </p>
 */
public class Prompter {

    // top ui
    private MainView topui;

    // shortcuts
    private Map shortcuts;
    /**
     * shortcuts maps a whole typed word to the phrase that replaces it, and shortcuts2 maps a
     * single typed character, as a one-character string, to its replacement. Both are read from
     * the resource view in setKeyListener and are only set when topui has one.
     */
    private Map shortcuts2;

    // A map holding all typed words.
    private ConcurrentHashMap typedWords;

    // A map of prefixes to phrases
    private ConcurrentHashMap phrases;
    /**
     * phrases and phrases2 map a prefix to a LinkedHashSet of full entries, so popup rows keep the
     * order in which entries were first added. phrases is filled by getAssembledPhrases and
     * phrases2 by getMTPhrases. typedWords, above, maps a prefix, or a previous word with its
     * separator followed by a prefix, to a 16-slot String array filled from the front. In that
     * array null marks the first free slot and an empty string marks an entry removed by DELETE or
     * removeMispelledWord.
     */
    private ConcurrentHashMap phrases2;

    // Reference to the the JTextComponen
    private JTextComponent jtextArea;

    // Reference to the Document associated with the ``jtextArea``
    private Document doc;
    /**
     * Kept so that removeKeyListener detaches the same listener instance that setKeyListener added
     * to the pane.
     */
    private TexTranKeyListener tkl;

    // ui
    private Window popup;
    /**
     * Column 0 holds the entry and column 1 the shortcut digit. runPopup stores the word being
     * completed on the table as client property "key", which insertAutoEntry reads back.
     */
    private JTable table;
    private DefaultTableModel model;
    /**
     * Stroke configured under "k65" and bound to DELETE in shareActionKeys. It is remembered so
     * that closePopUp unbinds exactly the stroke that was bound, even if the preference changes in
     * between.
     */
    private KeyStroke removeKeyStroke;
    /**
     * Screen width in pixels, used in runPopup to pull the popup left so that 600 pixels fit to
     * its right.
     */
    private int screenWidth;
    /**
     * When true, runPopup places the popup at screen y 50 instead of just below the word being
     * typed.
     */
    public static boolean imputMethodsOverlapping = false;
    /**
     * width is the popup width, and heigth is the largest height the popup may take, both chosen
     * from the screen width in the constructor.
     */
    private int width;
    private int heigth;

    // specific collections for the latest processed document
    private Set currentWordArrays;

    // The pattern to split multiple word entries into single words
    private Pattern splitTypedWordsPattern;

    // The pattern to split words in phrases when making phrases
    private Pattern wordPattern;

    /**
     * Sets up only sizes and patterns. The UI, the maps and the pane references are created later
     * by setKeyListener.
     */
    public Prompter(MainView topui) {
        this.topui = topui;

        // Screens wider than 3000 pixels get an 800 by 800 popup, and those wider than 2400 get
        // 600 by 800. Any narrower screen gets 400 by 600, as both remaining branches set the same
        // values.
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        if (screenSize.width > 3000) {
            width = 800;
            heigth = 800;
        } else if (screenSize.width > 2400) {
            width = 600;
            heigth = 800;
        } else if (screenSize.width > 1900) {
            width = 400;
            heigth = 600;
        } else {
            width = 400;
            heigth = 600;
        }

        // Splits a stored entry such as "the car" into its single words for removeMispelledWord.
        splitTypedWordsPattern = Pattern.compile(" ");
        // Matches the end of a word: any run of dots and commas followed by whitespace or by the
        // end of input. With this pattern, "red, car." splits into "red" and "car".
        wordPattern = Pattern.compile("[.,]*(\\s+|\\z)");

    }

    // we care when ctrl is pressed. Actually when not pressed is of interest.
    // If ctrl has been pressed it indicates that shortcuts will be 
    // used instead of typing the extended characters directly.
    // So we do NOT build a new popup.
    private int ctrlDown = 0;

    /**
     * Does nothing until setPopUp has created the table. Below 21 points the size is kept, so an
     * 18 point font gives 18 point rows 24 pixels high. With AppPreferences.prompterEditorFont
     * off, only the size is taken over and the table keeps its own font face.
     */
    public void setTableFont(Font font) {

        if (table != null) {

            float fsize = font.getSize2D();
            // the popup table size fo a 26 size font
            if (fsize > 20) {
                fsize -= 2;     // 24
            }
            int rowSize = (int) fsize + 6;  // 30
            table.setRowHeight(rowSize);
            if (!AppPreferences.prompterEditorFont) {
                font = table.getFont().deriveFont(fsize);
            } else {
                font = font.deriveFont(fsize);
            }
            table.setFont(font);
        }
    }

    /*
     * Set up the UI for the options popup.
     */
    private void setPopUp() {
        // The table starts with no rows, and runPopup clears and refills it each time the popup
        // opens.
        String[] columnNames = {"Entry", "Key"};
        Object[][] data = new Object[0][];

        // No cell is editable, so a double click selects a row instead of starting an editor,
        // leaving the click to the listener below.
        model = new DefaultTableModel(data, columnNames) {

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(model);
        table.setTableHeader(null);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The key column holds one digit, so it is capped at 25 pixels and the entry column takes
        // the rest of the width.
        TableColumn col = table.getColumnModel().getColumn(1);
        col.setMaxWidth(25);
        table.setShowVerticalLines(false);
        if (AppPreferences.operatingSystem == 1) {
            table.setGridColor(Color.LIGHT_GRAY);
        }
        // Reads the pane's font, so jtextArea must already be set; setKeyListener calls this
        // method last for that reason.
        Font font = jtextArea.getFont();
        setTableFont(font);
        table.setBorder(new EmptyBorder(0, 0, 0, 0));
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click inserts the clicked row the same way Enter or a digit key does.
                if (e.getClickCount() == 2) {
                    JTable target = (JTable) e.getSource();
                    int i = target.getSelectedRow();
                    if (i != -1) {
                        insertAutoEntry(i);

                    }
                }
            }
        });

        model = (DefaultTableModel) table.getModel();

        JScrollPane scrollPane = new JScrollPane(table);

        scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        scrollPane.setPreferredSize(new Dimension(width, heigth));
        table.setFillsViewportHeight(true);

        table.setToolTipText("Press ENTER to accept or " + Options.getShortcutComboString("k65") + " to remove.");

        // table can be moved by grabbing anywhere, then dragging.
        // see MouseAdapter ma
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        screenWidth = dim.width;
        // When AppPreferences.operatingSystem is 2, the popup is an undecorated dialog owned by
        // topui that does not request focus when shown, so typing stays in the editor. Otherwise
        // it is a JWindow owned by topui's owner. Both are kept above other windows.
        if (AppPreferences.operatingSystem == 2) {
            JDialog dpopup = new JDialog(topui);
            dpopup.setAlwaysOnTop(true);
            dpopup.setLayout(new BorderLayout());
            dpopup.setUndecorated(true);
            dpopup.setAutoRequestFocus(false);
            dpopup.setContentPane(scrollPane);
            popup = dpopup;

        } else {
            JWindow jwpopup = new JWindow(topui.getOwner());
            jwpopup.setAlwaysOnTop(true);
            jwpopup.setContentPane(scrollPane);
            jwpopup.pack();
            popup = jwpopup;
        }

        // The same adapter receives both press and drag events, so the grab point recorded on
        // press is available while dragging.
        table.addMouseListener(ma);
        table.addMouseMotionListener(ma);

    }

    /*
     * Lets the user drag the popup around by its table.
     */
    MouseAdapter ma = new MouseAdapter() {
        // Point inside the table where the button went down. Dragging places the popup so that
        // this point stays under the pointer: a press at (10, 5) with the pointer at screen (500,
        // 300) puts the popup at (490, 295).
        Point mouseDownCompCoords = null;

        @Override
        public void mousePressed(MouseEvent e) {
            mouseDownCompCoords = e.getPoint();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            mouseDownCompCoords = null;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            Point currCoords = e.getLocationOnScreen();
            // The new position is also kept in xloc and yloc, and from then on runPopup opens the
            // popup there instead of next to the caret.
            xloc = currCoords.x - mouseDownCompCoords.x;
            yloc = currCoords.y - mouseDownCompCoords.y;
            popup.setLocation(xloc, yloc);
        }

    };
    /**
     * -1 in either coordinate means the popup was never dragged, so runPopup computes its place
     * from the caret.
     */
    private int xloc = -1;
    private int yloc = -1;

    /**
     * Needs the popup, so it is only valid after setKeyListener has run.
     */
    boolean isPopUpVisible() {
        return popup.isVisible();

    }

    /**
     * Install this listener on a <code>JTextComponent</code>.
     */
    public void setKeyListener() {

        // The shortcut maps are taken only when a resource view exists. Without one, shortcuts and
        // shortcuts2 keep their earlier values, which are null on a first call.
        ResourceView rv = topui.getResourceView();
        if (rv != null) {
            TextShortcuts ts = rv.getTextShortcuts();
            shortcuts = ts.getShortcutsMap();
            shortcuts2 = ts.getShortcutsMap2();
        }

        // Falls back to the target view's pane when getTargetPane does not give a JTextComponent,
        // which includes it returning null, since instanceof is false for null.
        jtextArea = topui.getTargetPane();
        if (!(jtextArea instanceof JTextComponent)) {
            TargetView pview = topui.getTargetView();
            jtextArea = pview.getTargetPane();
        }
        doc = jtextArea.getDocument();
        tkl = new TexTranKeyListener();
        // Each call starts with empty maps and an empty set of current arrays, so words and
        // phrases collected before are dropped.
        typedWords = new ConcurrentHashMap();
        phrases = new ConcurrentHashMap();
        phrases2 = new ConcurrentHashMap();
        currentWordArrays = new HashSet();

        jtextArea.addKeyListener(tkl);
        jtextArea.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Any click in the pane closes the popup, since the caret may have moved away from
                // the word being completed.
                closePopUp();
            }

        });

        // here we initialise the action maps to be used when the prompter is visible
        // Some of these are shared across the prompter components 
        // (getInputMap) so we add and remove them dynamically when the prompter 
        // is vivible. 
        jtextArea.getActionMap().put("DOWN", new AbstractAction("DOWN") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                // With no selection, row 0 is selected. Past the last row the selection wraps to
                // row 0, so with three rows it goes 0, 1, 2, 0.
                int i = table.getSelectedRow();

                if (i == -1) {
                    table.changeSelection(0, 0, false, false);
                } else {
                    int c = table.getRowCount();
                    if (++i < c) {
                        table.changeSelection(i, 0, false, false);
                    } else {
                        table.changeSelection(0, 0, false, false);
                    }
                }

            }
        });

        jtextArea.getActionMap().put("UP", new AbstractAction("UP") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                // From row 0 the selection wraps to the last row: with three rows, going up from 0
                // selects row 2. Otherwise it moves one row up.
                int i = table.getSelectedRow();

                if (i == 0) {
                    int c = table.getRowCount();
                    i = c - 1;
                    table.changeSelection(i, 0, false, false);

                } else {
                    int c = table.getRowCount();
                    i--;
                    table.changeSelection(i, 0, false, false);
                }
            }
        });

        jtextArea.getActionMap().put("ENTER", new AbstractAction("ENTER") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                // Inserts whichever row is selected; runPopup always selects row 0 when it shows
                // the popup.
                int i = table.getSelectedRow();
                insertAutoEntry(i);

            }
        });


        // Shortcuts
        jtextArea.getActionMap().put("INSERT 1", new AbstractAction("INSERT 1") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                // Each INSERT n action inserts row n-1, matching the digit runPopup shows in the
                // key column. INSERT 10 is bound to the 0 key and inserts row 9.
                insertAutoEntry(0);
            }
        });

        jtextArea.getActionMap().put("INSERT 2", new AbstractAction("INSERT 2") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                insertAutoEntry(1);
            }
        });

        jtextArea.getActionMap().put("INSERT 3", new AbstractAction("INSERT 3") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                insertAutoEntry(2);
            }
        });

        jtextArea.getActionMap().put("INSERT 4", new AbstractAction("INSERT 4") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                insertAutoEntry(3);
            }
        });

        jtextArea.getActionMap().put("INSERT 5", new AbstractAction("INSERT 5") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                insertAutoEntry(4);
            }
        });

        jtextArea.getActionMap().put("INSERT 6", new AbstractAction("INSERT 6") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                insertAutoEntry(5);
            }
        });

        jtextArea.getActionMap().put("INSERT 7", new AbstractAction("INSERT 7") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                insertAutoEntry(6);
            }
        });

        jtextArea.getActionMap().put("INSERT 8", new AbstractAction("INSERT 8") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                insertAutoEntry(7);
            }
        });

        jtextArea.getActionMap().put("INSERT 9", new AbstractAction("INSERT 9") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                insertAutoEntry(8);
            }
        });

        jtextArea.getActionMap().put("INSERT 10", new AbstractAction("INSERT 10") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                insertAutoEntry(9);

            }
        });

        jtextArea.getActionMap().put("ESC", new AbstractAction("ESC") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                // Clearing explicit means the next popup again needs the minimal word length, and
                // keyReleased no longer refreshes on arrows or backspace while the popup is
                // hidden.
                explicit = false;
                closePopUp();

            }
        });

        jtextArea.getActionMap().put("DELETE", new AbstractAction("DELETE") {

            @Override
            public void actionPerformed(ActionEvent evt) {

                // Blanks every slot, in every typedWords array, that equals the selected entry,
                // and empties that row's cells. Slots become empty strings rather than null. The
                // first-free-slot searches therefore still step past them, and runPopup skips
                // empty strings. Entries that came from phrases or phrases2 remain in those maps
                // and can show up again.
                int i = table.getSelectedRow();
                String entry = (String) (table.getValueAt(i, 0));
                if (entry != null && typedWords != null) {

                    Collection c = typedWords.values();
                    Iterator it = c.iterator();
                    while (it.hasNext()) {
                        Object o = it.next();
                        if (o != null) {
                            String[] arr = (String[]) o;
                            for (int j = 0; j < arr.length; j++) {
                                String string = arr[j];
                                if (string != null && string.equals(entry)) {
                                    // blank out the entry instead of removing it from the array
                                    arr[j] = "";
                                    // from the model also
                                    table.setValueAt("", i, 0);
                                    table.setValueAt("", i, 1);
                                }
                            }

                        }
                    }
                }

            }
        });

        // Built last because setPopUp reads the pane's font and the popup size fields.
        setPopUp();

    }

    // Take the selected Entry in the popup and insert it in the textcomponent
    private void insertAutoEntry(int i) {
        // An index at or beyond the row count does nothing, as when a digit key names a row that
        // is not listed. A row blanked by DELETE has an empty entry and also inserts nothing.
        int c = table.getRowCount();
        if (i < c) {
            String entry = (String) (table.getValueAt(i, 0));
            // The word before the caret at the moment runPopup filled the table.
            String key = (String) (table.getClientProperty("key"));
            if (key != null && entry.length() > 0) {

                // adjust the case of the entry as the key
                if (AppPreferences.prompterCaseAdjustment && key.length() > 1) {
                    if (Character.isUpperCase(key.charAt(0)) && Character.isUpperCase(key.charAt(1))) {
                        boolean toUpperCase = true;
                        if (entry.indexOf('-') != -1) {
                            toUpperCase = false;
                        } else if (key.length() > 2) {
                            if (!Character.isUpperCase(key.charAt(2))) {
                                toUpperCase = false;
                            }
                        }
                        if (toUpperCase) {
                            entry = entry.toUpperCase();
                        }
                    }
                }

                String addString;
                // Take the entry and add it.
                int ind = entry.indexOf(key);
                if (ind != -1) {
                    addString = entry.substring(ind + key.length());
                } else {
                    addString = entry.substring(key.length());
                }


                try {

                    if (addString.length() > 0) {
                        int p = jtextArea.getCaretPosition();
                        int len = doc.getLength();

                        // The leading-space and word-replacement steps apply only when the caret
                        // is inside the text, not at its end.
                        if (p < len) {

                            // drop a leading space when the text before the caret already ends with one.
                            if (addString.charAt(0) == ' ') {
                                String s = doc.getText(0, p);
                                if (s.length() == 0 || s.charAt(s.length() - 1) == ' ') {
                                    addString = addString.substring(1);
                                }
                            }
                            // if the cursor is not at the end of the text, remove
                            // the word at the cursor before inserting the selected entry.
                            if (AppPreferences.prompterReplaceWords) {
                                replaceWordAtCursor(addString, p);
                            }

                        }

                        // runPopup queues its work with invokeLater, while closePopUp below runs
                        // at once. The popup therefore closes first and reopens for the text now
                        // before the caret if that text still has completions.
                        doc.insertString(p, addString, null);
                        runPopup(true);
                    }
                } catch (javax.swing.text.BadLocationException ex) {
                    Logger.getLogger(Prompter.class.getName()).log(Level.SEVERE, null, ex);
                }

                closePopUp();
            }

        }

    }

    /**
     * Removes text starting at caret p before the replacement string is inserted there. It removes
     * up to the next space or '<', whichever comes first, or to the end of the text when neither
     * occurs. For a phrase replacement it can extend over matching characters, and a trailing
     * punctuation mark may be kept.
     */
    private void replaceWordAtCursor(String string, int p) throws BadLocationException {

        String text = doc.getText(p, doc.getLength() - p);

        if (text.length() > 0) {
            // anticipate markers, e.g <br@\>|* >> <br@\>* |
            int ind = text.indexOf(' ');
            if (ind == -1) {
                ind = text.indexOf('<');    // in case marker comes as string
            } else {
                int ind2 = text.indexOf('<');
                if (ind2 != -1 && ind2 < ind) {
                    ind = ind2;
                }
            }

            if (ind == -1) {
                ind = text.length();
            } else {
                // when the replacement is a phrase, extend the removal over the
                // characters that the text and the phrase have in common.
                int i = string.indexOf(' ');
                if (i != -1) {
                    // the replacement is a phrase string
                    String sub = text.substring(ind);
                    String sub2 = string.substring(i);
                    // compare char by char
                    char[] arr1 = sub.toCharArray();
                    char[] arr2 = sub2.toCharArray();
                    char last = 0;
                    int k = 0;
                    for (int j = 0; j < arr1.length && j < arr2.length; j++) {
                        char c = arr1[j];
                        char c2 = arr2[j];
                        if (c == c2) {
                            ind++;
                            last = c;
                            k++;
                            // k counts letters or digits matched since the last other character,
                            // so it tells how far into a word the match has run when a mismatch
                            // comes.
                            if (!Character.isLetterOrDigit(c)) {
                                k = 0;
                            }
                        } else {
                            // brk at spaces, keep ponctuation
                            if (last == ' ') {
                                ind--;
                            } else if (!AppPreferences.noWordSeparatorTargetLanguage && k > 0) {
                                // in case there is a word separator, discard entire other word
                                // taking care of punctuation.
                                if (Character.isLetterOrDigit(c)) {
                                    //text word continues.
                                    ind = -k;
                                } else {
                                    ind--;
                                }
                            } else {
                                ind--;
                            }
                            break;
                        }
                    }
                }

            }
            // do not consume ponctuation unless it is proposed in the pop up for completion.
            if (ind > 1 && ind - 1 < text.length()) {
                // Example: text after the caret "ing, the" with replacement "ment". ind is 4, up
                // to the space. The last removed character ',' is punctuation and 't' is not, so
                // ind becomes 3 and the comma stays in the text.
                if (string.length() > 1) {
                    char c = text.charAt(ind - 1);
                    char c2 = string.charAt(string.length() - 1);
                    if (isPunctuation(c) && !isPunctuation(c2)) {
                        ind--;
                    }
                }
            }
            // The insertion in insertAutoEntry happens at the same position p right after this
            // removal.
            doc.remove(p, ind);
        }

    }

    /**
     * Stop this listener.
     */
    public void removeKeyListener() {
        // Only the key listener is detached. The mouse listener and the action map entries added
        // in setKeyListener stay on the pane, and setKeyListener must run again before the maps
        // are used.
        if (tkl != null) {
            jtextArea.removeKeyListener(tkl);
        }

        tkl = null;
        typedWords = null;
        phrases = null;
        phrases2 = null;
    }

    /*
     * Puts an entry in the phrase map under each of its prefixes starting at
     * AppPreferences.pompterStart, and under its first word if it has several.
     * Markers are stripped from fragments first.
     */
    private void addPhrasesEntry(String entry, boolean fragment) {
        // Example with pompterStart 2: "house" is stored under "ho", "hou" and "hous" but never
        // under the full word, because j stays below the entry length.
        if (entry.length() == 0) {
            return;
        }
        if (fragment) {
            if (entry.indexOf('<') != -1) {
                // Removes every marker written between angle brackets, so "<b>house</b>" is stored
                // as "house".
                entry = entry.replaceAll("<[^>]+>", "");
            }
        }
        // Entries shorter than prompterMinimalWordLength are skipped completely, including the
        // first-word key below.
        if (entry.length() >= AppPreferences.prompterMinimalWordLength) {
            for (int j = AppPreferences.pompterStart; j < entry.length(); j++) {
                String key = entry.substring(0, j);
                Object o = phrases.get(key);
                if (o == null) {
                    // The LinkedHashSet keeps first-added order, which becomes the popup row order
                    // and so decides which digit selects each entry.
                    Set set = new LinkedHashSet(8);
                    set.add(entry);
                    phrases.put(key, set);
                } else {
                    Set set = (Set) o;
                    set.add(entry);
                }

            }

            // A multi-word entry is also stored under its complete first word, so "red car" is
            // offered once "red" has been typed in full.
            int jj = entry.indexOf(" ");
            if (jj != -1) {
                String key = entry.substring(0, jj);
                Object o = phrases.get(key);
                if (o == null) {
                    Set set = new LinkedHashSet(8);
                    set.add(entry);
                    phrases.put(key, set);
                } else {
                    Set set = (Set) o;
                    set.add(entry);
                }

            }
        }
    }

    /*
     * Puts a machine translation entry in the second phrase map under each of
     * its prefixes starting at AppPreferences.pompterStart.
     */
    public void addPhrasesMTEntry(String entry, boolean fragment) {

        // Uses the same prefix keys as addPhrasesEntry, but into phrases2. Markers are kept, and
        // no first-word key is added.
        if (entry.length() >= AppPreferences.prompterMinimalWordLength) {
            for (int j = AppPreferences.pompterStart; j < entry.length(); j++) {
                String key = entry.substring(0, j);
                Object o = phrases2.get(key);
                if (o == null) {
                    Set set = new LinkedHashSet(8);
                    set.add(entry);
                    phrases2.put(key, set);
                } else {
                    Set set = (Set) o;
                    set.add(entry);
                }

            }
        }
    }

    /*
     * Puts an entry, each of its words and each pair of adjacent words in the phrase map.
     */
    public synchronized void getAssembledPhrases(String entry, boolean fragment) {
        // Example: "the red car." adds "the red car.", "the", "red", "the red", "car" and "red
        // car", each subject to the minimal length. Being synchronized on the Prompter, this
        // method and getMTPhrases never run at the same time.
        addPhrasesEntry(entry, fragment);

        String[] atargets = wordPattern.split(entry);
        String firstWord = null;
        for (int i = 0; i < atargets.length; i++) {
            String tentry = atargets[i];
            // split drops trailing empty strings, but a separator at the very start yields an
            // empty first element, which ends the loop at once.
            if (tentry == null || tentry.length() <= 0) {
                break;
            }
            addPhrasesEntry(tentry, fragment);

            // also add the previous word together with this one
            if (firstWord != null) {
                addPhrasesEntry(firstWord + " " + tentry, fragment);
            }
            firstWord = tentry;
        }
    }

    /*
     * Here we break up a text coming from MT and insert all the parts in the map.
     */
    public synchronized void getMTPhrases(String entry) {
        // Adds the whole text, each word and each pair of adjacent words to phrases2, the same way
        // getAssembledPhrases fills phrases.
        addPhrasesMTEntry(entry, false);

        String[] atargets = wordPattern.split(entry);
        String firstWord = null;
        for (int i = 0; i < atargets.length; i++) {
            String tentry = atargets[i];
            if (tentry == null || tentry.length() <= 0) {
                break;
            }
            addPhrasesMTEntry(tentry, true);
            if (firstWord != null) {
                addPhrasesMTEntry(firstWord + " " + tentry, true);
            }
            firstWord = tentry;

        }

    }

    /* 
     * Remove a word in the map containing typed strings when removed from the 
     * translation text via the spellchecker.
     */
    public void removeMispelledWord(String word) {
        // Only arrays touched by typing since the last clearPhrases are searched, not all of
        // typedWords. A slot is blanked to an empty string when any of its space-separated words
        // equals the given word. Removing "teh" therefore blanks both "teh" and "teh car".
        if (!currentWordArrays.isEmpty()) {
            Iterator iterator = currentWordArrays.iterator();

            while (iterator.hasNext()) {
                String[] next = (String[]) iterator.next();
                for (int i = 0; i < next.length; i++) {
                    String string = next[i];
                    // Slots are filled from the front, so the first null ends the used part of the
                    // array.
                    if (string == null) {
                        break;
                    }
                    // Some of them might be multiple words "the car" replacing
                    // a spelling mistake. 
                    String[] arr = splitTypedWordsPattern.split(string);
                    for (int j = 0; j < arr.length; j++) {
                        String string1 = arr[j];
                        if (word.equals(string1)) {
                            next[i] = "";
                            // One match is enough to blank this slot; the search moves on to the
                            // next slot.
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Remove all current phrases from the map, as well as the stored arrays for
     * the current file.
     */
    public void clearPhrases() {
        // typedWords is left as it is; only the phrase maps and the record of arrays touched by
        // typing are emptied.
        phrases.clear();
        phrases2.clear();
        currentWordArrays.clear();
    }

    /*
     * Clears the typed words and rebuilds them in the background from the
     * document text and the auto-completion text of the project.
     * Each word is stored under its prefixes; with multiple words enabled,
     * pairs of adjacent words are stored as well.
     */
    public void makeCueWords() {
        // pview and project are read when the worker object is created, before start is called.
        // construct then rebuilds typedWords from the document text followed by the project's
        // auto-completion text.
        final MySwingWorker worker = new MySwingWorker() {
            ProjectView pview = topui.getProjectView();
            Project project = pview.getProject();

            @Override
            public Object construct() {
                StringBuilder sb = new StringBuilder();

                String dtext = null;
                // remove everything from the map since we are reconstructing it
                typedWords.clear();
                try {
                    dtext = doc.getText(0, doc.getLength());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sb.append(dtext);
                sb.append(" ");

                // Take any sources in project view in account (could be more that one file)
                if (project != null) {
                    StringBuffer autoProject = project.toAutoCompletion();
                    if (autoProject != null) {
                        sb.append(autoProject);
                    }
                }

                String text = sb.toString().trim();

                if (text.length() > 0) {

                    int from;
                    int to = 0;

                    int wl;      // word length
                    int wl2;     // previous word length, including its separator
                    String word;
                    String word2 = null;

                    // Each word is the text between the end of the previous separator match and
                    // the start of this one.
                    Matcher m = wordPattern.matcher(text);

                    while (m.find()) {

                        // n is the word length before markers are stripped, and it decides whether
                        // the word meets the minimal length.
                        from = m.start();
                        int n = from - to;
                        word = text.substring(to, from);
                        // A word with markers (e.g. xml) keeps only the part after the
                        // last closing marker and before the next opening one.
                        int tag = word.indexOf('>');
                        // Example: "<b>car</b>" keeps what follows the first '>', "car</b>", then
                        // what precedes the first '<', giving "car".
                        if (tag != -1) {
                            word = word.substring(tag + 1);
                        }
                        tag = word.indexOf('<');
                        if (tag != -1) {
                            word = word.substring(0, tag);
                        }

                        // For multiple words, the word is combined with the previous word.

                        wl = word.length();
                        wl2 = 0;
                        if (word2 != null) {
                            wl2 = word2.length();
                        }
                        // A pair is stored when the previous word with its separator and this word
                        // are together longer than prompterMinimalWordLength. The separator must
                        // also end with a plain space rather than a tab, newline or the end of
                        // text.
                        if (AppPreferences.prompterMultipleWords && word2 != null && (wl2 + wl) > AppPreferences.prompterMinimalWordLength) {
                            if (word2.endsWith(" ")) {
                                StringBuilder sb2 = new StringBuilder();
                                sb2.append(word2);
                                sb2.append(word);
                                if (sb2.length() > AppPreferences.pompterStart) {
                                    if (wl2 > 0) {
                                        // Example: previous word "red " (wl2 4) and word "car".
                                        // The pair "red car" goes under "red", which is the
                                        // previous word with its separator minus the last
                                        // character.
                                        String key2 = sb2.substring(0, wl2 - 1);
                                        Object o = typedWords.get(key2);
                                        if (o != null) {
                                            String[] arr = (String[]) o;

                                            // avoid double counting of a same existing word
                                            // (when editing and the popup appears with the existing completion).
                                            boolean replace = true;

                                            for (int j = 0; j < arr.length; j++) {
                                                String string = arr[j];
                                                if (string == null) {
                                                    arr[j] = sb2.toString();
                                                    replace = false;
                                                    break;
                                                } else {
                                                    if (string.equals(sb2.toString())) {
                                                        replace = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            // replace stays true only when all 16 slots hold other
                                            // entries; slot 0 is then overwritten.
                                            if (replace) {
                                                arr[0] = sb2.toString();
                                            }

                                        } else {
                                            // Each new key gets 16 slots, so at most 16 different
                                            // completions are kept per key.
                                            String[] arr = new String[16];
                                            arr[0] = sb2.toString();
                                            typedWords.put(key2, arr);
                                        }

                                        // also store the word under the previous word
                                        // followed by the first letters of this word.
                                        if (wl2 > 1) {
                                            if (sb2.length() > wl2 + 1) {
                                                String key3 = sb2.substring(0, wl2 + 1);
                                                o = typedWords.get(key3);
                                                if (o != null) {
                                                    String[] arr = (String[]) o;

                                                    // avoid double counting of a same existing word
                                                    // (when editing and the popup appears with the existing completion).
                                                    boolean replace = true;

                                                    for (int j = 0; j < arr.length; j++) {
                                                        String string = arr[j];
                                                        if (string == null) {
                                                            arr[j] = word;
                                                            replace = false;
                                                            break;
                                                        } else {
                                                            if (string.equals(word)) {
                                                                replace = false;
                                                                break;
                                                            }
                                                        }

                                                    }

                                                    if (replace) {
                                                        arr[0] = word;
                                                    }

                                                } else {
                                                    String[] arr = new String[16];
                                                    arr[0] = word;
                                                    typedWords.put(key3, arr);
                                                }
                                            }
                                        }
                                        if (wl2 > 2) {
                                            if (sb2.length() > wl2 + 2) {
                                                String key3 = sb2.substring(0, wl2 + 2);
                                                o = typedWords.get(key3);
                                                if (o != null) {
                                                    String[] arr = (String[]) o;

                                                    // avoid double counting of a same existing word
                                                    // (when editing and the popup appears with the existing completion).
                                                    boolean replace = true;

                                                    for (int j = 0; j < arr.length; j++) {
                                                        String string = arr[j];
                                                        if (string == null) {
                                                            arr[j] = word;
                                                            replace = false;
                                                            break;
                                                        } else {
                                                            if (string.equals(word)) {
                                                                replace = false;
                                                                break;
                                                            }
                                                        }

                                                    }

                                                    if (replace) {
                                                        arr[0] = word;
                                                    }

                                                } else {
                                                    String[] arr = new String[16];
                                                    arr[0] = word;
                                                    typedWords.put(key3, arr);
                                                }

                                            }
                                        }
                                    }
                                }

                            }

                        }

                        // here we store the word under each of its prefixes
                        if (n >= AppPreferences.prompterMinimalWordLength) {
                            // Prefix lengths run from pompterStart up to one less than the word
                            // length, so a word is never stored under itself.
                            for (int i = AppPreferences.pompterStart; i < word.length(); i++) {

                                String key = word.substring(0, i);
                                Object o = typedWords.get(key);
                                if (o != null) {
                                    String[] arr = (String[]) o;

                                    // avoid double counting of a same existing word
                                    // (when editing and the popup appears with the existing completion).
                                    boolean replace = true;

                                    for (int j = 0; j < arr.length; j++) {
                                        String string = arr[j];
                                        if (string == null) {
                                            // fill the first free slot; when none is left the first entry is replaced.
                                            arr[j] = word;
                                            replace = false;
                                            break;
                                        } else {
                                            if (string.equals(word)) {
                                                replace = false;
                                                break;
                                            }
                                        }

                                    }

                                    if (replace) {
                                        arr[0] = word;
                                    }

                                } else {
                                    String[] arr = new String[16];
                                    arr[0] = word;
                                    typedWords.put(key, arr);
                                }

                            }
                        }

                        // The separator is kept in word2, for example "red, ", so the next pair is
                        // built as the text reads.
                        to = m.end();
                        word2 = word + m.group();
                    }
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
     * Get any complete word before or at Index j
     *
     * @param text
     * @param length the length of the text
     * @param j
     *
     * @return the complete word at j
     */
    private static String wordAtIndex(String text, int length, int j) {
        // Collects characters backwards from the one before j and forwards from j, stopping at a
        // space character or '>'. Example: for "say car " with j at the final space, the backward
        // pass gives "car" and the forward pass stops at once, so "car" is returned.
        StringBuilder word = new StringBuilder();

        // go back 
        for (int i = j; i > 0; i--) {
            char ch = text.charAt(i - 1);
            if (Character.isSpaceChar(ch) || ch == '>') {
                break;
            } else {
                word.insert(0, ch);
            }
        }

        // go forth            
        for (int i = j; i < length; i++) {
            char ch = text.charAt(i);
            if (Character.isSpaceChar(ch) || ch == '>') {
                break;
            } else {
                word.append(ch);
            }
        }

        return word.toString();
    }

    /**
     * Get both the word ending at index j and the previous word, the latter
     * including the separating space.
     *
     * @param text
     * @param j
     * @param trailingSpace true when a space at index j is accepted.
     *
     * @return the word and the previous word, or null when index j holds a
     * space and trailingSpace is false
     */
    private static String[] wordsAtIndex(String text, int j, boolean trailingSpace) {

        // Example: "the red c" with j at 'c' gives word "c" and previous word "red ", including
        // the separating space. With trailingSpace true and j on a space, the space is skipped:
        // "red car " with j at the last space gives "car" and "red ".
        StringBuilder word = new StringBuilder();
        StringBuilder word2 = new StringBuilder();
        String[] words = new String[2];
        char ch;

        // Get word before the cursor.
        int i = j;
        ch = text.charAt(i);
        if (!Character.isSpaceChar(ch)) {
            word.insert(0, ch);
        } else if (!trailingSpace) {
            // Cursor just after a space and no word is being typed.
            return null;
        }

        for (; i > 0; i--) {
            ch = text.charAt(i - 1);
            // The previous word is empty here, so no pair is formed across a marker.
            if (ch == '>') {
                // An marker. 
                words[0] = word.toString();
                words[1] = "";
                return words;
            } else if (Character.isSpaceChar(ch)) {
                word2.insert(0, ch);
                break;
            } else {
                word.insert(0, ch);
            }
        }

        // only keep one space.
        i--;

        // Get previous word
        for (; i > 0; i--) {
            ch = text.charAt(i - 1);
            if (Character.isSpaceChar(ch) || ch == '>') {
                break;
            } else {
                word2.insert(0, ch);
            }
        }

        words[0] = word.toString();
        words[1] = word2.toString();

        return words;
    }

    /**
     * Only the characters in the two code ranges below count; a space, letters and digits fall
     * outside both.
     */
    private static boolean isPunctuation(char c) {
        return ((c >= 0x21 && c <= 0x2f) || (c >= 0x3a && c <= 0x3f));
    }

    /**
     * Not private. This method is also used by others
     */
    public void closePopUp() {
        // Bindings are dropped only when the popup is visible, matching the moment shareActionKeys
        // added them. While the popup is hidden, arrows, Enter, Escape and digits act normally in
        // the pane.
        if (popup.isVisible()) {
            // drop the keyboard actions
            popup.setVisible(false);
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            if (removeKeyStroke != null) {
                jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(removeKeyStroke);
            }    
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke('1'));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke('2'));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke('3'));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke('4'));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke('5'));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke('6'));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke('7'));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke('8'));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke('9'));
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).remove(KeyStroke.getKeyStroke('0'));
        }
    }

    private void shareActionKeys() {
        // These bindings go into the pane's own focused input map, so while the popup is shown the
        // keys drive the table even though focus stays in the editor.
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "DOWN");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "UP");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        // the user might have configured this shortcut in the menu.
        removeKeyStroke = KeyPreferences.getKeyStroke("k65");
        if (removeKeyStroke != null) {
            jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(removeKeyStroke, "DELETE");
        }
        // shortcuts 
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke('1'), "INSERT 1");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke('2'), "INSERT 2");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke('3'), "INSERT 3");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke('4'), "INSERT 4");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke('5'), "INSERT 5");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke('6'), "INSERT 6");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke('7'), "INSERT 7");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke('8'), "INSERT 8");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke('9'), "INSERT 9");
        jtextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke('0'), "INSERT 10");

    }

    /**
     * Set by autoSuggestExplicit so that runPopup accepts a word of any length (autostart 0).
     * Typing a letter or pressing Escape resets it.
     */
    boolean explicit = false;

    /**
     * This is called when the autosuggest option keys are pressed
     */
    public void autoSuggestExplicit() {
        // toggle
        if (!popup.isVisible()) {
            // Toggles the popup: opens it for the word before the caret regardless of length, or
            // closes it if already shown.
            explicit = true;
            runPopup(true);
        } else {
            explicit = false;
            closePopUp();
        }

    }

    /* Shows the completion popup for the word before the caret.
     * explicit is set to true when the user asks for the pop up table. In this case we
     * do not take the amount of characters in the current word into account.
     */
    private void runPopup(boolean pop) {

        // Panes that cannot be edited never get a popup.
        if (!jtextArea.isEditable()) {
            // for example some non target window
            return;
        }

        // Deferred to the event queue, so the document and caret already include the key just
        // handled.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                synchronized (this) {
                    try {
                        int length = doc.getLength();
                        // the position may be the position before a deletion
                        int cpos = jtextArea.getCaretPosition();
                        // A caret at 0 has no word before it.
                        if (cpos == 0) {
                            closePopUp();
                            return;
                        }
                        String text = doc.getText(0, length);

                        boolean show = false;
                        if (pop) {
                            show = true;
                        } else if (cpos >= text.length()) {
                            show = true;
                        } else {
                            show = true;
                        }

                        if (show) {

                            int autostart;

                            // An explicit request removes the length threshold; otherwise the word
                            // must reach pompterStart characters.
                            if (explicit) {
                                autostart = 0;
                            } else {
                                autostart = AppPreferences.pompterStart;
                            }

                            // With trailingSpace false, wordsAtIndex gives null when the character
                            // before the caret is a space, so the popup closes right after a
                            // space.
                            String[] ww = wordsAtIndex(text, cpos - 1, false);
                            if (ww == null) {
                                closePopUp();
                                return;
                            }

                            String word = ww[0];
                            String word2 = ww[1];
                            int wl = word.length();
                            int wl2 = word2.length();

                            if ((wl + wl2) >= autostart) {
                                // if the word is a proper noun, we also try lowercase
                                String lword = null;
                                String lowCaseWord = null;

                                Set set;
                                if (wl >= autostart) {

                                    // A word starting with two capitals is also tried in lower
                                    // case, "TRa" becoming "tra".
                                    if (wl > 1 && Character.isUpperCase(word.charAt(0)) && Character.isUpperCase(word.charAt(1))) {
                                        lowCaseWord = word.toLowerCase();
                                    }
                                    set = (Set) phrases.get(word);

                                    // toggle characters in case we are at the start of a sentence
                                    if (set == null) {
                                        // Fallback order: the lower-cased word, then that form
                                        // with its first letter flipped. Otherwise the word with
                                        // its first letter flipped, so "Hou" at a sentence start
                                        // finds entries stored under "hou".
                                        if (lowCaseWord != null) {
                                            set = (Set) phrases.get(lowCaseWord);
                                            if (set == null) {
                                                lword = changeFirstLatterCase(lowCaseWord);
                                                set = (Set) phrases.get(lword);
                                            }
                                        } else {
                                            lword = changeFirstLatterCase(word);
                                            set = (Set) phrases.get(lword);
                                        }

                                    }

                                    // phrases2 entries are added after those from phrases, using
                                    // the same order of case fallbacks.
                                    Set set2 = (Set) phrases2.get(word);
                                    if (set2 != null) {
                                        if (set != null) {
                                            set.addAll(set2);
                                        } else {
                                            set = set2;
                                        }
                                    } else {
                                        if (lowCaseWord != null) {
                                            set2 = (Set) phrases2.get(lowCaseWord);
                                        }
                                        if (set2 == null) {
                                            if (lword == null) {
                                                if (lowCaseWord != null) {
                                                    lword = changeFirstLatterCase(lowCaseWord);
                                                } else {
                                                    lword = changeFirstLatterCase(word);
                                                }
                                            }
                                            set2 = (Set) phrases2.get(lword);
                                        }
                                        if (set2 != null) {
                                            if (set != null) {
                                                set.addAll(set2);
                                            } else {
                                                set = set2;
                                            }
                                        }
                                    }

                                } else {
                                    set = null;
                                }

                                // try multiple words suggestion
                                String[] entryTyped = null;
                                // While at most two letters of the next word are typed, keys built
                                // from a pair are tried: "red " plus "c" finds "car". A second try
                                // flips the first letter of the previous word.
                                if (wl2 > 1 && wl < 3) {
                                    entryTyped = (String[]) typedWords.get(word2 + word);
                                    if (entryTyped == null) {
                                        word2 = changeFirstLatterCase(word2);
                                        entryTyped = (String[]) typedWords.get(word2 + word);

                                    }
                                }

                                // Single-word lookup in typedWords, used when no pair entry was
                                // found, with the same case fallbacks as for phrases.
                                if (entryTyped == null && wl >= autostart) {
                                    entryTyped = (String[]) typedWords.get(word);
                                    if (entryTyped == null && lowCaseWord != null) {
                                        entryTyped = (String[]) typedWords.get(lowCaseWord);
                                    }
                                    if (entryTyped == null) {
                                        if (lword == null) {
                                            if (lowCaseWord != null) {
                                                lword = changeFirstLatterCase(lowCaseWord);
                                            } else {
                                                lword = changeFirstLatterCase(word);
                                            }
                                        }
                                        entryTyped = (String[]) typedWords.get(lword);
                                    }
                                }

                                // here we get the typed words prompt and add it to the Set phrases    

                                if (entryTyped != null) {
                                    // Typed entries are appended after phrase entries. The array's
                                    // first null ends the loop, and blanked empty slots are
                                    // skipped.
                                    if (set == null) {
                                        set = new HashSet();
                                    }
                                    int i = 0;
                                    for (; i < entryTyped.length; i++) {
                                        String string = entryTyped[i];
                                        if (string == null) {
                                            break;
                                        }

                                        if (!set.contains(string)) {
                                            if (string.length() > 0) {
                                                set.add(string);
                                            }
                                        }
                                    }
                                }

                                if (set != null) {
                                    // Stores the word being completed so that insertAutoEntry
                                    // knows which part of the chosen entry is already typed.
                                    table.putClientProperty("key", word);
                                    model.setRowCount(0);
                                    // Rows are counted from 1. The first nine get digits 1 to 9,
                                    // the tenth gets 0 and the rest no digit, matching the INSERT
                                    // bindings.
                                    int i = 1;

                                    for (Iterator it = set.iterator(); it.hasNext();) {
                                        String e = it.next().toString();
                                        //shortcuts 
                                        if (i != 0 && i <= 10) {
                                            if (i < 10) {
                                                Object[] data = {e, Integer.toString(i)};
                                                model.addRow(data);
                                            } else if (i == 10) {
                                                // zero
                                                Object[] data = {e, "0"};
                                                model.addRow(data);
                                            }
                                        } else {
                                            Object[] data = {e, ""};
                                            model.addRow(data);
                                        }
                                        i++;
                                    }

                                    // get the height of the table as a function of the nb of rows
                                    int h = table.getRowHeight() * (model.getRowCount());
                                    if (h > heigth) {
                                        h = heigth;
                                    }

                                    // It the user has moved the popop, we popup the window at the specific place.
                                    // Else we compute the place of the popup w.r.t. the cursor...
                                    if (xloc != -1 && yloc != -1) {
                                        popup.setBounds(xloc, yloc, width, h);
                                    } else {
                                        // compute the position of the current world in the editor
                                        Rectangle2D r2 = jtextArea.modelToView2D(cpos - word.length());
                                        // round
                                        int x = (int) (r2.getX());
                                        int y = (int) (r2.getY());
                                        Point p = new Point(x, y);
                                        SwingUtilities.convertPointToScreen(p, jtextArea);
                                        // avoid that the prompter viei is outside the window on the right hand side
                                        if (p.x + 600 > screenWidth) {
                                            // make it visible
                                            p.x = screenWidth - 600 - 1;
                                        }

                                        // position bottom left just below word in window.
                                        if (!imputMethodsOverlapping) {
                                            // Placed one font size plus 10 pixels below the top of
                                            // the word's first character, so a 16 point font puts
                                            // the popup 26 pixels lower.
                                            int fs = jtextArea.getFont().getSize();
                                            popup.setBounds(p.x, p.y + fs + 10, width, h);
                                        } else {
                                            popup.setBounds(p.x, 50, width, h);
                                        }
                                    }

                                    // Row 0 is preselected so that Enter accepts the first entry
                                    // at once, and the key bindings are added only now that the
                                    // popup shows.
                                    popup.setVisible(true);
                                    table.changeSelection(0, 0, false, false);

                                    // share actions between the editor and and openend options table
                                    shareActionKeys();

                                } else {
                                    closePopUp();
                                }
                            } else {
                                closePopUp();
                            }

                        } else {
                            closePopUp();
                        }
                    } catch (Exception ex) {
                        // Any failure, such as a caret position outside the document, is printed
                        // and leaves the popup as it was.
                        ex.printStackTrace();
                    }
                }

            }
        });
    }

    // Centers the popup over the given component.
    private void setPopupLocation(Component c) {
        // Centers the popup on the component: halving the size difference with >> 1 means an 800
        // pixel wide component and a 400 pixel popup give dx = x + 200.
        Dimension invokerSize = c.getSize();
        Point invokerScreenLocation = c.getLocationOnScreen();

        Rectangle windowBounds = popup.getBounds();

        int dx = invokerScreenLocation.x
                + ((invokerSize.width - windowBounds.width) >> 1);
        int dy = invokerScreenLocation.y
                + ((invokerSize.height - windowBounds.height) >> 1);

        popup.setLocation(dx, dy);
    }

    /**
     * Flips the case of the first character only, "Hou" to "hou" and "hou" to "Hou". The word must
     * not be empty.
     */
    private String changeFirstLatterCase(String word) {
        char wc = word.charAt(0);

        if (Character.isUpperCase(wc)) {
            wc = Character.toLowerCase(wc);
        } else {
            wc = Character.toUpperCase(wc);
        }

        char[] myChars = word.toCharArray();
        myChars[0] = wc;
        word = String.valueOf(myChars);

        return word;
    }

    /**
     * Letters open or refresh the popup. A space or punctuation mark first tries shortcut
     * replacement and otherwise records the finished word in typedWords. Ctrl releases are counted
     * to keep the popup away while shortcuts are used.
     */
    class TexTranKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {

            // Nothing happens while topui records changes or after Ctrl was released twice. In
            // that case the else branch resets the count, so the next typed key is handled
            // normally.
            if (!topui.isRecordingChanges() && ctrlDown < 2) {

                char c = e.getKeyChar();
                int mod = e.getModifiersEx();
                // Characters typed with all bits of AppPreferences.modifier held are ignored.
                if ((mod & AppPreferences.modifier) == AppPreferences.modifier) {
                    return;
                }

                if (Character.isLetter(c)) {
                    // reset explicit so that the minimal word length applies again
                    explicit = false;
                    runPopup(false);
                } else if (c == ' ' || isPunctuation(c)) {
                    // this is before the typed character has been added to the document.
                    closePopUp();

                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                int length = doc.getLength();
                                int cpos = jtextArea.getCaretPosition();
                                // The caret now sits after the typed character, so cpos - 1
                                // indexes that character.
                                if (cpos > 0) {
                                    String text = doc.getText(0, length);

                                    String word, word2 = null;

                                    // With multiple words enabled, word2 is the previous word
                                    // including its space, used to store the pair below.
                                    if (!AppPreferences.prompterMultipleWords) {
                                        word = wordAtIndex(text, length, cpos - 1);
                                    } else {
                                        String[] ww = wordsAtIndex(text, cpos - 1, true);
                                        word = ww[0];
                                        word2 = ww[1];
                                    }
                                    int wl = word.length();

                                    // Example: shortcut "btw" with "say btw " and the caret after
                                    // the space. pos is 5, so remove(4, 4) deletes "btw" and the
                                    // typed space, and the phrase is inserted at 4. A typed
                                    // non-space character is appended to the phrase instead.
                                    if (wl > 0 && !shortcuts.isEmpty()) {
                                        String phrase = (String) shortcuts.get(word);
                                        if (phrase != null) {
                                            int pos = cpos - wl;
                                            doc.remove(pos - 1, wl + 1);
                                            if (c != ' ') {
                                                phrase += c;
                                            }
                                            doc.insertString(pos - 1, phrase, null);
                                            return;
                                        }
                                    }

                                    // We try double quotes and such  (& question & exclamation marks for French)
                                    if (!shortcuts2.isEmpty() && c != ' ') {
                                        String cs = Character.toString(c);
                                        String phrase = (String) shortcuts2.get(cs);
                                        if (phrase != null) {
                                            int pos = cpos - 1;
                                            int len = 1;
                                            
                                            // When the replacement starts with '«', after a space
                                            // it becomes '«' plus a no-break space. Otherwise it
                                            // becomes a no-break space plus the escaped closing
                                            // mark. The same key thus gives the opening or the
                                            // closing form depending on what precedes it.
                                            if (pos > 0) {
                                                char c1 = phrase.charAt(0);
                                                char c2 = text.charAt(pos - 1);
                                                
                                                // cater for french.
                                                if (c1 == '«') {
                                                    String nb = Character.toString('\u00A0');
                                                    // preceed by space
                                                    if (c2 == ' ') {
                                                        phrase = Character.toString(c1) + nb;
                                                    } else {
                                                        phrase = nb + Character.toString('\u00BB');
                                                    }
                                                    c1 = phrase.charAt(0);
                                                } else if (phrase.length() > 1 && phrase.endsWith(Character.toString(c2))) {
                                                    phrase = phrase.substring(1);
                                                }

                                                // also replace the preceding character when it is the same.
                                                if (c1 == c2) {
                                                    pos -= 1;
                                                    len += 1;
                                                }
                                            } else if (pos == 0) {
                                                char c1 = phrase.charAt(0);
                                                if (c1 == '«') {
                                                    String nb = Character.toString('\u00A0');
                                                    phrase = Character.toString(c1) + nb;
                                                }
                                            }
                                            // Removes the typed character, or both it and an equal
                                            // preceding one, then inserts the replacement. The
                                            // return skips word recording.
                                            doc.remove(pos, len);
                                            doc.insertString(pos, phrase, null);
                                            return;
                                        }

                                    }
                                    // ends test short cuts

                                    Object o;
                                    String[] arr;

                                    int wl2;
                                    if (word2 != null) {
                                        wl2 = word2.length();
                                    } else {
                                        wl2 = 0;
                                    }

                                    // We consider a multiple word phrase as soon as the total length is bigger
                                    // than the minimal length and each word is longer than the start index.
                                    if ((wl2 + wl) > AppPreferences.prompterMinimalWordLength && wl > AppPreferences.pompterStart && (wl2 - 1 > AppPreferences.pompterStart)) {

                                        StringBuilder sb = new StringBuilder();

                                        if (wl2 > 0) {
                                            sb.append(word2);
                                        }

                                        sb.append(word);

                                        int i = AppPreferences.pompterStart;

                                        if (i < sb.length()) {
                                            if (wl2 > 0) {
                                                // Same keys as in makeCueWords: the pair goes under
                                                // the previous word without its last separator
                                                // character.
                                                String key2 = sb.substring(0, wl2 - 1);

                                                o = typedWords.get(key2);
                                                if (o != null) {
                                                    arr = (String[]) o;

                                                    // avoid double counting of a same existing word
                                                    // (when editing and the popup appears with the existing completion).
                                                    boolean replace = true;

                                                    for (int j = 0; j < arr.length; j++) {
                                                        String string = arr[j];
                                                        if (string == null) {
                                                            arr[j] = sb.toString();
                                                            replace = false;
                                                            break;
                                                        } else {
                                                            if (string.equals(sb.toString())) {
                                                                replace = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (replace) {
                                                        arr[0] = sb.toString();
                                                    }

                                                    // Arrays touched by typing are remembered so that
                                                    // removeMispelledWord can blank entries in them
                                                    // later.
                                                    currentWordArrays.add(arr);

                                                } else {
                                                    arr = new String[16];
                                                    arr[0] = sb.toString();
                                                    typedWords.put(key2, arr);
                                                    currentWordArrays.add(arr);
                                                }

                                                if (wl2 > 1) {
                                                    String key3 = sb.substring(0, wl2 + 1);
                                                    o = typedWords.get(key3);
                                                    if (o != null) {
                                                        arr = (String[]) o;

                                                        // avoid double counting of a same existing word
                                                        // (when editing and the popup appears with the existing completion).
                                                        boolean replace = true;

                                                        for (int j = 0; j < arr.length; j++) {
                                                            String string = arr[j];
                                                            if (string == null) {
                                                                arr[j] = word;
                                                                replace = false;
                                                                break;
                                                            } else {
                                                                if (string.equals(word)) {
                                                                    replace = false;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (replace) {
                                                            arr[0] = word;
                                                        }

                                                        currentWordArrays.add(arr);

                                                    } else {
                                                        arr = new String[16];
                                                        arr[0] = word;
                                                        typedWords.put(key3, arr);
                                                        currentWordArrays.add(arr);
                                                    }
                                                }

                                                if (wl2 > 2) {
                                                    String key3 = sb.substring(0, wl2 + 2);
                                                    o = typedWords.get(key3);
                                                    if (o != null) {
                                                        arr = (String[]) o;

                                                        // avoid double counting of a same existing word
                                                        // (when editing and the popup appears with the existing completion).
                                                        boolean replace = true;

                                                        for (int j = 0; j < arr.length; j++) {
                                                            String string = arr[j];
                                                            if (string == null) {
                                                                arr[j] = word;
                                                                replace = false;
                                                                break;
                                                            } else {
                                                                if (string.equals(word)) {
                                                                    replace = false;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (replace) {
                                                            arr[0] = word;
                                                        }

                                                        currentWordArrays.add(arr);

                                                    } else {
                                                        arr = new String[16];
                                                        arr[0] = word;
                                                        typedWords.put(key3, arr);
                                                        currentWordArrays.add(arr);
                                                    }

                                                }

                                            }

                                        }

                                    }

                                    if (wl >= AppPreferences.prompterMinimalWordLength) {
                                        // Same prefix storage as in makeCueWords, but the length
                                        // test uses the word as found, and every touched array is
                                        // also recorded in currentWordArrays.
                                        for (int i = AppPreferences.pompterStart; i < wl; i++) {

                                            String key = word.substring(0, i);
                                            o = typedWords.get(key);
                                            if (o != null) {
                                                arr = (String[]) o;

                                                // avoid double counting of a same existing word
                                                // (when editing and the popup appears with the existing completion).
                                                boolean replace = true;

                                                for (int j = 0; j < arr.length; j++) {
                                                    String string = arr[j];
                                                    if (string == null) {
                                                        // fill the first free slot; when none is left the first entry is replaced.
                                                        arr[j] = word;
                                                        replace = false;
                                                        break;
                                                    } else {
                                                        if (string.equals(word)) {
                                                            replace = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (replace) {
                                                    arr[0] = word;
                                                }

                                                currentWordArrays.add(arr);

                                            } else {
                                                arr = new String[16];
                                                arr[0] = word;
                                                typedWords.put(key, arr);
                                                currentWordArrays.add(arr);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }

                    });

                }
            } else {
                // Reached while recording or after two Ctrl releases, and resets the count so that
                // typing is handled again from the next key.
                ctrlDown = 0;
            }

        }

        @Override

        public void keyReleased(KeyEvent e) {

            // Every Ctrl release is counted, even while topui records changes; only keyTyped
            // resets the count.
            int keycode = e.getKeyCode();
            if (keycode == KeyEvent.VK_CONTROL) {  // 17
                ctrlDown++;
            }

            if (topui.isRecordingChanges()) {
                return;
            }

            // Ctrl was released at least twice: shortcuts are being used, so no popup.
            if (ctrlDown >= 2) {
                return;
            }

            // With the popup shown or an explicit request pending, arrows and backspace refresh
            // the popup for the new caret position. Otherwise only backspace refreshes it, with
            // pop false.
            if ((popup.isVisible() || explicit) && (keycode == KeyEvent.VK_LEFT || keycode == KeyEvent.VK_RIGHT || keycode == KeyEvent.VK_BACK_SPACE)) {
                runPopup(true);
            } else if (keycode == KeyEvent.VK_BACK_SPACE) {
                runPopup(false);
            }

        }

    }

}
