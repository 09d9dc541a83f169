/*
 * Builds the lookup side of the editor window and routes lookup requests to the right place. The
 * constructor fills the quick search bar, the context edit toolbar, and the Resources and Glossary
 * menus. The two menus are built by walking the folder trees under packagePath, turning each .res
 * file into an item that calls prepareResources. Buttons and menu items call search(int), which
 * takes a query from the focused text component and either hands it to lookUpResource with
 * findMode swapped for that one call, or, for negative modes, sends it straight to desktop search,
 * machine translation or in-page find. The object holds state that other code reaches through its
 * getters: the default resource, the glossary list also handed to AssembleParser, web resources,
 * open translatables, the MT engine slots and the clipboard handler. Glossary menu actions pass
 * their target through the glossary field, and session counters cap MT and clipboard use when
 * AppPreferences.isTrialVersion is set.
 */
package translator;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.text.JTextComponent;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;
import translator.ai.CTLinguist;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.ui.Colors;
import translator.ui.GridPopupMenu;
import translator.ui.kodo.KodoButton;
import translator.ui.kodo.KodoComboBoxRenderer;
import translator.ui.kodo.KodoComboBoxUI;
import translator.ui.kodo.KodoGlowingBorder;
import translator.web.AmazonTTS;
import translator.web.Proz;
import translator.web.TMTown;
import java.io.File;
import java.util.Arrays;
import javax.swing.AbstractAction;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.application.Platform;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import translator.xliff.XLIFF;
import java.util.Iterator;
import java.util.Set;
import translator.browser.WebResourceFX;
import translator.database.DatabaseView;
import translator.mt.AmazonTranslate;
import translator.mt.Bing;
import translator.mt.DeepL;
import translator.mt.Google;
import translator.mt.IBMWatson;
import translator.mt.MyMemory;
import translator.mt.SlateDesktop;
import translator.mt.Yandex;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import translator.mt.MTRefinement;
import translator.translatables.TextDocument;
import translator.xliff.XliffFile;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;
import java.text.BreakIterator;
import java.util.Locale;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javax.swing.JLabel;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.regex.Matcher;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import translator.browser.Browser;
import translator.ui.GridPanel;

/**
 * Needs a MainView whose tab view, search bars, context toolbar and main panel color already
 * exist, because the constructor reads them at once. Most methods run from Swing listeners. The
 * JavaFX chooser blocks move to the FX thread with Platform.runLater and come back with
 * SwingUtilities.invokeLater before they touch any Swing dialog.
 */
public class ResourceView {

    /**
     * Main window; every menu action and search reaches the tab view, project view, memory view,
     * source and target editors through it.
     */
    private MainView topui;
    private JToolBar searchBar;
    private JMenu libraryMenu;
    private JMenu glossaryMenu;
    private JMenu transMenu;
    private TabView tview;

    /**
     * Default lookup target. Each service setter below overwrites it, as do prepareMTResource,
     * setDefaultResource and lookUpResource when it is handed a resource that is not a
     * TextDocument, so it holds whatever was set last. lookUpResource searches it when no other
     * find mode applies, and openImageResource opens it.
     */
    private Resource resource;
    /**
     * Assigned only in setExternalTranslatable. isLibreOfficeAvailable tests nothing but its
     * presence. openOOResource, openOOForPreview, closeOOResource and searchInLibreOffice return
     * without acting while it is null.
     */
    private Resource ooResource;

    /**
     * Scratch slot for the glossary menu actions. Each action fills it from the current tab or
     * from chooseGlossary, uses it once and sets it back to null, so the next action does not pick
     * up the previous choice.
     */
    private GlossaryResource glossary;

    /**
     * Open glossaries in the order they were added. The constructor creates the list and hands
     * this same object to AssembleParser, so addGlossary and removeGlossary change it in place;
     * assigning a new list would leave the parser with the old one. Every place that walks the
     * list casts its elements to GlossaryResource.
     */
    private List glossaries;

    /**
     * Null until addWebResource first runs, and every reader checks for null before iterating. It
     * holds Resource objects; only the WebResourceFX entries take part in MT, QA and in-page
     * searches.
     */
    private List webresources;

    /**
     * Open translatable documents keyed by their location string. addTranslatable creates the map
     * lazily, so it stays null until the first document with a location is registered.
     */
    private HashMap translatables;

    /**
     * Last fallback of getTranslatable() when no tab offers an editable resource. openDocument and
     * setExternalTranslatable set it; setTranslatable with any editor other than 1 clears it, and
     * so does closeAll.
     */
    private Translatable translatable;

    private Spellcheckable spellcheckable;

    private ClipboardHandler clipboardHandler;

    /**
     * One slot per machine translation engine, filled by setMT through setMT8; a null slot means
     * that engine is off. translateMT, translateMTSelection, clearMTCache and setResourcesFont
     * each visit the slots one by one, and any slot may be null.
     */
    private MT mt;
    private MT mt2;
    private MT mt3;
    private MT mt4;
    private MT mt5;
    private MT mt6;
    private MT mt7;
    private MT mt8;
    private TMTown tmTown;
    private Proz proz;
    private CTLinguist linguist;
    private AmazonTTS amazonTTS;
    private Terminal terminal;

    /**
     * Editable lookup box in the quick search bar. Its items are the search history, seeded from
     * AppPreferences.searchHistory and kept to at most 20 entries by setSearchBoxText.
     */
    private JComboBox findCombo;
    /**
     * Scope read by lookUpResource. search(int) swaps in the button's mode for a single call and
     * restores the old value afterwards, while setFindMode changes it until the next change.
     */
    private int findMode;

    /**
     * Recent clipboard strings, newest first, at most ten. The list exists only while
     * setClipboardSensitive(true) is in effect; addToClipboardHistory and the clipboard popup both
     * do nothing while it is null.
     */
    private List clipboadList;

    /**
     * Popup listing the clipboard history. setPopup builds it and it empties itself each time it
     * closes, so showClipboardSelectionPopUp refills it on every showing.
     */
    private GridPopupMenu pop;
    private TextShortcuts shortcuts;
    KodoButton buttonTRSourceSearch;
    KodoButton buttonTRTargetSearch;
    KodoButton buttonGlossarySearch;
    JMenuItem reloadGloss;
    JCheckBoxMenuItem replaceCharsItem;
    JMenuItem transferPlaceablesItem;
    JMenuItem addPlaceableItem;
    JMenuItem textShortcutsItem;
    JMenuItem addAbbreviationItem;
    JMenuItem newDocumentItem;
    JMenuItem openDocumentItem;
    JMenuItem openImageDocumentItem;
    JMenuItem printItem;

    /**
     * Kept so that a second add-term request, while the dialog is still visible, updates its
     * fields instead of opening another dialog.
     */
    GlossaryNewEntryEditor glossaryNewEntryEditor;

    /**
     * When true, Add Glossary under JavaFX opens a folder chooser instead of a file chooser. It
     * starts false and only the Glossaries Folder check box changes it.
     */
    private boolean mergeGlossaries;

    private GlossaryTip glossaryTip;

    public static int uniqueResourceID;

    /**
     * Per-session cap on machine translation calls, used when AppPreferences.isTrialVersion is
     * set. The constructor chooses it from the launch count.
     */
    private int MTLimit;
    /**
     * Per-session cap shared by the automatic clipboard copies and by transferMTFormWebPage, each
     * of which keeps its own counter.
     */
    private int AutoClipboardLimit;

    /**
     * Counts engine calls, not segments. translateMT and translateMTSelection add one for every
     * engine they call, so three active engines use three per segment.
     */
    int mtcount = 0;
    /**
     * Counts calls to searchMTWebResources, one per call however many pages receive the query. It
     * shares mtTrialMessageShown with the MT methods, so the limit message appears once per
     * session for both.
     */
    int webMTcount = 0;
    boolean mtTrialMessageShown = false;

    /**
     * Each clipboard copy method increments this before reachedTrialVersionClipboardLimit checks
     * it, so refused attempts are counted too.
     */
    int clipboardCount = 0;
    boolean clipboardTrialMessageShown = false;

    /**
     * Incremented at the top of transferMTFormWebPage on every call, including calls that are then
     * refused.
     */
    int transferMTCount = 0;
    boolean transferMTTrialMessageShown = false;


    /**
     * The order of steps matters. tview and searchBar must be read from topui before setSearchBox
     * adds buttons to the bars, and setSearchBox creates findCombo, which search and
     * setSearchBoxText use later. The glossary list is created after the menus because the menu
     * builders touch it only inside listeners that run later.
     */
    ResourceView(MainView topui) {

        this.topui = topui;
        tview = topui.getTabView();
        searchBar = topui.getSearchBar();

        glossaryTip = new GlossaryTip();

        setEditButtons();
        setSearchBox();

        createResourcesMenu();
        createGossaryMenu();

        // The Text Shortcuts menu items reach this object through getTextShortcuts.
        shortcuts = new TextShortcuts(topui);

        findMode = AppPreferences.findMode;

        // usage limits shrink as the launch count grows
        MTLimit = 50;
        AutoClipboardLimit = 30;
        // Thresholds are checked from the highest down with strict comparisons. A launch count of
        // 45 gives 25 MT calls and 15 clipboard copies, 95 gives 5 and 5, and exactly 30 keeps the
        // starting 50 and 30.
        if (AppPreferences.launchNumber > 90) {
            MTLimit = 5;
            AutoClipboardLimit = 5;
        } else if (AppPreferences.launchNumber > 60) {
            MTLimit = 10;
            AutoClipboardLimit = 5;
        } else if (AppPreferences.launchNumber > 30) {
            MTLimit = 25;
            AutoClipboardLimit = 15;
        }

        // Never reassigned in this class. Additions and removals happen in place, so the parser
        // keeps seeing the current glossaries.
        glossaries = new ArrayList<>();
        //list of lookup glossaries, shared with the parser
        AssembleParser.setGlossaries(glossaries);

    }

    public GlossaryTip getGlossaryTip() {
        return glossaryTip;
    }

    public JMenu getLibraryMenu() {
        return libraryMenu;
    }

    public JMenu getGlossaryMenu() {
        return glossaryMenu;
    }

    public TextShortcuts getTextShortcuts() {
        return shortcuts;
    }

    public JComboBox getLookUpBox() {
        return findCombo;
    }

    /**
     * Reads the selected item of the editable box, which may be text the user typed, and returns
     * null when nothing is selected. sendMail uses the result as the mail subject.
     */
    public String getLookUpText() {
        Object o = findCombo.getSelectedItem();
        if (o != null) {
            return o.toString();
        }
        return null;
    }

    public Resource getDefaultResource() {
        return resource;
    }

    public void setDefaultResource(Resource res) {
        resource = res;
    }

    /**
     * Builds findCombo and the two search bars. Back, forward, the lookup box and a close button
     * go to searchBar2, while the find-at-cursor buttons go to searchBar. Each find-at-cursor
     * button calls search with its own mode. The glossary and database buttons are created here
     * but are added to the bar only later, by showGlossarySearchButton and
     * showTotalRecallSearchButtons.
     */
    private void setSearchBox() {

        String[] h = null;

        // The history is stored as one string joined with ;; so a stored value cat;;dog becomes
        // the two items cat and dog. An empty or missing value gives an empty box.
        if (AppPreferences.searchHistory != null && AppPreferences.searchHistory.length() > 0) {
            h = AppPreferences.searchHistory.split(";;");
        }
        if (h != null && h.length > 0) {
            findCombo = new JComboBox<>(h);
        } else {
            findCombo = new JComboBox<>();
        }

        // ui stays null on the GTK path, and the color code below checks for null before calling
        // setButtonColors.
        KodoComboBoxUI ui = null;
        if (AppPreferences.linuxGTK) {
            findCombo.setUI(new MetalComboBoxUI());
        } else {
            findCombo.setRenderer(new KodoComboBoxRenderer());
            ui = new KodoComboBoxUI();
            findCombo.setUI(ui);
            KodoGlowingBorder border = new KodoGlowingBorder();
            // An alpha of 180 out of 255 makes the border colors partly transparent. The third
            // color takes the RGB of the icons color with the same alpha.
            int t = 180;
            Color c = new Color(AppPreferences.iconsColor);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), t);
            border.setColors(new Color(200, 200, 200, t), new Color(200, 200, 200, t), color);
            findCombo.setBorder(border);
        }


        findCombo.setEditable(true);

        int max = Toolkit.getDefaultToolkit().getScreenSize().width;
        int boxwidth = max / 2 - 50;

        // The combo's editor component is cast to JTextField. The searchfield client property is
        // how search(int) recognizes that focus is in the lookup box, in which case it takes the
        // whole typed text instead of a selection.
        final JTextField lookUpTextField = (JTextField) findCombo.getEditor().getEditorComponent();
        lookUpTextField.putClientProperty("type", "searchfield");
        // getGraphics returns null for a component that is not yet displayable; the instanceof
        // test then fails and no rendering hint is added.
        Graphics g = lookUpTextField.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            //enable text antialiasing
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }

        lookUpTextField.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

        // Custom colors apply only when tbackground is non-zero and not on GTK. With the System
        // theme the arrow button takes the field's own colors instead.
        if (AppPreferences.tbackground != 0 && !AppPreferences.linuxGTK) {
            Color background = new Color(AppPreferences.tbackground);
            Color foreground = new Color(AppPreferences.tforeground);
            lookUpTextField.setBackground(background);
            lookUpTextField.setForeground(foreground);
            lookUpTextField.setCaretColor(foreground);
            findCombo.setBackground(background);
            if (ui != null) {
                ui.setButtonColors(foreground, background);
            }
        } else if (AppPreferences.theme.equals("System") && !AppPreferences.linuxGTK) {
            if (ui != null) {
                ui.setButtonColors(lookUpTextField.getForeground(), lookUpTextField.getBackground());
            }
        }

        lookUpTextField.addFocusListener(new FocusAdapter() {

            //select the search text and allow easy change
            //set the top ui focusedtextcomponent to lookUpTextField
            public void focusGained(FocusEvent e) {
                Component comp = e.getComponent();
                if (comp instanceof JTextComponent) {
                    JTextComponent tcomp = (JTextComponent) comp;
                    tcomp.selectAll();
                    // Recording this field as the focused component lets search(int) find the
                    // searchfield property and use the typed text.
                    topui.setFocusedTextComponent(tcomp);
                }
            }
        });

        lookUpTextField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent ke) {

                int kc = ke.getKeyCode();

                // Enter runs searchDefaulScope on key release, which searches the box's current
                // item in the current find mode.
                if (kc == 10/*KeyEvent.VK_ENTER*/) {
                    searchDefaulScope();
                }

            }

        });

        JButton buttonPrevious = new JButton();
        buttonPrevious.setFont(buttonPrevious.getFont().deriveFont(Font.BOLD));
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_ARROW_LEFT, buttonPrevious.getFont().getSize() + 4, Colors.getIconsColor());
        buttonPrevious.setIcon(ficon);
        buttonPrevious.setOpaque(false);
        buttonPrevious.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));

        buttonPrevious.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BACK"));
        buttonPrevious.setName("Back");
        buttonPrevious.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The arrow buttons act on whatever is in front: the current tab's resource first,
                // then the current memory, and the project view when neither is shown.
                Resource resource = tview.getCurrentResource();
                Memory tmx = tview.getCurrentMemory();
                if (resource != null) {
                    resource.previousResource();
                } else if (tmx != null) {
                    MemoryView trview = topui.getMemoryView();
                    trview.previous();
                } else {
                    ProjectView prview = topui.getProjectView();
                    prview.previous();
                }
            }
        });

        JButton buttonNextP = new JButton();
        buttonNextP.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_RIGHT, buttonNextP.getFont().getSize() + 4, Colors.getIconsColor());
        buttonNextP.setIcon(ficon);
        buttonNextP.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonNextP.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FORWARD"));
        buttonNextP.setName("Forward");
        buttonNextP.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Resource resource = tview.getCurrentResource();
                Memory tmx = tview.getCurrentMemory();
                if (resource != null) {
                    resource.nextResource();
                } else if (tmx != null) {
                    MemoryView trview = topui.getMemoryView();
                    trview.next();
                } else {
                    ProjectView prview = topui.getProjectView();
                    prview.next();
                }
            }
        });


        JButton buttonFind = new JButton();
        buttonFind.setOpaque(false);

        buttonFind.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE QUICK SEARCH BAR"));
        buttonFind.setName("MenuViewHideSearchButtons");

        ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, buttonFind.getFont().getSize() + 4, Colors.getIconsColor());

        buttonFind.setIcon(ficon);
        buttonFind.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        // Closing goes through topui.toggleQuickSearch, so the same call both shows and hides the
        // bar.
        buttonFind.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.toggleQuickSearch();
            }
        });

        // Components appear in the order they are added: back, forward, lookup box, close.
        JToolBar searchBar2 = topui.getSearchBar2();

        searchBar2.add(buttonPrevious);
        searchBar2.add(buttonNextP);
        searchBar2.add(findCombo);
        searchBar2.add(buttonFind);


        KodoButton buttonResource = new KodoButton("Resources");
        buttonResource.setBackground(topui.getMainPanelBackgroundColor());
        buttonResource.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonResource.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESOURCE") + " (" + Options.getShortcutComboString("k72") + ")");
        buttonResource.setName("Resource");
        buttonResource.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize * 2,
                AppPreferences.borderSize,
                AppPreferences.borderSize * 2, AppPreferences.borderSize));
        // Mode 0 is not one of the special scopes in lookUpResource, so the lookup goes to the
        // active or current resource, or else to the default resource.
        buttonResource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().search(0);
            }
        });
        searchBar.add(buttonResource);

        KodoButton buttonTM = null;
        // The machine translation button is created only when at least one of the mt to mt8
        // preferences differs from -1. Otherwise buttonTM stays null and nothing is added.
        if (AppPreferences.mt != -1) {
            buttonTM = new KodoButton("Machine Tr");
        } else if (AppPreferences.mt2 != -1) {
            buttonTM = new KodoButton("Machine Tr");
        } else if (AppPreferences.mt3 != -1) {
            buttonTM = new KodoButton("Machine Tr");
        } else if (AppPreferences.mt4 != -1) {
            buttonTM = new KodoButton("Machine Tr.");
        } else if (AppPreferences.mt5 != -1) {
            buttonTM = new KodoButton("Machine Tr");
        } else if (AppPreferences.mt6 != -1) {
            buttonTM = new KodoButton("Machine Tr");
        } else if (AppPreferences.mt7 != -1) {
            buttonTM = new KodoButton("Machine Tr");
        } else if (AppPreferences.mt8 != -1) {
            buttonTM = new KodoButton("Machine Tr");
        }
        if (buttonTM != null) {
            buttonTM.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MACHINE TRANSLATION") + " (" + Options.getShortcutComboString("k85") + ")");
            buttonTM.setName("MachineTranslation");
            buttonTM.setBackground(topui.getMainPanelBackgroundColor());
            buttonTM.setForeground(new Color(AppPreferences.toolBarsForeground));
            buttonTM.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // search handles mode -3 itself: the query goes to the AI service and then to
                    // translateMTSelection, without passing through lookUpResource.
                    topui.getResourceView().search(-3);
                }
            });
            searchBar.add(buttonTM);
        }

        KodoButton buttonSearch = new KodoButton("PR source");
        buttonSearch.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT SOURCE") + " (" + Options.getShortcutComboString("k73") + ")");
        buttonSearch.setName("ProjectSourceSegments");
        buttonSearch.setBackground(topui.getMainPanelBackgroundColor());
        buttonSearch.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Modes 4 and 5 make lookUpResource search project source and target segments.
                // Modes 2 and 3 in the next two buttons go to the memory view instead.
                topui.getResourceView().search(4);
            }
        });
        searchBar.add(buttonSearch);

        buttonSearch = new KodoButton("PR target");
        buttonSearch.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT TARGET") + " (" + Options.getShortcutComboString("k74") + ")");
        buttonSearch.setName("ProjectTargetSegments");
        buttonSearch.setBackground(topui.getMainPanelBackgroundColor());
        buttonSearch.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().search(5);
            }
        });
        searchBar.add(buttonSearch);

        buttonSearch = new KodoButton("TM source");
        buttonSearch.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY SOURCE") + " (" + Options.getShortcutComboString("k75") + ")");
        buttonSearch.setName("MemorySourceSegments");
        buttonSearch.setBackground(topui.getMainPanelBackgroundColor());
        buttonSearch.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().search(2);
            }
        });
        searchBar.add(buttonSearch);

        buttonSearch = new KodoButton("TM target");
        buttonSearch.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY TARGET") + " (" + Options.getShortcutComboString("k76") + ")");
        buttonSearch.setName("MemoryTargetSegments");
        buttonSearch.setBackground(topui.getMainPanelBackgroundColor());
        buttonSearch.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().search(3);
            }
        });
        searchBar.add(buttonSearch);

        buttonGlossarySearch = new KodoButton("Glossaries");
        buttonGlossarySearch.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES") + " (" + Options.getShortcutComboString("k94") + ")");
        buttonGlossarySearch.setName("Glossaries");
        buttonGlossarySearch.setBackground(topui.getMainPanelBackgroundColor());
        buttonGlossarySearch.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonGlossarySearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Mode -4 is the one negative mode that reaches lookUpResource, where it searches
                // only the manual glossaries and skips floating resources.
                topui.getResourceView().search(-4);
            }
        });

        // Not added to the toolbar here; showTotalRecallSearchButtons adds this button and the
        // target button on demand. In lookUpResource, modes 6 and 7 search the DatabaseView
        // tables.
        buttonTRSourceSearch = new KodoButton("TR source");
        buttonTRSourceSearch.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TOTAL RECALL SOURCE") + " (" + Options.getShortcutComboString("k77") + ")");
        buttonTRSourceSearch.setName("TRSourceSegments");
        buttonTRSourceSearch.setBackground(topui.getMainPanelBackgroundColor());
        buttonTRSourceSearch.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonTRSourceSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().search(6);
            }
        });


        buttonTRTargetSearch = new KodoButton("TR target");
        buttonTRTargetSearch.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TOTAL RECALL TARGET") + " (" + Options.getShortcutComboString("k78") + ")");
        buttonTRTargetSearch.setName("TRTargetSegments");
        buttonTRTargetSearch.setBackground(topui.getMainPanelBackgroundColor());
        buttonTRTargetSearch.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonTRTargetSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().search(7);
            }
        });


        // The desktop button exists only when a desktop search command is configured. Mode -2
        // hands the query to searchDesktop.
        if (AppPreferences.desktopSearchTool.trim().length() > 0) {
            buttonSearch = new KodoButton("Desktop");
            buttonSearch.setBackground(topui.getMainPanelBackgroundColor());
            buttonSearch.setForeground(new Color(AppPreferences.toolBarsForeground));
            buttonSearch.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DESKTOP SEARCH TOOL"));
            buttonSearch.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    topui.getResourceView().search(-2);
                }
            });
            searchBar.add(buttonSearch);
        }

    }


    /**
     * getComponentIndex returns -1 while the button is not in the bar, so repeated calls add the
     * pair only once. revalidate and repaint make the new buttons appear.
     */
    public void showTotalRecallSearchButtons() {
        if (searchBar.getComponentIndex(buttonTRSourceSearch) == -1) {
            searchBar.add(buttonTRSourceSearch);
            searchBar.add(buttonTRTargetSearch);
            searchBar.revalidate();
            searchBar.repaint();
        }
    }
    
    /**
     * addGlossary calls this each time a glossary is added; the index check keeps the button from
     * being added twice.
     */
    public void showGlossarySearchButton() {
        if (searchBar.getComponentIndex(buttonGlossarySearch) == -1) {
            searchBar.add(buttonGlossarySearch);
            searchBar.revalidate();
            searchBar.repaint();
        }
    }
    
    /**
     * Set buttons to be visible as soon as there is a selection in the Target Editor
     * 
     */
    private void setEditButtons() {
        
        // bold
        JButton buttonBold = new JButton();
        buttonBold.setOpaque(false);
        buttonBold.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_BOLD, buttonBold.getFont().getSize()+2, Colors.getIconsColor());
        buttonBold.setIcon(ficon);
        // Each format button first hides the target view's tool popup, then passes its own letter
        // to formatSelectedText, which formats the selection in the target editor.
        buttonBold.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('b');
            }
        });
        
        // italics
        JButton buttonItalics = new JButton();
        buttonItalics.setOpaque(false);
        buttonItalics.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_ITALIC, buttonItalics.getFont().getSize()+2, Colors.getIconsColor());
        buttonItalics.setIcon(ficon);
        buttonItalics.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('i');
            }
        });
        
        // underline
        JButton buttonUndeline = new JButton();
        buttonUndeline.setOpaque(false);
        buttonUndeline.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_UNDERLINE, buttonUndeline.getFont().getSize()+2, Colors.getIconsColor());
        buttonUndeline.setIcon(ficon);
        buttonUndeline.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('u');
            }
        });   

        // subscript
        JButton buttonSubscript = new JButton();
        buttonSubscript.setOpaque(false);
        buttonSubscript.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SUBSCRIPT, buttonSubscript.getFont().getSize()+2, Colors.getIconsColor());
        buttonSubscript.setIcon(ficon);
        buttonSubscript.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('s');
            }
        });   

        // superscript
        JButton buttonSuperscript = new JButton();
        buttonSuperscript.setOpaque(false);
        buttonSuperscript.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SUPERSCRIPT, buttonSuperscript.getFont().getSize()+2, Colors.getIconsColor());
        buttonSuperscript.setIcon(ficon);
        buttonSuperscript.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('r');
            }
        });   

        // highlight
        JButton buttonHighlight = new JButton();
        buttonHighlight.setOpaque(false);
        buttonHighlight.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_COLOR_FILL, buttonHighlight.getFont().getSize()+2, Colors.getIconsColor());
        buttonHighlight.setIcon(ficon);
        buttonHighlight.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('m');
            }
        });  
        
        // surround1
        JButton buttonSurround = new JButton();
        // The surround buttons show the bold labels S1 to S3 instead of icons, and each passes its
        // own surroundChars preference when clicked. The tooltip text is fixed when the toolbar is
        // built, while the action reads the preference at click time.
        buttonSurround.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        Font surroundFont = buttonSurround.getFont().deriveFont(Font.BOLD);
        buttonSurround.setFont(surroundFont);
        buttonSurround.setForeground(Colors.getIconsColor());
        buttonSurround.setText("S1");
        buttonSurround.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().surroundWithCharacters(AppPreferences.surroundChars);
            }
        });
        buttonSurround.setOpaque(false);
        buttonSurround.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS")+" "+AppPreferences.surroundChars);

        // surround2
        JButton buttonSurround2 = new JButton();
        buttonSurround2.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonSurround2.setForeground(Colors.getIconsColor());
        buttonSurround2.setFont(surroundFont);
        buttonSurround2.setText("S2");
        buttonSurround2.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().surroundWithCharacters(AppPreferences.surroundChars2);
            }
        });
        buttonSurround2.setOpaque(false);
        buttonSurround2.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS")+" "+AppPreferences.surroundChars2);

        // surround3
        JButton buttonSurround3 = new JButton();
        buttonSurround3.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonSurround3.setForeground(Colors.getIconsColor());
        buttonSurround3.setFont(surroundFont);
        buttonSurround3.setText("S3");
        buttonSurround3.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().surroundWithCharacters(AppPreferences.surroundChars3);
            }
        });
        buttonSurround3.setOpaque(false);
        buttonSurround3.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS")+" "+AppPreferences.surroundChars3);

        // change case
        JButton buttonLower = new JButton();
        buttonLower.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonLower.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SIZE, buttonLower.getFont().getSize()+2, Colors.getIconsColor());
        buttonLower.setIcon(ficon);
        buttonLower.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHANGE CASE"));
        // Change case always acts on the target pane, not on the focused component. Mode 1 cycles
        // between lower case, capitalized and upper case, as changeCase describes.
        buttonLower.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                JTextComponent tc = topui.getTargetView().getTargetPane();
                cycleCase(tc, 1);
            }
        }); 


        // cut
        JButton buttonCut = new JButton();
        buttonCut.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonCut.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_CUT, buttonCut.getFont().getSize()+2, Colors.getIconsColor());
        buttonCut.setIcon(ficon);
        buttonCut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CUT"));
        buttonCut.setName("Cut");
        // Cut, copy and paste act on whichever component topui last recorded as focused, which can
        // be the lookup box as well as an editor.
        buttonCut.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                JTextComponent tc = topui.getFocusedTextComponent();
                tc.cut();
            }
        });
        
        // copy
        JButton buttonCopy = new JButton();
        buttonCopy.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonCopy.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_COPY, buttonCopy.getFont().getSize()+2, Colors.getIconsColor());
        buttonCopy.setIcon(ficon);
        buttonCopy.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COPY"));
        buttonCopy.setName("Copy");
        buttonCopy.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                JTextComponent tc = topui.getFocusedTextComponent();
                tc.copy();
            }
        });
        
        // paste
        JButton buttonPaste = new JButton();
        buttonPaste.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonPaste.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_PASTE, buttonPaste.getFont().getSize()+2, Colors.getIconsColor());
        buttonPaste.setIcon(ficon);
        buttonPaste.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PASTE"));
        buttonPaste.setName("Paste");
        buttonPaste.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                JTextComponent tc = topui.getFocusedTextComponent();
                tc.paste();
            }
        });      
        
        // AI button
        JToggleButton AIButton = new JToggleButton();
        AIButton.setSelected(AppPreferences.chatGPTTargetEditorChatMode); // set initial state from persisted setting        
        AIButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AI CHAT MODE"));
        // The listener writes the preference on every state change, so the stored value follows
        // the button without a separate save.
        AIButton.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();
                AppPreferences.chatGPTTargetEditorChatMode = button.isSelected();
            }
        });
        ficon = FontIcon.of(MaterialDesign.MDI_SIGMA, buttonPaste.getFont().getSize()+2, Colors.getIconsColor());
        AIButton.setIcon(ficon);

        // add to context toolbar
        JToolBar contextToolbar = topui.getContextToolBar();
        // Toolbar order is: case, the clipboard actions, the surround buttons, the formatting
        // buttons, then the AI toggle, with separators between the groups.
        contextToolbar.add(buttonLower);
        contextToolbar.add(buttonCut);
        contextToolbar.add(buttonCopy);
        contextToolbar.add(buttonPaste);
        contextToolbar.addSeparator();
        contextToolbar.add(buttonSurround);
        contextToolbar.add(buttonSurround2);
        contextToolbar.add(buttonSurround3);
        contextToolbar.addSeparator();
        contextToolbar.add(buttonBold);
        contextToolbar.add(buttonItalics);
        contextToolbar.add(buttonUndeline);
        contextToolbar.add(buttonSubscript);
        contextToolbar.add(buttonSuperscript);
        contextToolbar.add(buttonHighlight);
        contextToolbar.addSeparator();
        contextToolbar.add(AIButton);
    }
    
    /**
     * Browse through the memory folders and add their children to the menu
     * @param file -- last File object from which we retrieve children
     * @param menu -- Menu to which the corresponding contents will be added
     * @param depth -- position value handed down on recursion (not used otherwise)
     */
    private void setMemories(File file, JMenu menu, int depth) {
        // Fills the memories submenu from a folder tree, recursing into subfolders. file must be a
        // readable directory, because listFiles returns null otherwise and the sort would fail.
        File[] files = file.listFiles();
        
        // sort the files
        Arrays.sort(files);
        
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            String fileName = file.getName();
            // Subfolders are inserted at index 0 while files are appended, so folders sit above
            // files in reverse sorted order; folders A and B are listed as B, A.
            if (file.isDirectory()) {
                JMenu subMenu = new JMenu(" "+fileName);
                menu.insert(subMenu,0);
                setMemories(file, subMenu, i+1);
            }
            else if(fileName.endsWith(".res")) {
                String fname = fileName.substring(0, fileName.lastIndexOf("."));
                String dictionaryPath = file.getPath();
                // Each item carries its own copy of the file path, and choosing it loads the
                // memory through prepareResources. The name gets a leading space for display.
                JMenuItem item = new JMenuItem(new AbstractAction(" "+fname) {
                    String name, path;
                    {
                        name = fname;
                        path = dictionaryPath;
                    }
                    @Override public void actionPerformed(ActionEvent ae) {
                        topui.getResourceLoader().prepareResources(path);
                    }
                });
                menu.add(item);
            }
        }
    }
    
    /**
     * Reads the same infos/resources tree as the Resources menu, but setGlossaries keeps only the
     * top-level Glossaries folder and appends the glossary actions at the end.
     */
    private void createGossaryMenu() {
        glossaryMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARY"));
        setGlossaries(new File(AppPreferences.packagePath+"infos/resources"), glossaryMenu, 0);
    }
    
    private void createResourcesMenu() {
        libraryMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESOURCES"));
        
        File memoriesFolder = new File(AppPreferences.packagePath+"infos/memories");
        // The memories submenu is built only when the folder exists. Otherwise transMenu stays
        // null, and refreshResourceMenu checks for that.
        if (memoriesFolder.exists()) {
            transMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES"));
            setMemories(memoriesFolder, transMenu, 0);
            libraryMenu.add(transMenu);
        }
        
        libraryMenu.addSeparator();
        
        setResources(new File(AppPreferences.packagePath+"infos/resources"), libraryMenu, 0);
    }
    
    /**
     * Fills rmenu from the folder tree, recursing into subfolders; pos is the nesting level, 0 for
     * the root. Only the root call adds the tool items after the loop, and only at the root is the
     * Glossaries folder skipped, since the glossary menu lists it.
     */
    private void setResources(File path, JMenu rmenu, int pos){
                                                                
            File[] listOfFiles = path.listFiles();
            Arrays.sort(listOfFiles);
            int level = pos;
            for (int i = 0; i < listOfFiles.length; i++){
                path = listOfFiles[i];
                String oname = path.getName();
                if (path.isDirectory()){
                    String mname = "";
                    if (oname.equals("Glossaries") && level == 0){
                        // the top-level "Glossaries" folder is not listed
                        continue;
                    }
                    
                    // Known folder names are replaced by localized titles. Some also get a
                    // component name by which other code can find the menu.
                    if (oname.equals("Dictionaries")){
                        oname = ResourceBundle.getBundle("translator/Bundle", 
                        AppPreferences.getUserLocale()).getString("DICTIONARIES");;
                    }else if (oname.equals("Internet")){
                        oname = ResourceBundle.getBundle("translator/Bundle", 
                        AppPreferences.getUserLocale()).getString("WEB");;
                        mname = "MenuToolsWeb";
                    }else if (oname.equals("Images")){
                        oname = ResourceBundle.getBundle("translator/Bundle", 
                        AppPreferences.getUserLocale()).getString("IMAGES");
                        mname = "MenuToolsImages";
                    }else if (oname.equals("Examples")){
                        oname = ResourceBundle.getBundle("translator/Bundle", 
                        AppPreferences.getUserLocale()).getString("EXAMPLES");
                    }   
                    JMenu jms = new JMenu(oname);
                    if (!mname.isEmpty())
                        jms.setName(mname);
                    // Inserting at 0 puts folder submenus at the top in reverse sorted order. Only
                    // nested folders get a folder icon.
                    rmenu.insert(jms, 0);
                    if (level > 0){
                        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FOLDER, jms.getFont().getSize(), jms.getForeground());
                        jms.setIcon(ficon);
                    }
                    // Passing i+1 makes every nested call non-zero, so the tool block below is
                    // added once, at the root.
                    setResources(path, jms, i+1);
                }else if (oname.endsWith(".res")){
                    String fname = oname.substring(0, oname.lastIndexOf("."));
                    String dictionaryPath = path.getPath();
                    JMenuItem jch;
                    jch = new JMenuItem(new AbstractAction(fname) {
                        String name = fname;
                        String path = dictionaryPath;
                        @Override
                        public void actionPerformed(ActionEvent event) {
                           topui.getResourceLoader().prepareResources(path);
                        }
                    }); 
                    // The test uses the index in the whole folder listing, folders included. A
                    // separator therefore comes before an item whose index is a non-zero multiple
                    // of 6, such as the entries at 6 and 12.
                    if (i>0 && i%6 == 0){
                        rmenu.addSeparator();
                    }
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_WEB, jch.getFont().getSize(), jch.getForeground());
                    jch.setIcon(ficon);
                    rmenu.add(jch);
                }
            }
            
            if (level == 0){
                final JCheckBoxMenuItem swsMenu;
                String oname = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SWS");
                swsMenu = new JCheckBoxMenuItem(oname);
                swsMenu.setName("MenuToolsSimultaneousWebSearch");
                swsMenu.setSelected(AppPreferences.sws);
                swsMenu.addActionListener(new ActionListener(){
                   public void actionPerformed(ActionEvent e){
                       JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                       AppPreferences.sws = item.isSelected();
                   }
                });
                // The check box goes to index 0 and a separator to index 1, above the folder
                // submenus inserted during the loop.
                rmenu.insert(swsMenu, 0);
                rmenu.insertSeparator(1);
                JMenuItem jmi = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD WEB RESOURCE") + "...") {
                    public void actionPerformed(ActionEvent event) {
                        addOnlineResource();
                    }
                });
                jmi.setName("MenuToolsAddResource");
                JMenuItem jmi2 = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD IMAGE") + "...") {
                    public void actionPerformed(ActionEvent event) {
                        addImageResource();
                    }
                });
                jmi2.setName("MenuToolsAddResource");
                JMenuItem jmwebimport = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT WEB RESOURCE INFO") + "...") {
                    public void actionPerformed(ActionEvent event) {
                         // With JavaFX, the file chooser must run on the FX thread, so it is shown
                         // inside Platform.runLater, and the Swing dialog is shown back on the
                         // Swing thread through invokeLater. Any exception becomes a message
                         // dialog, also on the Swing thread.
                         if (AppPreferences.isJavaFXReady()){
                              Platform.runLater(new Runnable(){
                                  public void run(){
                                        try{                              
                                                final javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
                                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", 
                                                AppPreferences.getUserLocale()).getString("CHOOSE FILE"));
                                                 File file = fileChooser.showOpenDialog(null);
                                                if (file != null){
                                                    SwingUtilities.invokeLater(new Runnable(){
                                                        public void run(){
                                                             if (file.exists()){           
                                                                    String ipath = file.getPath();
                                                                    NewResource dlg = new NewResource(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESOURCE INFORMATION"), ipath, 10);
                                                                    Dimension dlgSize = dlg.getPreferredSize();
                                                                    Dimension frmSize = topui.getSize();
                                                                    Point loc = topui.getLocationOnScreen();
                                                                    // Centers the dialog on the main window. For a frame
                                                                    // 1200 wide at x = 100 and a dialog 400 wide, x =
                                                                    // (1200 - 400) / 2 + 100 = 500. Every centered
                                                                    // dialog in this class uses the same formula.
                                                                    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                                                                    dlg.setVisible(true);
                                                                    // approve is read as soon as setVisible returns, and
                                                                    // the menu is rebuilt only when the user confirmed.
                                                                    if (dlg.approve){
                                                                        refreshResourceMenu();
                                                                    }
                                                             }
                                                        }
                                                    });
                                                }             
                                            }catch(Exception ex){
                                                String s = ex.getMessage();
                                                SwingUtilities.invokeLater(new Runnable(){
                                                    public void run(){
                                                            JOptionPane.showMessageDialog(topui, s);
                                                    }
                                                });
                                            }
                                  }
                             });    
                         }else{
                                // Without JavaFX, a Swing chooser limited to files does the same
                                // job directly on the Swing thread.
                                JFileChooser jch = new JFileChooser();    
                                jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE FILE"));
                                jch.setFileSelectionMode(JFileChooser.FILES_ONLY);
                                int result = jch.showOpenDialog(topui);
                                if (JFileChooser.APPROVE_OPTION ==  result){
                                    File file = jch.getSelectedFile();
                                    if (file != null && file.exists()){
                                        String ipath = file.getPath();
                                             NewResource dlg = new NewResource(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESOURCE INFORMATION"), ipath, 10);
                                             Dimension dlgSize = dlg.getPreferredSize();
                                             Dimension frmSize = topui.getSize();
                                             Point loc = topui.getLocationOnScreen();
                                             dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                                             dlg.setVisible(true);
                                             if (dlg.approve){
                                                  refreshResourceMenu();
                                             }
                                    }
                                }                                
                         }
                    }
                });
                jmwebimport.setName("MenuToolsImportWebResourceInfo");
                JMenuItem jminfo = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT RESOURCE INFO")) {
                    public void actionPerformed(ActionEvent event) {
                        Resource res = tview.getCurrentResource();
                        // Needs a resource in the current tab that has an info path; otherwise the
                        // item does nothing.
                        if (res == null)
                            return;
                        String ipath = res.getInfoPath();
                        if (ipath == null)
                            return;
                        editResourceInfo(ipath);
                    }
                });
                jminfo.setName("MenuToolsEditResourceInfo");
                JMenuItem jmsave = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE RESOURCE")) {
                    public void actionPerformed(ActionEvent event) {
                        Resource resource = tview.getCurrentResource();
                        if (resource != null)
                            resource.saveResource();
                    }
                });
                jmsave.setName("MenuToolsSaveResource");
                // The preview, movie and highlight items exist only when JavaFX is ready, because
                // their choosers are JavaFX ones.
                if (AppPreferences.isJavaFXReady()){
                    JMenuItem realTimeLocalPreviewMenuItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN HTML PAGE FOR PREVIEW...")) {
                        public void actionPerformed(ActionEvent event) {
                            Platform.runLater(new Runnable(){
                                public void run(){
                                    final javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
                                    fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE DOCUMENT"));
                                    File f = new File(AppPreferences.sourcePreviewDirectory);
                                    if (f.isDirectory() && f.canRead()){
                                        fileChooser.setInitialDirectory(f);
                                    }
                                    File file = fileChooser.showOpenDialog(null);
                                    if (file != null){
                                        // The folder of the chosen file becomes the starting
                                        // folder for the next preview or movie chooser.
                                        AppPreferences.sourcePreviewDirectory = file.getParent();
                                        try{
                                            // The local file is opened as a file URL in a web
                                            // resource titled Source Preview.
                                            String url = file.toURI().toURL().toExternalForm();
                                            topui.getResourceLoader().prepareWebResource(url, "Source Preview", false, false, 0);
                                        }catch(MalformedURLException ex){
                                            JOptionPane.showMessageDialog(topui, ex.getMessage());
                                            Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
                                        }                     
                                    }
                                }
                            });
                        }
                    });
                    realTimeLocalPreviewMenuItem.setName("MenuToolsOpenHTMLPageForSrcPreview");
                    JMenuItem realTimeLibreOfficePreviewMenuItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN LIBREOFFICE FOR PREVIEW..."))  {
                        public void actionPerformed(ActionEvent event) {
                            // Stops with a message when no office document resource is bound, or
                            // when the project already reports mode 1 for it. Otherwise the chosen
                            // file goes to openOOForPreview.
                            if (!isLibreOfficeAvailable()) {
                                JOptionPane.showMessageDialog(topui, "Install and choose LibreOffice in Preferences > Application connection.");
                                return;
                            } 
                            Project project = topui.getProjectView().getProject();
                            if (project != null && project.getLibreOfficeMode() == 1){
                                JOptionPane.showMessageDialog(topui, "LibreOffice document set in real-time preview.");
                                return;
                            }      
                                Platform.runLater(new Runnable(){
                                    public void run(){
                                        final javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
                                        fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN LIBREOFFICE DOCUMENT")); 
                                        File f = new File(AppPreferences.sourcePreviewDirectory);
                                        if (f.isDirectory() && f.canRead()){
                                            fileChooser.setInitialDirectory(f);
                                        }
                                        File file = fileChooser.showOpenDialog(null);
                                        if (file != null){
                                            AppPreferences.sourcePreviewDirectory = file.getParent();
                                            openOOForPreview(file.getPath());
                                        }
                                    }
                                });    
                        }
                    });
                    realTimeLibreOfficePreviewMenuItem.setName("MenuToolsLibreOfficeForSrcPreview");
                    JMenuItem videoResourceMenuItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MOVIE") + "...") {
                        public void actionPerformed(ActionEvent event) {
                            Platform.runLater(new Runnable(){
                                public void run(){
                                    final javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
                                    fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MOVIE"));
                                    File f = new File(AppPreferences.sourcePreviewDirectory);
                                    if (f.isDirectory() && f.canRead()){
                                        fileChooser.setInitialDirectory(f);
                                    }                                   
                                    File file = fileChooser.showOpenDialog(null);
                                    if (file != null){
                                        AppPreferences.sourcePreviewDirectory = file.getParent();
                                        topui.getResourceLoader().prepareVideoResource(file);
                                    }
                                }
                            });
                        }
                    });
                    JCheckBoxMenuItem reviewTargetSegments = new JCheckBoxMenuItem();
                    reviewTargetSegments.setSelected(AppPreferences.reviewTargetSegments);
                    reviewTargetSegments.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIGHLIGHT TARGET SEGMENTS"));
                    reviewTargetSegments.addItemListener(
                        new ItemListener() {
                            public void itemStateChanged(ItemEvent e) {
                                // The preference follows the check box state.
                                if (e.getStateChange() == ItemEvent.SELECTED){
                                    AppPreferences.reviewTargetSegments = true;
                                }else{
                                    AppPreferences.reviewTargetSegments = false;
                                }
                            }
                        });
                    rmenu.add(reviewTargetSegments);
                    rmenu.add(realTimeLibreOfficePreviewMenuItem);
                    rmenu.add(realTimeLocalPreviewMenuItem);
                    rmenu.add(videoResourceMenuItem);
                    rmenu.addSeparator();    
                }
                JMenu notepadMenu = new JMenu("Notepad");
                notepadMenu.setName("MenuToolsNotepad");
                rmenu.add(notepadMenu); 
                rmenu.addSeparator();
                JMenuItem documentNoteItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT NOTE"));
                documentNoteItem.setName("MenuToolsNotepadDocumentNote");
                documentNoteItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                         String s = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT NOTE");
                         // selectTab returns false when no tab has that title, and only then is
                         // the note opened. createNew is true, so even an empty note is shown.
                         if (!topui.getTabView().selectTab(s))
                             openDocumentNote(true);
                   }
                });
                notepadMenu.add(documentNoteItem); 
                notepadMenu.addSeparator();
                newDocumentItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW DOCUMENT..."));
                newDocumentItem.setName("MenuToolsNotepadNewDocument");
                
                // getKeyStroke returns null when no shortcut is configured, and the accelerator is
                // then left unset. The same test guards every accelerator below.
                KeyStroke ks = KeyPreferences.getKeyStroke("k53");
                if (ks != null)
                    newDocumentItem.setAccelerator(ks);
                newDocumentItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                       ResourceView rview = topui.getResourceView();
                       rview.newTextDocument(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW"));
                   }
                });
                notepadMenu.add(newDocumentItem);
                JMenuItem newClipDoc = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW DOCUMENT FROM CLIPBOARD"));
                newClipDoc.setName("MenuToolsNotepadNewDocumentFromClipboard");
                newClipDoc.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                       ResourceView rview = topui.getResourceView();
                       rview.importClipboardText();
                   }
                });
                notepadMenu.add(newClipDoc);
                openDocumentItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN DOCUMENT..."));
                openDocumentItem.setName("MenuToolsNotepadOpenDocument");
                openDocumentItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        DocumentChooser ch = new DocumentChooser(topui);
                        ch.fileOpen();
                   }
                });
                notepadMenu.add(openDocumentItem);
                openImageDocumentItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN IMAGE DOCUMENT..."));
                openImageDocumentItem.setName("MenuToolsNotepadOpenImageDocument");
                ks = KeyPreferences.getKeyStroke("k55");
                if (ks != null)
                    openImageDocumentItem.setAccelerator(ks);
                openImageDocumentItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                       ResourceView rview = topui.getResourceView();
                       rview.openImageResource();
                   }
                });
                notepadMenu.add(openImageDocumentItem);
                final JMenuItem view = new JMenuItem();
                view.setName("MenuToolsNotepadViewDocument");
                view.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VIEW DOCUMENT"));
                view.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e){
                            topui.getResourceView().viewDocument();
                    }
                });                
                notepadMenu.add(view);
                printItem = new JMenuItem();
                printItem.setName("MenuToolsNotepadPrint");
                ks = KeyPreferences.getKeyStroke("k56");
                if (ks != null)
                    printItem.setAccelerator(ks);
                printItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRINT"));
                printItem.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e){
                            // A resource in the current tab prints itself. With no resource tab,
                            // the main window prints its text component.
                            Resource resource = topui.getTabView().getCurrentResource();
                            if (resource != null)
                                resource.printResource();
                            else
                                topui.printTextComponent();
                    }
                });                
                notepadMenu.add(printItem);
                JMenuItem saveAsDoc = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE DOCUMENT AS..."));
                saveAsDoc.setName("MenuToolsNotepadSaveDocumentAs");
                saveAsDoc.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        ResourceView rview = topui.getResourceView();
                        rview.saveAsTextResource();
                   }
                });
                JMenuItem menuItemEncoding = new JMenuItem();
                menuItemEncoding.setName("MenuToolsNotepadCharacterEncoding");
                menuItemEncoding.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHARACTER ENCODING"));
                menuItemEncoding.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        EnChooser dlg = new EnChooser(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHARACTER ENCODING"), true);
                        Dimension dlgSize = dlg.getPreferredSize();
                        Dimension frmSize = topui.getSize();
                        Point loc = topui.getLocationOnScreen();
                        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                        dlg.setVisible(true);
                   }
                });
                notepadMenu.add(saveAsDoc);
                notepadMenu.addSeparator();
                notepadMenu.add(menuItemEncoding);
                JMenu menuPlaceable = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS"));
                menuPlaceable.setName("MenuToolsNonTransFrags");
                replaceCharsItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE CHARS AT SOURCE TRANSFER"));
                replaceCharsItem.setName("MenuToolsNonTransFragsReplaceCharsAtSrcTransfer");
                ks = KeyPreferences.getKeyStroke("k19");
                if (ks != null)
                    replaceCharsItem.setAccelerator(ks);
                replaceCharsItem.setSelected(AppPreferences.replaceAtTransfer);
                replaceCharsItem.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e){
                        JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                        AppPreferences.replaceAtTransfer = item.isSelected();
                    }
                });
                menuPlaceable.add(replaceCharsItem);
                menuPlaceable.addSeparator();
                transferPlaceablesItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LIST NON-TRANSLATABLE FRAGMENTS")); 
                transferPlaceablesItem.setName("MenuToolsNonTransFragsList");
                ks = KeyPreferences.getKeyStroke("k20");
                if (ks != null)
                    transferPlaceablesItem.setAccelerator(ks);                
                transferPlaceablesItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        // Places the popup a quarter of the way across the window and halfway
                        // down. For a 1000 x 800 window at (0,0): w = 500, x = 500 - 250 = 250, y
                        // = 400.
                        Dimension frmSize = topui.getSize();
                        Point loc = topui.getLocation();
                        int w = frmSize.width/2;
                        int x = w - w/2 + loc.x;
                        int y = frmSize.height/2 + loc.y;
                        topui.getTargetView().showPlaceablesPopUp(topui, x, y);
                   }
                });
                menuPlaceable.add(transferPlaceablesItem);
                addPlaceableItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD SELECTION TO NON-TRANSLATABLE FRAGMENTS"));
                addPlaceableItem.setName("MenuToolsNonTransFragsAddSelection");
                ks = KeyPreferences.getKeyStroke("k21");
                if (ks != null)
                    addPlaceableItem.setAccelerator(ks);   
                addPlaceableItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        topui.getWorkflowView().addToPlaceables();
                   }
                });
                menuPlaceable.add(addPlaceableItem);
                menuPlaceable.addSeparator();
    
                JCheckBoxMenuItem showHiddenPlaceablesItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW HIDDEN NON-TRANSLATABLE FRAGMENTS"));
                showHiddenPlaceablesItem.setSelected(AppPreferences.showHiddenPlaceables);
                showHiddenPlaceablesItem.addItemListener(
                   new ItemListener() {
                      public void itemStateChanged(ItemEvent e) {
                        int i = e.getStateChange();
                        if (i == ItemEvent.SELECTED)
                            AppPreferences.showHiddenPlaceables = true;
                        else
                            AppPreferences.showHiddenPlaceables = false;
                        // After the flag changes, the project's checks run again from the current
                        // unit so the display follows the new setting. With no current unit (index
                        // below 0), the start is left as it was and only checkNextTU runs.
                        Project project = topui.getProjectView().getProject();
                        if (project != null){
                            XLIFF xliff = project.getXLIFF();
                            if (xliff != null){
                                int current = xliff.getView().getCurrentTUIndex();
                                if (current >= 0)
                                    xliff.getWorkflow().setCheckStart(current);
                                xliff.getWorkflow().checkNextTU();
                            }
                        }
                      }
                   });
                menuPlaceable.add(showHiddenPlaceablesItem);
                JCheckBoxMenuItem matchHiddenPlaceablesItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MATCH HIDDEN NON-TRANSLATABLE FRAGMENTS"));
                matchHiddenPlaceablesItem.setSelected(AppPreferences.matchHiddenPlaceables);
                matchHiddenPlaceablesItem.addItemListener(
                  new ItemListener() {
                      public void itemStateChanged(ItemEvent e) {
                        int i = e.getStateChange();
                        if (i == ItemEvent.SELECTED)
                            AppPreferences.matchHiddenPlaceables = true;
                        else
                            AppPreferences.matchHiddenPlaceables = false;
                      }
                   });
                menuPlaceable.add(matchHiddenPlaceablesItem);
                JMenuItem editPlaceablesItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT NON-TRANSLATABLE FRAGMENTS"));
                editPlaceablesItem.setName("MenuToolsNonTransFragsEdit");
                editPlaceablesItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        topui.getResourceView().editPlaceables();
                   }
                });
                menuPlaceable.addSeparator();
                menuPlaceable.add(editPlaceablesItem);
                JMenuItem reloadPlaceablesItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RELOAD NON-TRANSLATABLE FRAGMENTS"));
                reloadPlaceablesItem.setName("MenuToolsNonTransFragsReload");
                reloadPlaceablesItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        Placeables.loadPlaceables();
                   }
                });
                menuPlaceable.add(reloadPlaceablesItem);
                rmenu.add(menuPlaceable);
                JMenu menuTextShortCuts = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TEXT SHORTCUTS"));
                menuTextShortCuts.setName("MenuToolsTextShorcuts");
                textShortcutsItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD SELECTION TO TEXT SHORTCUTS")); 
                textShortcutsItem.setName("MenuToolsTextShorcutsAddSelection");
                ks = KeyPreferences.getKeyStroke("k36");
                if (ks != null)
                    textShortcutsItem.setAccelerator(ks);                  
                textShortcutsItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                       // Without a selection the item lists the shortcuts. With one, the selection
                       // is added and the caret moves to its end, which also clears the selection.
                       JTextPane pane = topui.getTargetPane();
                       String word = pane.getSelectedText();
                       if (word == null){
                           TextShortcuts ts = getTextShortcuts();
                           ts.showShortcuts();
                       }else{
                           TextShortcuts ts = getTextShortcuts();
                           ts.addShortcut(word);
                           pane.setCaretPosition(pane.getSelectionEnd());
                       }
                   }
                });
                JMenuItem listTextShortcutsItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LIST TEXT SHORTCUTS")); 
                listTextShortcutsItem.setName("MenuToolsTextShorcutsList");
                listTextShortcutsItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                       TextShortcuts ts = getTextShortcuts();
                       ts.showShortcuts();
                   }
                });
                JCheckBoxMenuItem changeStraightQuotesToGuillemetsFrench = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHANGE DOUBLE STRAIGHT QUOTES TO GUILLEMETS IN FRENCH"));
                changeStraightQuotesToGuillemetsFrench.setSelected(AppPreferences.changeQuotesToGuillemetsFrench);
                changeStraightQuotesToGuillemetsFrench.addItemListener(
                  new ItemListener() {
                      public void itemStateChanged(ItemEvent e) {
                        int i = e.getStateChange();
                        if (i == ItemEvent.SELECTED)
                            AppPreferences.changeQuotesToGuillemetsFrench = true;
                        else
                            AppPreferences.changeQuotesToGuillemetsFrench = false;
                      }
                   });
                JCheckBoxMenuItem addNonBreakingSpaceFrench = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD NON-BREAKING SPACE BEFORE FRENCH PUNCTUATION CHARACTERS"));
                addNonBreakingSpaceFrench.setSelected(AppPreferences.addNonBreakingSpaceFrench);
                addNonBreakingSpaceFrench.addItemListener(
                  new ItemListener() {
                      public void itemStateChanged(ItemEvent e) {
                        int i = e.getStateChange();
                        if (i == ItemEvent.SELECTED)
                            AppPreferences.addNonBreakingSpaceFrench = true;
                        else
                            AppPreferences.addNonBreakingSpaceFrench = false;
                      }
                   });
                menuTextShortCuts.add(textShortcutsItem);
                menuTextShortCuts.add(listTextShortcutsItem);
                menuTextShortCuts.addSeparator();
                menuTextShortCuts.add(changeStraightQuotesToGuillemetsFrench);
                menuTextShortCuts.add(addNonBreakingSpaceFrench);
                rmenu.add(menuTextShortCuts);
                JMenu menuAbbreviations = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ABBREVIATIONS"));
                menuAbbreviations.setName("MenuToolsAbbrevs");
                addAbbreviationItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD SELECTION TO ABBREVIATIONS"));
                addAbbreviationItem.setName("MenuToolsAbbrevsAddSelection");
                ks = KeyPreferences.getKeyStroke("k91");
                if (ks != null)
                    addAbbreviationItem.setAccelerator(ks); 
                addAbbreviationItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        topui.getWorkflowView().addAbbreviation();
                   }
                });
                JMenuItem editAbbreviationsItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT ABBREVIATIONS"));
                editAbbreviationsItem.setName("MenuToolsAbbrevsEdit");
                editAbbreviationsItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        topui.getResourceView().editAbbrevaitions();
                   }
                });
                JMenuItem scanAbbreviationsItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SCAN PROJECT FOR ABBREVIATIONS"));
                scanAbbreviationsItem.setName("MenuToolsAbbrevsScanProject");
                scanAbbreviationsItem.addActionListener(new ActionListener(){
                   @Override
                   public void actionPerformed(ActionEvent e){
                        // A new Abbreviations object is made for each scan and works through the
                        // main window.
                        Abbreviations abb = new Abbreviations(topui);
                        abb.findProjectAbbreviations();
                   }
                });
                menuAbbreviations.add(addAbbreviationItem);
                menuAbbreviations.add(editAbbreviationsItem);
                menuAbbreviations.add(scanAbbreviationsItem);
                rmenu.add(menuAbbreviations);
                rmenu.addSeparator();
                // The tool items come last: add image, add web resource, import and edit info,
                // then save after a separator.
                rmenu.add(jmi2);
                rmenu.add(jmi);
                rmenu.add(jmwebimport);
                rmenu.add(jminfo);
                rmenu.addSeparator();
                rmenu.add(jmsave);
            }            
    }

	/**
	 * Browses and adds all glossaries to menu.
	 *
	 * @param file glossary folder
	 * @param jMenu menu to fill
	 * @param startLevel start level
	 */
	private void setGlossaries(File file, JMenu jMenu, int startLevel) {
		// Fills the glossary menu from the folder tree, recursing into folders. At level 0 only
		// the folder named Glossaries becomes a submenu, while deeper folders are all listed.
		// Files ending in .res become pencil-icon items at every level, the root included.
		File[] files = file.listFiles();
		Arrays.sort(files); //sort file lists
		int level = startLevel;
		for(int i = 0; i < files.length; i++) {
			file = files[i];
			String fileName = file.getName();
			if(file.isDirectory()) {
				String name;
				String menuName = "";
				if(level == 0) {
					if(!fileName.equals("Glossaries")) {
						continue;
					}
					else {
						name = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES");
						menuName = "MenuGlossaryGlossaries";
					}
				}
				else if(fileName.equals("Examples")) {
					name = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXAMPLES");
				}
				else {
					name = fileName;
				}
				JMenu jm = new JMenu(name);
				if(!menuName.isEmpty()) {
					jm.setName(menuName);
				}
				if(level > 0) {
					FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FOLDER, jm.getFont().getSize(), jm.getForeground());
					jm.setIcon(ficon);
				}
				// Submenus go to index 0, so they sit above the items appended after them.
				jMenu.insert(jm, 0);
				// i+1 is at least 1, so the glossary action block runs only for the root call.
				setGlossaries(file, jm, i+1);
			}
			else {
				if(fileName.endsWith(".res")) {
					final String fname = fileName.substring(0, fileName.lastIndexOf("."));
					final String dictionaryPath = file.getPath();
					JMenuItem jch = new JMenuItem(new AbstractAction(fname) {
						String name = fname;
						String path = dictionaryPath;
						@Override
						public void actionPerformed(ActionEvent event) {
							topui.getResourceLoader().prepareResources(path);
						}
					});	
					FontIcon ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, jch.getFont().getSize(), jch.getForeground());
					jch.setIcon(ficon);

					// Same rule as in setResources: a separator precedes any .res item whose index
					// in the listing is a non-zero multiple of 6.
					if(i > 0 && i % 6 == 0) jMenu.addSeparator();
					jMenu.add(jch);
				}
			}
		}
		//Glossary actions
		if (level == 0) {
			//Glossary info
			JMenuItem jminfo = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("EDIT GLOSSARY INFO")) {
				@Override
				public void actionPerformed(ActionEvent event) {
					String ipath = null;
					Resource r = topui.getTabView().getCurrentResource();
					// Prefers the glossary in the current tab; otherwise the modal chooser fills
					// the glossary field, and a cancelled chooser leaves it unchanged. The field
					// is reset to null after use so the next action starts clean.
					if(r != null && (r instanceof GlossaryResource)) {
						glossary = (GlossaryResource)r;
					}
					else {
						chooseGlossary();
					}
					if(glossary != null) {
						ipath = glossary.getInfoPath();
						if(ipath != null) {
							editGlossaryInfo(ipath);
						}
						glossary = null;
					}
				}
			});
			jminfo.setName("MenuGlossaryEditGlossaryInfo");
			//Save glossary
			JMenuItem jmsave = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("SAVE GLOSSARY")) {
				@Override
				public void actionPerformed(ActionEvent event) {
					saveGlossaries();
				}
			});
			jmsave.setName("MenuGlossarySaveGlossary");

			//Save Glossary As
			JMenuItem jmsaveas = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("SAVE GLOSSARY AS")+"...") {
				@Override
				public void actionPerformed(ActionEvent event) {
					TabView tv = topui.getTabView();
					Resource r = tv.getCurrentResource();
					// Save As tests the current tab for DictionaryResource rather than
					// GlossaryResource. Any other tab falls back to the chooser.
					if(r != null && (r instanceof DictionaryResource)) {
						DictionaryResource d  = (DictionaryResource)r;
						//save as
						d.saveAsResource();
					}
					else {
						chooseGlossary();
						if(glossary != null)
							glossary.saveAsResource(); //saves DicitionaryResource
						glossary = null;
					}
				}
			});
			jmsaveas.setName("MenuGlossarySaveGlossaryAs");

			JMenuItem newGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("NEW GLOSSARY")+"...");
			newGloss.setName("MenuGlossaryNewGlossary");
			newGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// newGlossary(true) asks for a new file name. false opens an existing file, or
					// a folder when the merge check box is on.
					newGlossary(true); //new Glossary
				}
			});	
			JMenuItem addGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("ADD GLOSSARY")+"...");
			addGloss.setName("MenuGlossaryAddGlossary");
			addGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					newGlossary(false); //import glossary
				}
			});	
			JCheckBoxMenuItem mergeGlossariesCheckBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("GLOSSARIES FOLDER"));
			mergeGlossariesCheckBox.setName("MenuGlossaryMergeGlossaries");
			mergeGlossariesCheckBox.setSelected(mergeGlossaries);
			//Merges glossaries from Glossaries Folder
			mergeGlossariesCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Only newGlossary reads this flag, when Add Glossary runs.
					int i = e.getStateChange();
					// Any change other than a selection clears the flag.
					if(i == ItemEvent.SELECTED) {
						mergeGlossaries = true;
					}
					else {
						mergeGlossaries = false;
					}
				}
			});	
			JMenuItem joinGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("JOIN GLOSSARY")+"...");
			joinGloss.setName("MenuGlossaryJoinGlossary");
			joinGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The work is queued with invokeLater, so it runs on the Swing thread after
					// the current menu event has finished. The other glossary items below do the
					// same.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							joinGlossary();
						}
					});
				}
			});	
			JMenuItem importExcelGlossary = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("IMPORT MS EXCEL GLOSSARY..."));
			importExcelGlossary.setName("MenuGlossaryImportMSExcelGlossary");
			importExcelGlossary.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							importExcelGlossary();
						}
					});
				}
			});	

			JMenuItem mergeGlossTargets = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("MERGE GLOSSARY TARGETS"));
			mergeGlossTargets.setName("MenuGlossaryMergeAlternativeTranslations");
			mergeGlossTargets.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							mergeGlossaryTargets();
						}
					});
				}
			});	
			JMenuItem sortGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("SORT GLOSSARY"));
			sortGloss.setName("MenuGlossarySortGlossEntriesAlphabetically");
			sortGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
    						sortGlossary(0);
						}
					});
				}
			});	
			JMenuItem sortGlossLength = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("SORT GLOSSARY BY LENGTH"));
			sortGlossLength.setName("MenuGlossarySortGlossEntriesByLengthAlphabetically");
			sortGlossLength.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
    						sortGlossary(1);
						}
					});
				}
			});	
			JMenuItem removeDuplicateEntries = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("REMOVE DUPLICATE ENTRIES"));
			removeDuplicateEntries.setName("MenuGlossaryRemoveDuplicateEntries");
			removeDuplicateEntries.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							removeDuplicateEntries();
						}
					});
				}
			});	
			JMenuItem removeSourceEqualsTargetEntries = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("REMOVE SOURCE=TARGET"));
			removeSourceEqualsTargetEntries.setName("MenuGlossaryRemoveSrcEqualsTrg");
			removeSourceEqualsTargetEntries.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							removeSourceEqualsTargetEntries();
						}
					});
				}
			});	
			reloadGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("RELOAD GLOSSARY"));
			reloadGloss.setName("MenuGlossaryReloadGlossary");
			KeyStroke ks = KeyPreferences.getKeyStroke("k90");
			if(ks != null) reloadGloss.setAccelerator(ks);
			reloadGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							//reload glossaries
							reloadGlossary();
							//search current selected unit
							Project p = topui.getProjectView().getProject();
							if(p != null) {
								// After reloading, the current unit is opened again by number so
								// glossary matches use the reloaded data. Index 12 is sent as the
								// string #12, and -1 (no current unit) skips this step.
								int i = p.getCurrenTUIndex();
								if(i != -1) {
									p.edit("#"+Integer.toString(i));
								}
							}
						}
					});
				}
			});	
			JMenuItem editGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("EDIT GLOSSARY"));
			editGloss.setName("MenuGlossaryEditGlossary");
			editGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					viewGlossary();
				}
			});

			// Menu order after the folder entries is: create, add and import actions, then editing
			// actions, then reload, view and info, then save.
			jMenu.addSeparator();
			jMenu.add(newGloss);
			jMenu.addSeparator();
			jMenu.add(addGloss);
			jMenu.add(mergeGlossariesCheckBox);
			jMenu.add(joinGloss);
			jMenu.add(importExcelGlossary);
			jMenu.addSeparator();
			jMenu.add(mergeGlossTargets);
			jMenu.add(sortGloss);
			jMenu.add(sortGlossLength);
			jMenu.addSeparator();
			jMenu.add(removeDuplicateEntries);
			jMenu.add(removeSourceEqualsTargetEntries);
			jMenu.addSeparator();
			jMenu.add(reloadGloss);
			jMenu.add(editGloss);
			jMenu.add(jminfo);
			jMenu.addSeparator();
			jMenu.add(jmsave);
			jMenu.add(jmsaveas);
		}
	}
        
	/**
	 * Creates and prepares TMTown
	 *
	 * @param resource ID
	 */	
	public void setTMTownService(final String id) {
		// A non-empty id creates the service, attaches the main window, connects it and makes it
		// the default resource. A null or empty id only clears tmTown and leaves resource
		// unchanged.
		if(id != null && id.length() > 0) {
			TMTown t = new TMTown();
			t.setMainView(topui);
			t.connectToService();
			tmTown = t;
			resource = t;
		}
		else {
			tmTown = null;
		}
	}
	
	/**
	 * Gets TMTown
	 *
	 * @return TMTown
	 */	
	public TMTown getTMTownService() {
		return tmTown;
	}
	
	/**
	 * Creates and prepares Proz.com
	 *
	 * @param resource ID
	 */	
	public void setProzService(final String id) {
		// Same steps as setTMTownService for the proz slot: create, attach the main window,
		// connect, then become the default resource.
		if(id != null && id.length() > 0) {
			Proz p = new Proz();
			p.setMainView(topui);
			p.connectToService();
			proz = p;
			resource = p;
		}
		else {
			proz = null;
		}
	}
	
	/**
	 * Gets Proz.com
	 *
	 * @return Proz
	 */	
	public Proz getProzService() {
		return proz;
	}
	
	/**
	 * Creates and prepares CTLinguist
	 *
	 * @param resource ID number
	 */	
	public void setCTLinguist(final int cpt) {
		// cpt is compared only with -1; any other value creates the chat object, makes it the
		// default resource and adds a speak button to the source view. No connect call is made
		// here.
		if(cpt != -1) {
			CTLinguist chat = new CTLinguist();
			chat.setMainView(topui);
			linguist = chat;
			resource = chat;
			topui.getSourceView().addSpeakButton();
		}
		else {
			linguist = null;
		}
	}

	/**
	 * Gets CTLinguist if already available.
	 *
	 * @return CTLinguist
	 */	
	public CTLinguist getCTLinguist() {
		return linguist;
	}
	
	/**
	 * Creates and prepares Amazon TTS
	 *
	 * @param resource ID number
	 */	
	public void setAmazonTTSService(final int tts) {
		// Any value other than -1 creates and connects the speech service. speak and
		// speakSelectedText use it when chatGPTSpeak is 0.
		if(tts != -1) {
			AmazonTTS atts = new AmazonTTS();
			atts.setMainView(topui);
			atts.connectToService();
			amazonTTS = atts;
			resource = atts;
		}
		else {
			amazonTTS = null;
		}
	}

	/**
	 * Gets Amazon TTS Service if already available.
	 *
	 * @return AmazonTTS
	 */	
	public AmazonTTS getAmazonTTSService() {
		return amazonTTS;
	}
	
	
	/**
	 * Creates and prepares MT,<br>
	 * Google
	 */	
	public void setMT(final String mtr) {
		// A non-empty argument creates the engine for slot mt and makes it the default resource.
		// The API key is applied only when the stored key is non-empty. setMT2 to setMT8 follow
		// the same pattern for their slots; setMT3 and setMT4 take no key.
		if(mtr != null && mtr.length() > 0) {
			//initiate MT
			Google g = new Google();
			g.setMainView(topui);
			mt = g;
			resource = g;
			if(AppPreferences.googleAPIKey.length() > 0)
				mt.setAPIKey(AppPreferences.googleAPIKey);
		}
		else {
			mt = null;
		}
	}
	
	/**
	 * Creates and prepares MT2,<br>
	 * Bing
	 */	
	public void setMT2(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT2
			Bing g = new Bing();
			g.setMainView(topui);
			mt2 = g;
			resource = g;
			if(AppPreferences.bingAPIKey.length() > 0)
				mt2.setAPIKey(AppPreferences.bingAPIKey);
		}
		else {
			mt2 = null;
		}
	}

	/**
	 * Creates and prepares MT3,<br>
	 * MyMemory
	 */
	public void setMT3(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT3	
			MyMemory g = new MyMemory();
			g.setMainView(topui);
			mt3 = g;
			resource = g;
		}
		else {
			mt3 = null;
		}
	}
	
	/**
	 * Creates and prepares MT4.
	 */
	public void setMT4(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT4	
			SlateDesktop g = new SlateDesktop();
			g.setMainView(topui);
			mt4 = g;
			resource = g;
		}
		else {
			mt4 = null;
		}
	}
	
	/**
	 * Creates and prepares MT5.
	 */
	public void setMT5(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT5
			Yandex y = new Yandex();
			y.setMainView(topui);
			mt5 = y;
			resource = y;
			if(AppPreferences.yandexAPIKey.length() > 0)
				mt5.setAPIKey(AppPreferences.yandexAPIKey);
		}
		else {
			mt5 = null;
		}
	}
	
	/**
	 * Creates and prepares MT6,<br>
	 * DeepL Translator
	 */
	public void setMT6(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT6
			DeepL d = new DeepL();
			d.setMainView(topui);
			mt6 = d;
			resource = d;
			if(AppPreferences.deeplAPIKey.length() > 0)
				mt6.setAPIKey(AppPreferences.deeplAPIKey);
		}
		else {
			mt6 = null;
		}
	}
	
	/**
	 * Creates and prepares MT7,<br>
	 * IBM Watson Language Translator
	 */
	public void setMT7(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT7
			IBMWatson d = new IBMWatson();
			d.setMainView(topui);
			mt7 = d;
			resource = d;
			if(AppPreferences.watsonAPIKey.length() > 0)
				mt7.setAPIKey(AppPreferences.watsonAPIKey);
		}
		else {
			mt7 = null;
		}
	}
	
	/**
	 * Creates and prepares MT8,<br>
	 * Amazon Translate
	 */
	public void setMT8(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT8
			AmazonTranslate d = new AmazonTranslate();
			d.setMainView(topui);
			mt8 = d;
			resource = d;
			if(AppPreferences.amazonAPIAccessKey.length() > 0)
				mt8.setAPIKey(AppPreferences.amazonAPIAccessKey);
		}
		else {
			mt8 = null;
		}
	}
	
	/**
	 * Gets MT (Google).
	 *
	 * @return MT
	 */
	public MT getMT() {
		return mt;
	}
	
	/**
	 * Gets MT2 (Bing).
	 *
	 * @return MT
	 */
	public MT getMT2() {
		return mt2;
	}
	
	/**
	 * Gets MT3 (MyMemory).
	 *
	 * @return MT3
	 */
	public MT getMT3() {
		return mt3;
	}
	
	/**
	 * Gets MT4, Slate Desktop.
	 *
	 * @return MT4
	 */
	public MT getMT4() {
		return mt4;
	}
	
	/**
	 * Gets MT5, Yandex.
	 *
	 * @return MT5
	 */
	public MT getMT5() {
		return mt5;
	}
	
	/**
	 * Gets MT6, DeepL Translator.
	 *
	 * @return MT6
	 */
	public MT getMT6() {
		return mt6;
	}
	
	/**
	 * Gets MT7, IBM WatsonLanguage Translator.
	 *
	 * @return MT7
	 */
	public MT getMT7() {
		return mt7;
	}
	
	/**
	 * Gets MT8, Amazon Translate.
	 *
	 * @return MT8
	 */
	public MT getMT8() {
		return mt8;
	}

	/**
	 * Gets an MT web resource (WebResourceFX) whose address contains the given address.
	 *
	 * @param String address
	 * @return WebResourceFX or null
	 */
	public WebResourceFX getMTWebResource(String address) {
		if(webresources != null) {
			Iterator iterator = webresources.iterator();
			while(iterator.hasNext()) {
				Object next = iterator.next();
				if(next instanceof WebResourceFX) {
					WebResourceFX wr = (WebResourceFX)next;
					if(wr.isMTWebResurces()) {
						String addr = wr.getResourceAddress();
						if(addr != null && addr.indexOf(address) != -1) {
							return wr;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Opens a Terminal
	 */	
	public void openTerminal() {
		// Creates a new Terminal on each call and drops the reference to any earlier one.
		// searchDesktop opens one only while this field is null.
		terminal= new Terminal(topui);
	}
	
	/**
	 * Closes Terminal
	 */	
	public void closeTerminal() {
		terminal= null;
	}
	
	/**
	 * Prepares Database
	 *
	 * @param String database
	 */	
	public void setDatabase(String base) {
		// The info file is found by name: base Terms gives packagePath +
		// infos/databases/Terms.res.
		String ipath = AppPreferences.packagePath+"infos/databases/"+base+".res";
		ResourceInfo ri = new ResourceInfo(ipath);
		DatabaseView dview = topui.getDatabaseView();
		dview.prepareDatabase(ri);
	}
	
	
	
	/**
	 * Returns the open Translatable resources by location
	 *
	 * @return HashMap
	 */	
	public HashMap getTranslatables() {
		// May be null when no translatable has been registered yet.
		return translatables;
	}
	
	/**
	 * Adds a new Translatable resource
	 *
	 * @param Translatable
	 */	
	public void addTranslatable(Translatable t) {
		// A document without a location is not registered. A second document with the same
		// location replaces the first, because the map is keyed by location.
		if(translatables == null) {
			translatables = new HashMap();
		}
		String loc = t.getLocation();
		if(loc != null) {
			translatables.put(loc, t);
		}
	}
	
	/**
	 * Walks the keys and compares each with path, which gives the same result as a direct map
	 * lookup. path must not be null. Returns null when nothing matches or the map was never
	 * created.
	 */
	public Translatable getTranslatable(String path) {
		if(translatables != null) {
			Set set = translatables.keySet();
			Iterator it = set.iterator();
			while(it.hasNext()) {
				Object object = it.next();
				String loc = object.toString();
				if(path.equals(loc)) {
					Translatable tr = (Translatable)translatables.get(loc);
					if(tr != null) {
						return tr;
					}
				}
			}
		}
		return null;
	}

	
	/**
	 * Removes Translatable resource
	 *
	 * @param Translatable
	 */	
	public void removeTranslatable(Translatable t) {
		// Removal is by the document's current location, so a document whose location is null is
		// left in the map.
		if(translatables != null) {
			String loc = t.getLocation();
			if(loc != null) {
				translatables.remove(loc);
			}
		}
	}
	
	/**
	 * Prepares the OpenOffice editor resource if editor is 1,
	 * otherwise sets Translatable to null.
	 *
	 * @param int editor
	 */	
	public void setTranslatable(int editor) {
		// Editor 1 loads the office editor resource from its info file. Any other value resets
		// AppPreferences.editorAPI to 0 and drops the fallback translatable.
		if(editor == 1) {
			String ipath = AppPreferences.packagePath+"infos/editors/OpenOffice.res";
			topui.getResourceLoader().prepareResources(ipath);
		}
		else {
			AppPreferences.editorAPI = 0;
			translatable = null;
		}
	}
	
	/**
	 * Gets a Translatable resource (Text Editor) if already initialized.
	 *
	 * @return Translatable
	 */	
	public Translatable[] getTranslatable() {
		// Returns a two-slot array. The current tab comes first: a Translatable fills slot 0, and
		// a SynchronizedResource puts its left side in slot 0 and its right side in slot 1, or in
		// slot 0 when the left is not editable. If that yields nothing, the active resource is
		// tried the same way, and the translatable field is the last fallback. A joined tab with
		// only its right side editable gives [right, null].
		Translatable[] tr = new Translatable[2];
		//get left and right resources if they are editable
		//get current resource first
		Resource resource = topui.getTabView().getCurrentResource();
		if(resource != null) {
			if(resource instanceof Translatable) { //current tabbed resource
				tr[0] = (Translatable)resource;
				return tr;
			}
			else if(resource instanceof SynchronizedResource) { //tabbed resources
				SynchronizedResource jr = (SynchronizedResource)resource;
				Object o1 = jr.getLeftResource();
				Object o2 = jr.getRightResource();
				if(o1 instanceof Translatable) {
					tr[0] = (Translatable)o1;
				}
				if(o2 instanceof Translatable) {
					if(tr[0] == null) {
						tr[0] = (Translatable)o2;
					}
					else {
						tr[1] = (Translatable)o2;
					}
				}
			}
		}
		if(tr[0] == null && tr[1] == null) { //no tabbed resources
			//get left and right resources of the active resource if they are editable
			resource = topui.getActiveResource();
			if(resource != null) {
				if(resource instanceof Translatable) {
					tr[0] = (Translatable)resource;
					return tr;
				}
				else if(resource instanceof SynchronizedResource) {
					SynchronizedResource jr = (SynchronizedResource)resource;
					Object o1 = jr.getLeftResource();
					Object o2 = jr.getRightResource();
					if(o1 instanceof Translatable) {
						tr[0] = (Translatable)o1;
					}
					if(o2 instanceof Translatable) {
						if(tr[0] == null) {
							tr[0] = (Translatable)o2;
						}
						else {
							tr[1] = (Translatable)o2;
						}
					}
				}
			}
		}
		if(tr[0] == null && tr[1] == null) {
			tr[0] = translatable;
		}
		return tr;
	}

    /**
     * Returns the current Spellcheckable object.
     * @return the current Spellcheckable object
     */
    public Spellcheckable getSpellcheckable() {
        return spellcheckable;
    }

    /**
     * Sets the current Spellcheckable object.
     * @param sp an object implementing the Spellcheckable interface
     */
    public void setSpellcheckable(Spellcheckable sp) {
        this.spellcheckable = sp;
    }


    /**
     * Loads an MT engine class at run time. The URL list holds every file of the class path
     * folder, or each entry of a path.separator list, plus a last slot for the resource path. That
     * path is used as a local file when it exists and parsed as a URL otherwise. Class path
     * a.jar:b.jar on a system using colons gives a.jar, b.jar, resource. On any exception the
     * error is printed and shown, and null is returned.
     */
    private MT prepareMTResource(ResourceInfo ri) {
        MT mt = null;
        Object object = null;
        try {
            String jclassPath = ri.getClassPath();
            URL[] urls = null;
            if (jclassPath != null) {
                File dir = new File(jclassPath);
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    //the last slot is kept for the resource path
                    urls = new URL[files.length + 1];
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        urls[i] = file.toURI().toURL();
                    } //for
                } else { //assume multiple jar files separated by path.separator
                    String[] cp = jclassPath.split(System.getProperty("path.separator"));
                    if (cp != null) {
                        urls = new URL[cp.length + 1];
                        for (int i = 0; i < cp.length; i++) {
                            File file = new File(cp[i]);
                            urls[i] = file.toURI().toURL();
                        } //for
                    }
                } //else
            }
            String classPath = ri.getResourcePath();
            // With no class path, the array has only the single slot for the resource path.
            if (urls == null) {
                urls = new URL[1];
            }
            File file = new File(classPath);
            if (file.exists()) {
                urls[urls.length - 1] = file.toURI().toURL();  //classPath is a local file
            } else {
                urls[urls.length - 1] = new URL(classPath);  //classPath is a URL
            } //else

            URLClassLoader loader = new URLClassLoader(urls);
            String className = ri.getName();
            // The class is named by the info's name field and created through its no-argument
            // constructor.
            Class loadedClass = loader.loadClass(className);
            object = loadedClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, e.toString());
        }
        if (object != null) {
            // Only an MT instance is accepted. It must also be a Resource, because it is cast to
            // one and becomes the default resource.
            if (object instanceof MT) {
                mt = (MT) object;
                Resource res = (Resource) object;
                this.resource = res;
                ((Resource) object).setMainView(topui);
            }
        }
        return mt;
    }

    /**
     *
     * @param query the search text
     * @param replace the replacement text, or null for a plain search
     */
    public void searchManualGlossaries(String query, String replace) {
        // Searches each open glossary. When a replacement is given, read-only glossaries are
        // skipped so only writable ones change. Every element must be a GlossaryResource.
        Iterator it = glossaries.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            GlossaryResource gr = (GlossaryResource) o;
            boolean ro = gr.isReadOnly();
            if (ro == true && replace != null) {
                continue;
            } //read-only glossaries are skipped when replacing
            gr.search(query, replace);
        } // loop
    }


    /**
     * Frames the segment in every listed WebResourceFX whose real-time preview value is 0. back is
     * passed through to findAndFrame unchanged.
     */
    public void realTimeHTMLSourcePreview(String segment,boolean back){
        if (webresources != null) {
            Iterator it = webresources.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                if (object instanceof WebResourceFX) {
                    WebResourceFX wr = (WebResourceFX) object;
                    if (wr.getRealTimePreview() == 0) {
                        wr.findAndFrame(segment, back);
                    } //preview not created
                } //instanceof
            } //loop
        } //wr not null
    }

    public void speakToAI() {
        CTLinguist ai = getCTLinguist();
        if (ai != null) {
            ai.voicePrompt();
        } //ai
    }

    /**
     * Sends the text only when the tmTown service exists and auto-search is on in the preferences.
     */
    public void translateWebService(String content) {
        TMTown tmTown = getTMTownService();
        if (tmTown != null) {
            if (AppPreferences.tmTownAutoSearch) {
                tmTown.translate(content);
            } //auto search is on
        } //tmTown
    }

    /**
     * Hands the text to the chat object when one is set, and does nothing otherwise.
     */
    public void translateAIService(String content) {
        CTLinguist ai = getCTLinguist();
        if (ai != null) {
            ai.message(content,false);
        } //ai
    }

    public void clearAISelection() {
        CTLinguist ai = getCTLinguist();
        if (ai != null) {
            ai.clearSelection();
        } //ai
    }    

    /**
     * Sends one segment to every automatic MT engine. When the trial flag is set and mtcount has
     * reached MTLimit, the first refused call shows the limit message and later calls return
     * silently. The check runs once per call, so a call with several engines can pass the limit:
     * with a limit of 25 and three engines the count goes 3, 6, up to 24, then 27, and the tenth
     * segment is the first refused.
     */
    public void translateMT(String content) {
        if (AppPreferences.isTrialVersion) {
            if (mtcount >= MTLimit) {
                if (mtTrialMessageShown == true) {
                    return;
                } else {
                    String message = "The free version of CafeTran Espresso lets you connect to the supported Machine Translation services\n" +
                            "a limited number of times in one session. You have reached this limit.\n" +
                            "To unlock the program for use without the limit, it is necessary to purchase a license file from the CafeTran.com website.";
                    showTrialVersionLimitMessage(message);
                    mtTrialMessageShown = true;
                    return;
                }
            }
        }
        
        // The text is masked by MTRefinement first and then by Placeables, before any engine sees
        // it.
        content = MTRefinement.maskSource(content);
        content = Placeables.maskSource(content);
        
        // Engines run in the order mt6, mt, mt2, mt3, mt5, mt7, mt8, each only when its auto
        // preference is on.
        MT mt6 = getMT6();
        if (mt6 != null) {
            if (AppPreferences.autoMT6) {
                mt6.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt6
        MT mt = getMT();
        if (mt != null) {
            if (AppPreferences.autoMT) {
                mt.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt
        MT mt2 = getMT2();
        if (mt2 != null) {
            if (AppPreferences.autoMT2) {
                mt2.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt2
        MT mt3 = getMT3();
        if (mt3 != null) {
            if (AppPreferences.autoMT3) {
                mt3.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt3

        MT mt5 = getMT5();
        if (mt5 != null) {
            if (AppPreferences.autoMT5) {
                mt5.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt5
        MT mt7 = getMT7();
        if (mt7 != null) {
            if (AppPreferences.autoMT7) {
                mt7.translate(content);
                mtcount ++;
            } //auto search is on
        } //mt7
        
        MT mt8 = getMT8();
        if (mt8 != null) {
            if (AppPreferences.autoMT8) {
                mt8.translate(content);
                mtcount ++;
            } //auto search is on
        } // mt8        
        
        // mt4 is called whenever it is set, with no auto preference check, and it counts like the
        // others.
        MT mt4 = getMT4();
        if (mt4 != null) {
            mt4.translate(content);
            mtcount ++;
        } // mt4
    }
    
    /**
     * Manual lookup of a selection. Every set engine except mt4 receives the text through
     * Resource.search, whatever its auto preference, and the text is not masked. The limit check
     * is the same as in translateMT.
     */
    public void translateMTSelection(String content){
        if (AppPreferences.isTrialVersion) {
            if (mtcount >= MTLimit) {
                if (mtTrialMessageShown == true) {
                    return;
                } else {
                    String message = "The free version of CafeTran Espresso lets you connect to the supported Machine Translation services\n" +
                            "a limited number of times in one session.You have reached this limit.\n" +
                            "To unlock the program for use without the limit, it is necessary to purchase a license file from the CafeTran.com website.";
                    showTrialVersionLimitMessage(message);
                    mtTrialMessageShown = true;
                    return;
                }
            }
        }        
        MT mt6 = getMT6();
        if (mt6 != null) {
            Resource r = (Resource)mt6;
            r.search(content,null);
            mtcount ++;
        }
        MT mt = getMT();
        if (mt != null) {
            Resource r = (Resource)mt;
            r.search(content,null);
            mtcount ++;
        }
        MT mt2 = getMT2();
        if (mt2 != null) {
            Resource r = (Resource)mt2;
            r.search(content,null);
            mtcount ++;
        } //mt2
        MT mt3 = getMT3();
        if (mt3 != null) {
            Resource r = (Resource)mt3;
            r.search(content,null);
            mtcount ++;
        } //mt3

        MT mt5 = getMT5();
        if (mt5 != null) {
            Resource r = (Resource)mt5;
            r.search(content,null);
            mtcount ++;
        } //mt5
        MT mt7 = getMT7();
        if (mt7 != null){
            Resource r = (Resource)mt7;
            r.search(content,null);
            mtcount ++;
        }
        MT mt8 = getMT8();
        if (mt8 != null){
            Resource r = (Resource)mt8;
            r.search(content,null);
            mtcount ++;
        }
    }

    /**
     * Copies a machine translation into the target segment. transferMTCount grows before the
     * check, so with a limit of 15 the fifteenth call is the first refused. The current tab wins
     * when it is an MT or QA web page, an MT engine or the chat object; otherwise the first MT or
     * QA web resource in list order transfers its result.
     */
    public void transferMTFormWebPage() {
        transferMTCount ++;
        if (AppPreferences.isTrialVersion) {
            if (transferMTCount >= AutoClipboardLimit) {
                if (transferMTTrialMessageShown == true) {
                    return;
                } else {
                    String message = "The free version of CafeTran Espresso enables the transfer of translation to the segment editor\n" +
                            "a limited number of times in one session. You have reached this limit.\n" +
                            "To unlock the program for use without the limit, it is necessary to purchase a license file from the CafeTran.com website.";
                    showTrialVersionLimitMessage(message);
                    transferMTTrialMessageShown = true;
                    return;
                }
            }
        }
        boolean transferred = false;
        Resource r = topui.getTabView().getCurrentResource();
        // A web tab that is neither MT nor QA leaves transferred false and goes to the list search
        // below, because the else branches are not tried for it.
        if (r != null && r instanceof WebResourceFX) {
            WebResourceFX wr = (WebResourceFX) r;
            if (wr.isMTWebResurces() || wr.isQAWebResurces()) {
                wr.transferToTargetSegment();
                transferred = true;
            } //mt resource
        } else if (r != null && r instanceof MT) {
            MT mt = (MT)r;
            mt.apply(false);
            transferred = true;        
        } else if (r instanceof CTLinguist) {
            CTLinguist gpt = (CTLinguist) r;
            gpt.apply(false);
            transferred = true;
        }
        if (transferred == false) { //not transferred
            List webresources = getWebResources();
            if (webresources != null) {
                Iterator iterator = webresources.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (next instanceof WebResourceFX) {
                        WebResourceFX fx = (WebResourceFX) next;
                        if (fx.isMTWebResurces() || fx.isQAWebResurces()) {
                            fx.transferToTargetSegment();
                            break;
                        } //mt wr
                    } //webresource
                } //loop
            } //wr List
        } //tranferred not done
    }

    /**
     * Clears the cache of every set engine, mt4 included, and closes the chat object.
     */
    public void clearMTCache() {
        MT mt6 = getMT6();
        if (mt6 != null) {
            mt6.clearCache();
        } //mt6
        MT mt = getMT();
        if (mt != null) {
            mt.clearCache();
        } //mt
        MT mt2 = getMT2();
        if (mt2 != null) {
            mt2.clearCache();
        } //mt2
        MT mt3 = getMT3();
        if (mt3 != null) {
            mt3.clearCache();
        } //mt3
        MT mt4 = getMT4();
        if (mt4 != null) {
            mt4.clearCache();
        } //mt4
        MT mt5 = getMT5();
        if (mt5 != null) {
            mt5.clearCache();
        } //mt5 
        MT mt7 = getMT7();
        if (mt7 != null) {
            mt7.clearCache();
        } //mt7
        
        MT mt8 = getMT8();
        if (mt8 != null) {
            mt8.clearCache();
        } //mt8        
        
        CTLinguist gpt = getCTLinguist();
        if (gpt != null) {
            gpt.close();
        }

    }

    /**
     * Saves every writable glossary and leaves read-only ones alone. save() also calls this for
     * the whole workspace.
     */
    public void saveGlossaries() {
        List list = getGlossaries();
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                GlossaryResource g = (GlossaryResource) it.next();
                if (!g.isReadOnly()) {
                    g.saveResource();
                }
            }
        }
    }

    /**
     * Returns the first glossary whose name equals name, or null if there is none. name must not
     * be null.
     */
    public GlossaryResource getGlossary(String name) {
        GlossaryResource gloss = null;
        for (int i = 0; i < glossaries.size(); i++) {
            Object object = glossaries.get(i);
            if (object instanceof GlossaryResource) {
                GlossaryResource g = (GlossaryResource) object;
                if (name.equals(g.getName())) {
                    gloss = g;
                    break;
                }
            }
        }
        return gloss;
    }

    public List getGlossaries() {
        return glossaries;
    }

    /**
     * Besides storing the glossary, shows the glossary search button the first time.
     */
    public void addGlossary(GlossaryResource g) {
        this.glossaries.add(g);
        topui.getResourceView().showGlossarySearchButton();
    }

    public void removeGlossary(GlossaryResource g) {
        glossaries.remove(g);
    }

    /**
     * True as soon as one glossary is writable and has a non-null name. Both addTermToGlossaries
     * variants with a dialog use this to refuse with a message when there is nowhere to write.
     * Null elements are skipped.
     */
    public boolean hasGlossaries4Terms() {
        List glist = getGlossaries();
        Iterator it = glist.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            GlossaryResource g = (GlossaryResource) object;
            if (g != null) {
                boolean ro = g.isReadOnly();
                if (ro == false) {
                    String name = g.getName();
                    if (name != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens or updates the new-entry dialog. A visible dialog only has its key and entry replaced,
     * and only for non-null arguments. A new dialog takes the saved size when both saved values
     * exceed 50, and the saved position when both coordinates are above -1. Otherwise it is
     * centered on the main window using the saved or preferred size.
     */
    public void addTermToGlossaries(String key, String entry) {
        boolean found = hasGlossaries4Terms();
        if (found == false) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("GLOSSARY IS NOT OPEN."));
            return;
        }

        if (glossaryNewEntryEditor != null && glossaryNewEntryEditor.isVisible()) {
            if (key != null) {
                glossaryNewEntryEditor.setKey(key);
            }
            if (entry != null) {
                glossaryNewEntryEditor.setEntry(entry);
            }
            return;
        }

        glossaryNewEntryEditor = new GlossaryNewEntryEditor(topui);
        if (key != null) {
            glossaryNewEntryEditor.setKey(key);
        }
        if (entry != null) {
            glossaryNewEntryEditor.setEntry(entry);
        }

        Dimension dlgSize;
        if (AppPreferences.newEntryDialogWidth > 50 && AppPreferences.newEntryDialogHeight > 50) {
            dlgSize = new Dimension(AppPreferences.newEntryDialogWidth, AppPreferences.newEntryDialogHeight);
            glossaryNewEntryEditor.setSize(dlgSize);
        } else {
            dlgSize = glossaryNewEntryEditor.getPreferredSize();
        }
        if (AppPreferences.newEntryDialogPosX > -1 && AppPreferences.newEntryDialogPosY > -1) {
            glossaryNewEntryEditor.setLocation(AppPreferences.newEntryDialogPosX, AppPreferences.newEntryDialogPosY);
        } else {
            Dimension frmSize = topui.getSize();
            Point loc = topui.getLocationOnScreen();
            glossaryNewEntryEditor.setLocation(
                    (frmSize.width - dlgSize.width) / 2 + loc.x,
                    (frmSize.height - dlgSize.height) / 2 + loc.y);
        }
        glossaryNewEntryEditor.setVisible(true);
    }

    /**
     * Takes the key from the source pane selection and the entry from the target pane selection. A
     * missing selection becomes an empty string, and an existing one is collapsed to its end. A
     * visible dialog has both fields overwritten, even with empty strings; otherwise a new dialog
     * is sized and placed as in the two-argument version.
     */
    public void addTermToGlossaries() {
        boolean found = hasGlossaries4Terms();
        if (found == false) { //no glossaries
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("GLOSSARY IS NOT OPEN."));
            return;
        }

        TargetView pview = topui.getTargetView();
        JTextPane jps = topui.getSourcePane();
        String key = jps.getSelectedText();
        if (key != null) {
            jps.setCaretPosition(jps.getSelectionEnd());
        } else {
            key = "";
        } //key selection scrolling
        JTextPane jpt = pview.getTargetPane();
        String entry = jpt.getSelectedText();
        if (entry != null) {
            jpt.setCaretPosition(jpt.getSelectionEnd());
        } else {
            entry = "";
        } //entry selection srolling


        if (glossaryNewEntryEditor != null && glossaryNewEntryEditor.isVisible()) {
            glossaryNewEntryEditor.setKey(key);
            glossaryNewEntryEditor.setEntry(entry);
            return;
        }

        glossaryNewEntryEditor = new GlossaryNewEntryEditor(topui);
        glossaryNewEntryEditor.setKey(key);
        glossaryNewEntryEditor.setEntry(entry);

        Dimension dlgSize;
        if (AppPreferences.newEntryDialogWidth > 50 && AppPreferences.newEntryDialogHeight > 50) {
            dlgSize = new Dimension(AppPreferences.newEntryDialogWidth, AppPreferences.newEntryDialogHeight);
            glossaryNewEntryEditor.setSize(dlgSize);
        } else {
            dlgSize = glossaryNewEntryEditor.getPreferredSize();
        }
        if (AppPreferences.newEntryDialogPosX > -1 && AppPreferences.newEntryDialogPosY > -1) {
            glossaryNewEntryEditor.setLocation(AppPreferences.newEntryDialogPosX, AppPreferences.newEntryDialogPosY);
        } else {
            Dimension frmSize = topui.getSize();
            Point loc = topui.getLocationOnScreen();
            glossaryNewEntryEditor.setLocation(
                    (frmSize.width - dlgSize.width) / 2 + loc.x,
                    (frmSize.height - dlgSize.height) / 2 + loc.y);
        }
        glossaryNewEntryEditor.setVisible(true);
    }

    /**
     * Adds an entry without a dialog to every writable, unblocked glossary. Each side
     * independently uses its pane's selection, or the whole pane text when nothing is selected, so
     * selecting only a target word pairs it with the full source text.
     */
    public void addTermToGlossariesDirect() {
        JTextPane sp = topui.getSourcePane();
        JTextPane tp = topui.getTargetPane();
        String key = sp.getSelectedText();
        String entry = tp.getSelectedText();
        if (key == null) {
            key = sp.getText();
        }
        if (entry == null) {
            entry = tp.getText();
        }

        Iterator it = glossaries.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            GlossaryResource dic = (GlossaryResource) object;
            if (dic.isReadOnly() == false && !dic.isBlocked()) { //writable
                dic.addDirectEntry(key, entry);
            } //writable dictionary
        } //loop dictionaries


        // Moves each caret to the end of its selection, which clears the selections once the entry
        // is added.
        int cp = sp.getSelectionEnd();
        if (cp != -1) {
            sp.setCaretPosition(cp);
        } //selection
        cp = tp.getSelectionEnd();
        if (cp != -1) {
            tp.setCaretPosition(cp);
        } //selection

    }

    /**
     * Adds to one given glossary. Here the sides are not independent: if either pane lacks a
     * selection, both key and entry become the full pane texts, so a selected source word with no
     * target selection is replaced by the whole source.
     */
    public void addTermToGlossariesDirect(GlossaryResource dic) {
        JTextPane sp = topui.getSourcePane();
        JTextPane tp = topui.getTargetPane();
        String key = sp.getSelectedText();
        String entry = tp.getSelectedText();
        if (key == null || entry == null) {
            key = sp.getText();
            entry = tp.getText();
        }
        if (key != null && entry != null) {
            dic.addDirectEntry(key, entry);

            int cp = sp.getSelectionEnd();
            if (cp != -1) {
                sp.setCaretPosition(cp);
            } //selection
            cp = tp.getSelectionEnd();
            if (cp != -1) {
                tp.setCaretPosition(cp);
            } //selection
        }
    }

    /**
     * Adds a pre-translated pair to every writable, unblocked glossary and registers it in the
     * source map. Glossary matching is then run again for the current translate event so the new
     * term can show at once. A glossary is saved once its new-entry index reaches the gautosave
     * count.
     */
    public void addTermToGlossaries(String source, String target, Map map) {
        Iterator it = glossaries.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            GlossaryResource dic = (GlossaryResource) object;
            if (dic.isReadOnly() == false && !dic.isBlocked()) { //writable dictionary
                //add a pre-translated entry
                dic.updateDictionary(source, target, map);
                //keep track of new entries added
                dic.addToSourceMap();
                // other entries may now be detectable, update status bar
                TranslateEvent event = topui.getMemoryView().getTranslateEvent();
                if (event != null) {
                    dic.findGlossaryMatches(event);
                } //event not null
                //auto save Dictionary after max number of entries added
                if (dic.newEntryIndex >= AppPreferences.gautosave) {
                    dic.saveResource();
                } //autosave

            } //writable dictionary

        } //loop dictionaries

    }

    /**
     * Returns the GlossaryNewEntryEditor object from the resource view.
     * @return the GlossaryNewEntryEditor object
     */
    public GlossaryNewEntryEditor getGlossaryNewEntryEditor() {
        return glossaryNewEntryEditor;
    }


    public List getWebResources() {
        return webresources;
    }

    /**
     * Creates the list on first use. Duplicates are not checked, so adding the same resource twice
     * lists it twice.
     */
    public void addWebResource(Resource wr) {
        if (webresources == null) {
            webresources = new ArrayList();
        }
        webresources.add(wr);
    }

    public void removeWebResource(Resource wr) {
        if (webresources != null) {
            webresources.remove(wr);
        }
    }


    /**
     * Returns false without acting while no office resource is bound.
     */
    boolean openOOResource() {
        if (ooResource != null) {
            ooResource.openResource();
            return true;
        }
        return false;
    }

    /**
     * Opens the office resource to preview path. An open project is required, since it is used
     * directly. When path differs from the reference stored under the LibreOffice key, the old
     * reference is removed first and path is stored as the new one.
     */
    public boolean openOOForPreview(String path){
        if (ooResource != null) {
            //set the same reference document for preview
            Project pro = topui.getProjectView().getProject();
            // a document chosen anew takes the place of the earlier one
            if (!path.equals(topui.getProjectView().getReference("LibreOffice"))) {
                topui.getProjectView().removeLibreOfficeReference();
            }
            pro.setPreviewReference(path,"LibreOffice");
            ooResource.openResource();
            return true;
        }
        return false;
    }

    void closeOOResource() {
        if (ooResource != null) {
            ooResource.closeResource();
        }
    }

    /**
     * Opens the placeables file for editing when its path is known and the file exists. It uses a
     * TextResource in non-translatables mode, without paragraph view, read as UTF-8; save() later
     * stores it through the same mode.
     */
    public void editPlaceables(){  
        String s = Placeables.getPlaceablesPath();
        if (s != null) {
            File file = new File(s);
            if (file.exists()) {
                TextResource tresource = new TextResource();
                tresource.editNonTranslatables();
                tresource.setParagraphView(false);
                tresource.setMainView(topui);
                tresource.openFile(file, "UTF-8");
            } //placeables file exists
        } //placeables path
    }    
    
    //abbreviations
    public void editAbbrevaitions() {
        // Same steps as editPlaceables, for the abbreviations file.
        String s = Abbreviations.getAbbreviationsPath();
        if (s != null) {
            File file = new File(s);
            if (file.exists()) {
                TextResource tresource = new TextResource();
                tresource.editNonTranslatables();
                tresource.setParagraphView(false);
                tresource.setMainView(topui);
                tresource.openFile(file, "UTF-8");
            } //exist abbt
        } //abb
    }

    /**
     * Acts only for a project whose XLIFF passes the flag test below and has a first file.
     * createNew true always opens the header note, even when it is empty; false opens it only when
     * it contains text.
     */
    public void openDocumentNote(boolean createNew) {
        Project p = topui.getProjectView().getProject();
        if (p != null) {
            XLIFF xliff = p.getXLIFF();
            if (xliff != null && xliff.isCafeTranXLIFF) {
                XliffFile xliffFile = xliff.getFile(0);
                if (xliffFile != null) {
                    String note = xliffFile.getHeaderNote();
                    if (createNew) {
                        ResourceView rview = topui.getResourceView();
                        rview.editDocumentNote(note);
                    } else {
                        if (note != null && note.length() > 0) {
                            ResourceView rview = topui.getResourceView();
                            rview.editDocumentNote(note);
                        } //not empty
                    }
                } //file ok
            } //xliff
        }//project open
    }

    private void editDocumentNote(String note) {
        TextResource tresource = new TextResource();
        tresource.setMainView(topui);
        tresource.editDocumentNote(note);
    }

    /**
     * Creates a TextResource with the given document name and returns it.
     */
    public TextResource newTextResource(String name) {
        TextResource tresource = new TextResource();
        tresource.setMainView(topui);
        tresource.newDocument(name);
        return tresource;
    }

    /**
     * Like newTextResource but creates a TextDocument with paragraph view off. The clipboard
     * import and the search result display write into the document it returns.
     */
    public TextDocument newTextDocument(String name) {
        TextDocument tresource = new TextDocument();
        tresource.setParagraphView(false);
        tresource.setMainView(topui);
        tresource.newDocument(name);
        return tresource;
    }

    /**
     * editor true opens the file in an editor, false only loads it; both use the format and
     * encoding from the preferences. A Translatable result becomes the fallback translatable and
     * is registered by location.
     */
    void openDocument(File f, boolean editor, Map filters) {

        DocumentChooser ch = new DocumentChooser(topui);
        Resource r;
        if (editor == true) {
            r = ch.fileOpen(f, AppPreferences.format, AppPreferences.en, null,filters);
        } else {
            r = ch.fileLoad(f, AppPreferences.format, AppPreferences.en, null,filters);
        }
        if (r instanceof Translatable) {
            translatable = (Translatable) r;
            addTranslatable(translatable);
        }
    }

    public void openDocument(File f, String format, String encoding, String zName) {
        DocumentChooser ch = new DocumentChooser(topui);
        Resource r = ch.fileOpen(f, format, encoding, zName,null);
        if (r instanceof Translatable) {
            translatable = (Translatable) r;
            addTranslatable(translatable);
        }
    }

    /**
     * Saves the current text tab according to its kind, then always saves the project, the
     * writable glossaries and the memories. A document note saves its note, a non-translatables
     * file saves itself, and any other TextResource is saved only when it is Spellcheckable.
     */
    void save() {
        Resource res = tview.getCurrentResource();
        if (res != null && res instanceof TextResource) {
            TextResource tres = (TextResource) res;
            if (tres.isDocumentNote()) {
                tres.saveDocumentNote();
            } //document note
            if (tres.isEditNonTranslatables()){ //abb,perf,lf
                tres.saveResource();
            } else if (res instanceof Spellcheckable) {
                res.saveResource();
            } //spellcheck not saved for tab views
        } //TextResource
        ProjectView prview = topui.getProjectView();
        prview.saveProject();
        ResourceView resview = topui.getResourceView();
        resview.saveGlossaries();
        MemoryView mv = topui.getMemoryView();
        mv.saveMemories();
    }
	
    
    

   /**
    * Only a TextDocument in the current tab is saved; anything else gets a message asking the user
    * to select a document.
    */
   void saveTextResource() {
        Resource _resource = tview.getCurrentResource();
        if (_resource != null && _resource instanceof TextDocument) {
            _resource.saveResource();
        } else {
            JOptionPane.showMessageDialog(topui,
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).
                    getString("SELECT A DOCUMENT FOR SAVE"));
        }
    }

     /**
      * Same check as saveTextResource, but calls Save As.
      */
     void saveAsTextResource() {
        Resource _resource = tview.getCurrentResource();
        if (_resource != null && _resource instanceof TextDocument) {
            _resource.saveAsResource();
        } else {
            JOptionPane.showMessageDialog(topui,
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).
                    getString("SELECT A DOCUMENT FOR SAVE"));
        }
    }


      /**
       * Prepares an image resource with no location, then opens whatever the default resource
       * holds afterwards.
       */
      void openImageResource () {
       
        String locationString = null;
        topui.getResourceLoader().prepareImageResource(locationString);
        resource.openResource();

    }


      /**
       * Closes what is in front: a resource tab, removed first from the translatables map when it
       * is Translatable; otherwise the current memory; otherwise the tab itself.
       */
      public void close() {
        Resource r = tview.getCurrentResource();
        Memory m = tview.getCurrentMemory();
        if (r != null) {
            if (r instanceof Translatable) {
                Translatable tr = (Translatable) r;
                removeTranslatable(tr);
            }
            
            r.closeResource();
        } else if (m != null) {
            m.closeMemory();
        } else {
            tview.removeCurrentTab();
        }
    }
     
      /**
       * Shutdown sequence. Floating frames close and tabs are undocked before the window size and
       * position are stored, and the joined tab names are read before the tabs close. The project
       * template is saved to the package path, or to the project path when there is none, and
       * remembered as the current project. Then tabs close, the static tab maps are recreated,
       * memories are removed and the translatable state is cleared.
       */
      public void closeAll() {
          
        topui.closeFloatingFrames();
        
        topui.saveUIState();
        topui.undockAllTabs();

        AppPreferences.width = topui.getWidth();
        AppPreferences.heigth = topui.getHeight();
        AppPreferences.posX = topui.getLocation().x;
        AppPreferences.posY = topui.getLocation().y;
        AppPreferences.joinedTabsNames = 
                topui.getTabView().getSynchronizedTabsNames();

        Project p = topui.getProjectView().getProject();
        if (p != null) {
            String projectFilePath = p.getPackagePath();
            if (projectFilePath == null) {
                projectFilePath = p.getProjectPath();
            }
            if (projectFilePath != null) {
                ResourceLoader rl = topui.getResourceLoader();
                rl.saveProjectTemplate(projectFilePath, false);
                AppPreferences.currentProject = projectFilePath;
            }
        }
        tview.closeAllTabs();
        TabView.createJoinResourcesMap();
        TabView.createFloatingFramesMap();

        topui.getMemoryView().removeAllMemories();
        
        if (translatables != null) {
            translatables.clear();
        }

        translatable = null;
 
         topui.getMemoryView().resetAssembleParser();
    }
      
      /**
       * Runs one lookup in the scope chosen by findMode; an empty query does nothing. With
       * segment-number search on, the text is first tried as a unit number and then as a range,
       * and a hit records it in the history and stops. Otherwise the mode picks glossaries,
       * database tables, memories, project segments or a resource, after which floating resources
       * and project segments may be searched as well.
       */
      public void lookUpResource(String searchString, String replacemntString, Resource r) {

        if (searchString.length() > 0) {
            ProjectView prview = topui.getProjectView();
            if (AppPreferences.searchSegmentNumbers) {
                boolean searched = prview.goToTU(searchString);
                if (searched) {
                    setSearchBoxText(searchString);
                    return;
                }
                searched = prview.viewRange(searchString);
                if (searched) {
                    setSearchBoxText(searchString);
                    return;
                }
            }
            boolean searchThisResource = false;
            boolean searchProject = false;

            boolean searchFloatingResources = true;
            
            //find modes: -4 manual glossaries, 6/7 database tables, 2/3 memories,
            //4/5 and 8 or more project segments, the rest the current resource
            if (findMode == -4) {
                // Mode -4 searches only the manual glossaries, and replacements skip read-only
                // ones.
                searchManualGlossaries(searchString, replacemntString);
                searchFloatingResources = false;
            } else if (findMode == 6
                    || findMode == 7) {
                DatabaseView dbview = topui.getDatabaseView();
                Map tables = dbview.getTables();
                // Tables are searched only when some are open, and the tab brought forward is
                // chosen by the mode value.
                if (!tables.isEmpty()) {
                    String matchFormedString =
                            prepareSearchString(searchString);
                    dbview.searchTables(matchFormedString, replacemntString, findMode);
                    topui.getTabView().selectResourceTab(findMode);
                }
                searchFloatingResources = false;
            } else if (findMode == 2
                    || findMode == 3) {
                MemoryView mrview = topui.getMemoryView();
                // Memory and project searches turn the query into a pattern with
                // prepareSearchString, according to the search type.
                String matchFormedString = prepareSearchString(searchString);
                
                mrview.searchMemories(matchFormedString, replacemntString, findMode);
                searchFloatingResources = false;
            } else if (findMode == 4
                    || findMode == 5
                    || findMode >= 8) {
                searchProject = true;
                // Modes 8 and above also turn on the segment filter before the project search;
                // searchForDuplicateUnits uses 37 to get here.
                if (findMode >= 8) {
                    topui.setSegmentsFilter();   
                }
                prview = topui.getProjectView();
                String matchFormedString = prepareSearchString(searchString);
                prview.searchEntry(matchFormedString, replacemntString, findMode);
                searchFloatingResources = false;
            } else {
                // A TextDocument is searched directly only in mode 1. In any other mode the
                // default resource is used if there is one. Any other kind of resource becomes the
                // new default and is searched.
                if (r != null) {
                    if (r instanceof TextDocument) {
                        if (findMode == 1) {
                            r.search(searchString, replacemntString);
                            topui.getTabView().selectResourceTab(r);
                        } else if (resource != null) {
                            searchThisResource = true;
                        }
                    } else {
                        resource = r;
                        searchThisResource = true;
                    }
                } else if (resource != null) {
                    searchThisResource = true;
                }
            }
            // exclude stays -1 unless simultaneous web search runs. Then it is 1, and browsers are
            // left out of the floating pass because they were already searched.
            int exclude = -1;
            if (searchThisResource) {
                //search in browser bar
                if (searchString.startsWith("www")
                        || searchString.startsWith("http")
                        || searchString.startsWith("file:")) {
                    // Text that starts like an address is loaded as a page when the current tab is
                    // a web page, and the lookup ends there.
                    Resource wr = topui.getTabView().getCurrentResource();
                    if (wr != null && wr instanceof WebResourceFX) {
                        WebResourceFX browser = (WebResourceFX)wr;
                        browser.loadPage(searchString);
                        return;
                    }
                }
                // When the default resource is a terminal, the lookup becomes a desktop search.
                if (resource instanceof Terminal) {
                    searchDesktop(searchString);
                    topui.getTabView().selectResourceTab(resource);
                } else if (AppPreferences.sws) {
                    // With simultaneous web search, every web resource gets the query. The default
                    // resource is searched too unless it is itself a browser, so no page is
                    // searched twice.
                    searchWebResources(searchString);
                    exclude = 1;//exclude all browsers
                    boolean exc = resource instanceof WebResource
                            || resource instanceof WebResourceFX;
                    if (!exc) {
                        resource.search(searchString, replacemntString);
                        topui.getTabView().selectResourceTab(resource);
                    }
                } else {
                     
                      resource.search(searchString, replacemntString); 
                    topui.getTabView().selectResourceTab(resource);
                    
                }
            }
            if (searchFloatingResources) {
                ArrayList floating = topui.getFloatingResources();
                if (floating != null && !floating.isEmpty()) {
                    for (int i = 0; i < floating.size(); i++) {
                        // Each floating entry must be a Resource. Glossaries are skipped only when
                        // exclude is 0, and browsers only when it is 1.
                        Resource fres = (Resource) floating.get(i);
                        boolean exc = fres instanceof GlossaryResource
                                && exclude == 0;
                        exc |= (fres instanceof WebResource
                                || fres instanceof WebResourceFX)
                                && exclude == 1;
                        if (!exc) {
                            fres.search(searchString, replacemntString);
                        }
                    }
                }
            }
            if (!searchProject
                    && AppPreferences.includeProjectSegmentsSearch) {
                // Extra project search: target segments when findMode is 7 or 3, source segments
                // otherwise. A memory target lookup therefore also searches project targets.
                int searchWhat = findMode != 7
                        && findMode != 3
                        ? 4
                        : 5;
                prview = topui.getProjectView();
                String matchFormedString = prepareSearchString(searchString);
                prview.searchEntry(matchFormedString, replacemntString, searchWhat);
            }
            setSearchBoxText(searchString);
        }
    }

    
      /**
       * Looks for units with the same source. Segment-number search and the search type are
       * switched off for the call and restored afterwards, so the source reaches the project
       * search unchanged. Find mode 37 sends it down the project branch with the segment filter
       * on.
       */
      public void searchForDuplicateUnits (String source) {

        boolean isSearchSource = AppPreferences.searchSegmentNumbers;
        AppPreferences.searchSegmentNumbers = false;
        int initSearchType = AppPreferences.searchType;
        AppPreferences.searchType = 0;

        setFindMode(37);
        topui.setSegmentsFilter();
        lookUpResource(source, null, null);
        AppPreferences.searchType = initSearchType;
        AppPreferences.searchSegmentNumbers = isSearchSource;
    }
    
    /**
     * Sends the masked source to every MT web page. The limit counts calls, one per call however
     * many pages receive it, so with a limit of 25 the twenty-sixth call is refused. The message
     * flag is shared with translateMT.
     */
    public void searchMTWebResources(String source) {
         if (webresources != null) {
            if (AppPreferences.isTrialVersion && webMTcount >= MTLimit) {
                if (!mtTrialMessageShown) {
                    String info = "The free version of Lingo Studio lets you connect to the supported Machine Translation services"
                    + "\na limited number of times in one session. You have reached this limit."
                    + "\nTo unlock the program for use without the limit, it is necessary to purchase a license file from the lingostudio.example website.";
                     showTrialVersionLimitMessage(info);
                    mtTrialMessageShown = true;
                }
                return;
            }
            webMTcount++;
            source = Placeables.maskSource(source);
            Iterator it = webresources.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof WebResourceFX) {
                    WebResourceFX fx = (WebResourceFX) o;
                    if (fx.isMTWebResurces()) {
                        fx.search(source, null);
                    }
                }
            }
        }
    }

    /**
     * Like searchMTWebResources but for QA pages, and with no usage limit.
     */
    public void searchQAWebResources(String source) {
         if (webresources != null) {
            source = Placeables.maskSource(source);
            Iterator it = webresources.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                 if (o instanceof WebResourceFX) {
                     WebResourceFX fx = (WebResourceFX) o;
                     if (fx.isQAWebResurces()) {
                         fx.search(source, null);
                     }
                 }
            }
        }
    }

    /**
     * Searches every non-null entry, of any kind, with no replacement.
     */
    public void searchWebResources(String searchString) {
    	 if (webresources != null) {
             for (int i = 0; i < webresources.size(); i++) {
                 Object o = webresources.get(i);
                  if (o != null) {
                  Resource r = (Resource) o; 
                  r.search(searchString, null);
                  }
             }
         }
      }
    
   
     /**
      * With simultaneous search on, every web page finds the text in place. Otherwise only the
      * default resource does, and only when it is a web page, which is then brought to the front.
      */
     public void findInWebResources(String searchString) {
        if (AppPreferences.sws && webresources != null) {
            for (int i = 0; i < webresources.size(); i++) {
                Object o = webresources.get(i);
                 if (o != null) {
                 Resource r = (Resource) o;
                    if (r instanceof WebResourceFX) {
                        WebResourceFX fx = (WebResourceFX) r;
                        fx.findInPage(searchString, false);
                    }
                }
            }
        } else if (resource != null) {
            if (resource instanceof WebResourceFX) {
                WebResourceFX fx = (WebResourceFX) resource;
                fx.findInPage(searchString, false);
                topui.getTabView().selectResourceTab(resource);
            }
        }
    }


    
    /**
     * Puts a query at the top of the history unless an equal entry is already listed, in which
     * case the list is left as is. The count is taken before inserting, so with 20 entries the
     * insert makes 21 and removeItemAt(20) drops the oldest, keeping 20.
     */
    public void setSearchBoxText(String s) {
        boolean addText = true;
        int sizeCombo = findCombo.getItemCount();
        for (int i = 0; i < sizeCombo; i++) {
            Object rowText = findCombo.getItemAt(i);
            if (rowText != null && rowText.toString().equals(s)) {
                addText = false;
                break;
            }
        }
        if (addText) {
            findCombo.insertItemAt(s, 0);
            if (sizeCombo + 1 > 20) {
                findCombo.removeItemAt(sizeCombo);
            }
        }
    }
    
    public void setFindMode(int m) {
        this.findMode = m;
    }

    public int getFindMode() {
        return this.findMode;
    }

    /**
     * Turns the user's query into a regular expression according to AppPreferences.searchType.
     * Type 2 builds a word-by-word prefix match, type 1 builds AND, OR or literal patterns, and
     * type 0 returns the text unchanged as a pattern. Any other value gives an empty string.
     */
    public String prepareSearchString(String s_in) {
        StringBuilder sb = new StringBuilder();
        if (AppPreferences.searchType == 2) {
            Pattern p = Pattern.compile("\\s+");
            String in = s_in.trim();
            in = in.replaceAll("\\s+", " "); //replace multiple spaces with single space
            // In type 2 each word is cut to a prefix whose length is its accuracy. A bar marks the
            // cut, so transl|ation gives the prefix transl. Without a bar or star, accuracy is
            // length * searchTermAccuracy / 100 in integer arithmetic: running at 70 gives 7 * 70
            // / 100 = 4, prefix runn. A word with a star keeps its full length and is marked
            // exact.
            String[] words = p.split(in);
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                int accuracy;
                boolean exact = false;
                if (word.indexOf('|') != -1) {
                    accuracy = word.indexOf('|');
                    word = word.replace("|", "");
                } else if (word.indexOf('*') == -1) { //don't count length when using wildcards
                    int length = word.length();
                    accuracy = length * AppPreferences.searchTermAccuracy / 100;
                } else {
                    accuracy = word.length();
                    exact = true;
                }
                // An accuracy of 0, as for a bar at the start or a very short word, is raised to 1
                // so that at least one letter is matched.
                if (accuracy == 0) {
                    accuracy = 1; //search at least one letter
                }

                if (word.length() != 0) {
                    word = word.substring(0, accuracy);
                    // A leading star becomes a run of non-space characters after the word boundary
                    // and is dropped from the word.
                    if (word.startsWith("*")) {
                        sb.append("\\b[^\\s]*"); //leading wildcard
                        word = word.substring(1);
                    } else {
                        sb.append("\\b");
                    }
                    // Pattern.quote wraps the word in \Q...\E, and each inner star is replaced by
                    // closing the quote, a non-space class and reopening it. ab*cd becomes
                    // \b\Qab\E[^\s]*\Qcd\E\b, ending in \b because star words are exact; other
                    // words end in [^\s]* to allow any ending.
                    word = Pattern.quote(word);
                    if (word.indexOf("*") != -1) {
                        word = word.replace("*", "\\E[^\\s]*\\Q");
                    }
                    sb.append(word);
                    if (!exact) {
                        sb.append("[^\\s]*"); //search for all forms of the word
                    } else {
                        sb.append("\\b"); //if accurate word is requested, search word boundary too
                    }
                    if (i < words.length - 1) {
                        // Words are joined by (\s+), so they must follow each other with only
                        // whitespace between them.
                        sb.append("(\\s+)");
                    }

                }

            }
        } else if (AppPreferences.searchType == 1) {

            // Plus means AND: each part becomes a lookahead, so a+b gives (?=.*\Qa\E)(?=.*\Qb\E),
            // and both parts must appear, in any order. split drops trailing empty parts, so a+
            // gives only the lookahead for a.
            if (s_in.indexOf("+") != -1) {
                //AND operator
                Pattern p = Pattern.compile("+", Pattern.LITERAL);
                String[] l = p.split(s_in);
                for (int i = 0; i < l.length; i++) {
                    String word = l[i];
                    word = Pattern.quote(word);
                    if (AppPreferences.searchWholewords) {
                        word = "\\b" + word + "\\b";
                    }
                    sb.append("(?=.*");
                    sb.append(word);
                    sb.append(")");
                }
            } else if (s_in.indexOf("|") != -1) {
                //or operator
                Pattern p = Pattern.compile("|", Pattern.LITERAL);
                // Bar means OR: a|b gives (\Qa\E)|(\Qb\E). Both operators split with LITERAL
                // patterns, so plus and bar are not read as regex syntax. Whole-word mode wraps
                // each part in \b.
                String[] l = p.split(s_in);
                for (int i = 0; i < l.length; i++) {
                    String word = l[i];
                    word = Pattern.quote(word);
                    if (AppPreferences.searchWholewords) {
                        word = "\\b" + word + "\\b";
                    }
                    sb.append("(");
                    sb.append(word);
                    if (i == l.length - 1) {
                        sb.append(")");
                    } else {
                        sb.append(")|");
                    }
                }
            } else {
                //search literal string
                String word = Pattern.quote(s_in);
                if (AppPreferences.searchWholewords) {
                    word = "\\b" + word + "\\b";
                }
                sb.append(word);
            }

        } else if (AppPreferences.searchType == 0) {
            sb.append(s_in);
        }
        return sb.toString();
    }
    
    /**
     * Opens the URI in the system browser when the desktop supports browsing, and otherwise shows
     * an information dialog. An IOException from the browser is only printed.
     */
    public static void browse(URI uri) {
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(uri);
            } catch (IOException eio) {
                eio.printStackTrace();
            }
        } else {
            JOptionPane.showMessageDialog(null,
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("THIS ACTION IS NOT SUPPORTED ON YOUR SYSTEM."),
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
    


   /**
    * Opens the file with its default desktop application. Systems without that support get an
    * information dialog.
    */
   public void viewFile(File f) {
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop desktop = Desktop.getDesktop();
            try {

                desktop.open(f);
            } catch (IOException eio) {
                eio.printStackTrace();
            }
        } else {
            JOptionPane.showMessageDialog(topui,
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("THIS ACTION IS NOT SUPPORTED ON YOUR SYSTEM."),
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

     /**
      * Opens the current tab's file with the desktop when its location names an existing file.
      */
     void viewDocument () {

        Resource r = topui.getTabView().getCurrentResource();
      if (r != null) {
            String url = r.getLocation();
            if (url != null) {
                File f = new File(url);
                if (f.exists()) {
                    viewFile(f);
                }
            }
        }
    }
    
     /**
      * Views the file of the current dictionary tab, or of a glossary picked in the chooser, and
      * resets the glossary field afterwards.
      */
     void viewGlossary () {
       
        Resource r = topui.getTabView().getCurrentResource();
        String path = null;
        if (r != null && r instanceof DictionaryResource) {
                DictionaryResource d = (DictionaryResource) r; 

                path = d.getLocation();

        } else {
            chooseGlossary();
            if (glossary != null) {
                path = glossary.getLocation();
                glossary = null;
            }
        }

        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                viewFile(f);
            }
        }
    }

        
    /**
     * Builds a mailto URI and hands it to the desktop mail client. The subject is the lookup text.
     * The body is the quoted source selection followed by the target text. Recipients come from
     * the current editable TextDocument.
     */
    void sendMail() {
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            
            String ref = topui.getSourcePane().getSelectedText();
            if (ref != null) {
                // MULTILINE makes ^ match at every line start, so each line of the source
                // selection gets the prefix > and two line separators follow.
                Pattern p =
                    Pattern.compile("^", Pattern.MULTILINE);

                ref = p.matcher(ref).replaceAll("> ");
                ref += AppPreferences.ls + AppPreferences.ls;
            } else {
                ref = "";
            }
                String subject = "SUBJECT=";
                String sub = getLookUpText();
                if (sub == null) {
                    sub = "";
                }
                subject += sub;
                String body = "&BODY=" + ref;
                body += topui.getTargetView().getTargetPaneText();
                StringBuffer buf = new StringBuffer();
                Resource r = topui.getTabView().getCurrentResource();
                if (r != null && r instanceof TextDocument) {

                    TextDocument tr = (TextDocument) r;
                    JTextComponent textcomp = tr.getTextPane();
                    if (textcomp != null && textcomp.isEditable()) {
                        String text = textcomp.getSelectedText();
                        if (text == null) {
                            text = textcomp.getText();
                        }
                        // Recipients are the whitespace-separated fields that contain @. The first
                        // field, when it has one, becomes the address followed by ?, and each
                        // later one is added as CC=field&, or BCC=field& when the text ends with
                        // BCC. For fields X and Y the prefix is X?CC=Y&, followed by the subject
                        // and body.
                        if (text.length() > 0) {
                            Pattern p = Pattern.compile("\\s+");
                            String[] fields = p.split(text);
                            String type = "CC=";
                            if (text.endsWith("BCC")) {
                                type = "BCC=";
                            }
                            for (int j = 0; j < fields.length; j++) {
                                String line = fields[j];
                                if (line.indexOf('@') != -1) {
                                    if (j == 0) {
                                        buf.append(line);
                                        buf.append('?');
                                    } else {
                                        buf.append(type);
                                        buf.append(line);
                                        buf.append('&');
                                    }
                                }
                            }
                        }
                    }
                }
                String recipients = buf.toString();
                // With no recipients the string starts with ?, which gives a mail with subject and
                // body but no address.
                if (recipients.length() == 0) {
                    recipients = "?";
                }
                String mailTo = recipients + subject + body;
                Desktop desktop = Desktop.getDesktop();
                URI uriMailTo = null;
                try {
                    if (mailTo.length() > 0) {
                        // The three-argument URI constructor quotes characters that are illegal in
                        // a URI, so spaces and line breaks in the body are encoded.
                        uriMailTo = new URI("mailto", mailTo, null);
                        desktop.mail(uriMailTo);
                    } else {
                        desktop.mail();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (URISyntaxException use) {
                    use.printStackTrace();
                }
            
        } else {
            JOptionPane.showMessageDialog(topui,
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("SYSTEM MAIL IS NOT SUPPORTED ON YOUR SYSTEM."),
                    java.util.ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
     /**
      * Changes the case of the selection, or of the word at the caret, in place; panes of type
      * langview2 are left alone. The whole document text is rebuilt with the changed part and
      * inserted again, then the caret and selection are restored. Because the method is
      * synchronized, two calls on this object cannot rebuild the text at the same time.
      */
     public synchronized void cycleCase (JTextComponent tc, int mode) {
         
        String clientprop = (String) tc.getClientProperty("type");
        if (clientprop != null) {
            if (clientprop.equals("langview2")) {
                return;
            }
        }
        try {
            Document doc = tc.getDocument();
            int cpos = tc.getCaretPosition();
            String all = doc.getText(0, doc.getLength());
            String ucs = tc.getSelectedText();
            int start = -1;
            int end = -1;
            boolean select = false;
            if (ucs != null) {
                start = tc.getSelectionStart();
                end = tc.getSelectionEnd();
                ucs = all.substring(start, end);
                int len = ucs.length();
               
                //skip leading non-letters and tags of the selection
                for (int i=0; i < len; i++) {
               // Leading non-letters are skipped, and a tag from < to > is skipped as a unit. For
               // the selection <b>word, i jumps to the >, the next pass finds w at index 3, and
               // the changed part becomes word with start moved by 3. A selection with no letters
               // is changed as a whole.
               char d = ucs.charAt(i);
                    if (!Character.isLetter(d)) {
                        if (d == '<') {
                            int close = ucs.indexOf('>', i);
                            if (close != -1) {
                                i = close;
                            }
                        }
                    } else {
                        if (i > 0) {
                            ucs = ucs.substring(i, len);
                            start += i;
                        }
                        break;
                    }

                }
                select = true;
            } else {
            
            
            // select word if text is not selected
            start = Utilities.getWordStart(tc, cpos);
            // With no selection the word around the caret is used. When that is blank, as with the
            // caret on a space, the previous word is taken instead.
            end = Utilities.getWordEnd(tc, cpos);

            ucs = all.substring(
                    start, end).trim();

            if (ucs.length() == 0) {
                start = Utilities.getWordStart(tc,
                        Utilities.getPreviousWord(tc, cpos));
                end = Utilities.getWordEnd(tc, Utilities.getPreviousWord(
                        tc, cpos));
                ucs = all.substring(start, end).trim();
            }
            } //select word

            if (ucs != null && ucs.length() > 0) {
                String ucs_rep = changeCase(ucs, mode);

                StringBuffer sb = new StringBuffer(all);
                sb = sb.replace(start, end, ucs_rep);

                doc.remove(0, doc.getLength());
                // Target panes of type langview are refilled through the workflow's markTargetTags
                // so tags keep their styling. Other panes, or a missing workflow, get plain text.
                String p = (String) tc.getClientProperty("type");
                if (p != null) {
                    if (p.equals("langview")) {

                        Workflow w =
                                topui.getWorkflowView().getWorkflowManager().
                                getWorkflow();
                        if (w != null) {
                            w.markTargetTags((StyledDocument) doc, sb.toString());
                        } else {
                            doc.insertString(0, sb.toString(), null);
                        }
                    } else {
                        doc.insertString(0, sb.toString(), null);
                    }
                } else {
                    doc.insertString(0, sb.toString(), null);
                }
                tc.setCaretPosition(cpos);
                if (select) {
                    // The selection end moves out when the change made the text longer, so the
                    // whole changed part stays selected; for example ß becomes SS when
                    // upper-cased.
                    if (ucs_rep.length() > ucs.length()) {
                        end += ucs_rep.length() - ucs.length();
                    }
                    tc.setSelectionStart(start);
                    tc.setSelectionEnd(end);
                }
                tc.requestFocusInWindow();

            }
        } catch (BadLocationException ex) {
            Logger.getLogger(SourceView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Works out the new case using the project's locale, or the default locale. Mode 1 cycles by
     * looking at the first letter and the letter at index i: word becomes Word, Word becomes WORD,
     * and WORD becomes word. Mode 2 capitalizes the character at each word boundary. Any other
     * mode returns null.
     */
    private String changeCase(String s, int mode) {
        String t = null;
        Project p = topui.getProjectView().getProject();
        Locale locale;
        if (p != null) {
            locale = p.getLocale();
            if (locale == null) {
                locale = Locale.getDefault();
            }
        } else {
            locale = Locale.getDefault();
        }

        boolean dutch = false;
        int i = 1;
        if (s.length() > 1) {
            // i is the index of the second letter examined. An apostrophe at index 1 moves it to
            // 2, so l'eau is judged by the e.
            if (s.charAt(1) == '\'') {
                i = 2; // ignore apostrophe
            }
            // special case for dutch
             String lang = locale.getLanguage();
            // Dutch ij at the start counts as one letter: i becomes 2, and capitalizing
            // upper-cases both i and j, so ijs becomes IJs.
            if (lang.equals("nl")) {
                if ((s.charAt(0) == 'i' || s.charAt(0) == 'I') && (s.charAt(1) == 'j' || s.charAt(1) == 'J')) {
                    dutch = true;
                    i = 2;
                }

            }

        }
        if (mode == 1) {
            int len = s.length();
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                // A lone capital letter, or a capital followed by a non-letter, is lowered, so A
                // becomes a.
                if (len > i) {
                    first = s.charAt(i);
                    if (Character.isUpperCase(first)) {
                        t = s.toLowerCase(locale);
                    } else if (Character.isLetter(first)) {
                        t = s.toUpperCase(locale);
                    } else {
                        t = s.toLowerCase(locale);
                    }
                } else {
                    t = s.toLowerCase(locale);
                }

            } else {
                StringBuffer sb = new StringBuffer(s);
                String upper =  sb.substring(0, 1).toUpperCase(locale);
                sb = sb.deleteCharAt(0);
                sb = sb.insert(0, upper);
                if (dutch) {
                    String upper2 =  sb.substring(1, 2).toUpperCase(locale);
                    sb = sb.deleteCharAt(1);
                    sb = sb.insert(1, upper2);
                }
                t = sb.toString();
            }

        } else if (mode == 2) {
            BreakIterator bi = BreakIterator.getWordInstance(locale);
            bi.setText(s);
            int bound = bi.current();
            StringBuffer sb = new StringBuffer(s);

            // The character at each boundary from the BreakIterator is upper-cased, including
            // boundaries before spaces and punctuation, where this changes nothing. The Dutch IJ
            // case applies only when the whole string starts with ij, since only then is dutch
            // set.
            while (bound != BreakIterator.DONE && bound < sb.length()) {
                // special case for dutch IJ
                if (dutch && bound + 1 < sb.length()) {
                    String upper =  sb.substring(bound, bound+ 2).toUpperCase(locale);
                    if (upper.equals("IJ")) {
                        sb = sb.deleteCharAt(bound);
                        sb = sb.deleteCharAt(bound);
                        sb = sb.insert(bound, upper);
                        bound = bi.next();
                        continue;
                    }
                }

                String upper =  sb.substring(bound, bound+ 1).toUpperCase(locale);
                sb = sb.deleteCharAt(bound);
                sb = sb.insert(bound, upper);
                bound = bi.next();
            }
            t = sb.toString();
        }

        // Text inside angle brackets is lowered again, so tags such as <b> stay lower case after
        // the rest was upper-cased.
        if (t != null) {
            int stag = t.indexOf("<");
            int etag = t.indexOf(">");
            StringBuffer sb = new StringBuffer(t);

            while (stag != -1 && etag != -1 && etag > stag) {
                String tag = t.substring(stag, etag);
                tag = tag.toLowerCase(locale);

                sb.replace(stag, etag, tag);
                stag = t.indexOf("<", etag + 1);
                etag = t.indexOf(">", etag + 1);
            }
            t = sb.toString();
        }
        return t;
    }

    /**
     * Shows the character at the caret and its code in the status bar, for example é = U+00E9;
     * %04X pads short codes to four hex digits. With the caret at the end of the text there is no
     * character there, so getText throws and the error is logged.
     */
    public void showUnicode() {
        JTextComponent comp = topui.getFocusedTextComponent();
        int pos = comp.getCaretPosition();
        Document doc = comp.getDocument();
        if (doc.getLength() > 0 && pos > -1) {
            String s = null;
            try {
                s = doc.getText(pos, 1);
            } catch (BadLocationException ex) {
                Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (s != null) {
                char c = s.charAt(0);
                String u = String.format("U+%04X", (int) c);
                JLabel bar = topui.getMainStatusBar();
                bar.setText(s + " = " + u);

            }
        }
    }

    /**
     * Web and image resources zoom themselves. For anything else, and when no tab is shown, the
     * source and target editor fonts grow, and a chat tab also grows its own view.
     */
    public void zoomPlus() {
        Resource resource = tview.getCurrentResource();
        if (resource != null) {
            if (resource instanceof WebResourceFX || resource instanceof WebResource
                    || resource instanceof ImageResource) {
                resource.plusResource();
            } else {
                topui.getSourceView().plusFont();
                topui.getTargetView().plusFont();

                if (resource instanceof CTLinguist) {
                    resource.plusResource();
                }
            }
        } else {
            topui.getSourceView().plusFont();
            topui.getTargetView().plusFont();
        }

    }

    /**
     * Mirror of zoomPlus that shrinks instead of growing.
     */
    public void zoomMinus() {
        Resource resource = tview.getCurrentResource();
        if (resource != null) {
            if (resource instanceof WebResourceFX || resource instanceof WebResource
                    || resource instanceof ImageResource) {
                resource.minusResource();
            } else {
                topui.getSourceView().minusFont();
                topui.getTargetView().minusFont();

                if (resource instanceof CTLinguist) {
                    resource.minusResource();
                }
            }
        } else {
            topui.getSourceView().minusFont();
            topui.getTargetView().minusFont();
        }

    }

    /**
     * Shows the add-resource dialog for web resources. On approval the Resources menu is rebuilt
     * and the new info path is returned; on cancel the result is null.
     */
    public String addOnlineResource() {
        final String s = ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).
                getString("WEB");
        String rp = AppPreferences.packagePath + "forms/InternetAddResource";
        final NewResource dlg = new NewResource(topui, s, rp, 0);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

        // if dialog is canceled  do not load resource
        boolean approve = dlg.approve;
        String path = dlg.infoPath;
        if (approve) {
        //refresh related menu
            refreshResourceMenu();
            return path;
        }
        return null;
    }

    /**
     * Same flow as addOnlineResource, using the image form.
     */
    public String addImageResource() {
        final String s = ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).
                getString("IMAGE");
        String rp = AppPreferences.packagePath + "forms/ImageAddResource";

        final NewResource dlg = new NewResource(topui, s, rp, 1);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

        // if dialog is canceled  do not load resource
        boolean approve = dlg.approve;
        String path = dlg.infoPath;
        if (approve) {
        //refresh related menu
            refreshResourceMenu();
            return path;
        }
        return null;
    }

    /**
     * Lets the user pick a glossary file or folder, then shows the info dialog for it. The start
     * folder is the last glossary folder. Failing that, when operatingSystem is 0 it is the
     * Documents folder in the user's home if that exists, and otherwise the home folder.
     */
    private void newGlossary(final boolean isNew) {
        String loc;
        if (AppPreferences.glossaryDir.length() > 0) {
            loc = AppPreferences.glossaryDir;
        } else {
          // default glossary location: user home or its Documents folder
          if (AppPreferences.operatingSystem == 0) {
            final String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
            File f = new File(wloc);
            if (!f.exists()) {
              loc = System.getProperty("user.home");
            } else {
              loc = wloc;
            }
          } else
            loc = System.getProperty("user.home");
        }
        // now choose file with JavaFX
        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file;
                        // Add Glossary with the merge check box on picks a folder. New Glossary
                        // shows a save dialog filtered to .txt, and plain Add Glossary opens a
                        // file.
                        if (mergeGlossaries && !isNew) {
                            DirectoryChooser fileChooser = new DirectoryChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).
                                    getString("CHOOSE GLOSSARY"));
                            if (loc != null && loc.length() > 0) {
                                File f = new File(loc);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            file = fileChooser.showDialog(null);
                        } else {
                            final FileChooser fileChooser = new FileChooser();
                            if (loc != null && loc.length() > 0) {
                                File f = new File(loc);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            if (isNew) {
                                final FileChooser.ExtensionFilter extFilter
                                        = new FileChooser.ExtensionFilter("TEXT files (*.txt)", "*.txt");
                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                        AppPreferences.getUserLocale()).
                                        getString("CHOOSE GLOSSARY NAME"));
                                fileChooser.getExtensionFilters().add(extFilter);
                                file = fileChooser.showSaveDialog(null);
                                if (file != null) {
                                    // if file has no extension add .txt
                                    String n = file.getName();
                                    // When the chosen name contains no dot, the file is renamed
                                    // with .txt appended.
                                    int dot = n.indexOf('.');
                                    if (dot == -1) {
                                        file.renameTo(new File (file.getPath() + ".txt"));
                                    }
                                }
                            } else {
                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                        AppPreferences.getUserLocale()).
                                        getString("CHOOSE GLOSSARY"));
                                file = fileChooser.showOpenDialog(null);
                            }
                        }
                        if (file != null) {
                            // showGlossaryInfoPanel shows a Swing dialog, so it is sent back to
                            // the Swing thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    showGlossaryInfoPanel(file, isNew);
                                }
                            });
                        }
                    } // possible errors
                    catch (final Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }

                }

            });

        } // use Swing file chooser
        else {
            // Swing fallback: New uses a save dialog and Add accepts files and folders. The merge
            // flag is not read on this path.
            JFileChooser jch = new JFileChooser(loc);
            int option;
            if (isNew) {
                jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).
                        getString("CHOOSE GLOSSARY NAME"));
                option = jch.showSaveDialog(topui);
            } else {
                jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).
                        getString("CHOOSE GLOSSARY"));
                jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                option = jch.showOpenDialog(topui);
            }
            if (option == JFileChooser.APPROVE_OPTION) {
                File file = jch.getSelectedFile();
                showGlossaryInfoPanel(file, isNew);
            }
        }

    }

    /**
     * Creates an empty file when the chosen one is missing and remembers its folder for the next
     * chooser. It then opens the glossary info dialog with that path preselected. On approval the
     * glossary is loaded from the info file the dialog reports.
     */
    private void showGlossaryInfoPanel(File file, final boolean isNew) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                // Unexpected error
                JOptionPane.showMessageDialog(topui, ex.getMessage());
                Logger.getLogger(NewResource.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        String parent = file.getParent();
        if (parent != null) {
            AppPreferences.glossaryDir = parent;
        }
        // if glossary is inside resources dir take relative path
        String resourcePath = null;
        try {
            resourcePath = file.toURI().toURL().getPath();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        // Inside the package resources folder, the path is stored relative to packagePath with %20
        // turned back into spaces. With packagePath /app/ and the file /app/resources/My
        // Gloss.txt, the URL path /app/resources/My%20Gloss.txt becomes resources/My Gloss.txt.
        // Elsewhere the plain path is kept, with a separator added for folders.
        if (resourcePath != null && resourcePath.startsWith(AppPreferences.packagePath + "resources")) {
            resourcePath = resourcePath.substring(AppPreferences.packagePath.length());
            resourcePath = resourcePath.replaceAll("%20", " ");
        } else {
        // is standard path keep it
            resourcePath = file.getPath();
            if (file.isDirectory()) {
                resourcePath += AppPreferences.fs;
            } // add .txt to a missing file without extension
            else if (!file.exists() && resourcePath.indexOf('.') == -1) {
                resourcePath += ".txt";
            }
        }
        String title;
        if (isNew) {
            title = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).
                    getString("NEW GLOSSARY");
        } else {
            title = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).
                    getString("ADD GLOSSARY");
        }
        String rp = AppPreferences.packagePath + "forms/GlossaryAddResource";

        NewResource dlg = new NewResource(topui, title, rp, 9);
        // preselect (file) combobox
        dlg.chooseGlossary(resourcePath);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point ploc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + ploc.x, (frmSize.height - dlgSize.height) / 2 + ploc.y);
        dlg.setVisible(true);

        // if dialog is canceled  do not load resource
        boolean approve = dlg.approve;
        String s = dlg.infoPath;
        if (approve && s != null) {
            topui.getResourceLoader().prepareResources(s);

        }
    }

    
    /**
     * Reloads every open glossary from its source.
     */
    public void reloadGlossaries() {
        ResourceView rview = topui.getResourceView();
        List glossList = rview.getGlossaries();
        if (glossList != null && glossList.size() > 0) {
            for (Object object : glossList) {
                GlossaryResource g = (GlossaryResource)object;
                g.reloadGlossary();
            }
        }
    }
    
    /**
     * Reloads one glossary: the current tab when it is a glossary, otherwise the one picked in
     * chooseGlossary, and resets the field afterwards. The join, import, merge, sort and remove
     * methods below follow the same steps.
     */
    private void reloadGlossary() {
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.reloadGlossary();
            glossary = null;
        }
    }
      private void joinGlossary() {
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.joinGlossary();
            glossary = null;
        }
    }

      private void importExcelGlossary() {
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.importExcel();
            glossary = null;
        }
    }

      private void mergeGlossaryTargets() {
          Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.mergeTargets();
            glossary = null;
        }
    }

    /**
     * type 0 sorts alphabetically and 1 sorts by length and then alphabet; any other value only
     * clears the field.
     */
    private void sortGlossary(int type) {
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        // type = 0: alphabetical sorting, type = 1: by length and alphabet
        if (glossary != null) {
            if (type == 0) {
                glossary.sort();
            } else if (type == 1) {
                glossary.sortByLengthAlphabet();
            }
            glossary = null;
        }
    }

    private void removeDuplicateEntries() {
           Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.removeDuplicates();
            glossary = null;
        }
    }

     private void removeSourceEqualsTargetEntries() {
           Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.removeSourceEqualsTarget();
            glossary = null;
        }
    }

    /**
     * Edit resource information
     * @param ipath path to info file
     */
      public void editResourceInfo(final String ipath) {
        // Edits an info file with NewResource in mode -1 and rebuilds the Resources menu on
        // approval.
        NewResource dlg = new NewResource(topui, ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).
                getString("RESOURCE INFORMATION"),
                ipath, -1);

        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

        // if dialog is approved refresh related menu
        if (dlg.approve) {
            refreshResourceMenu();
        }

    }

    /**
     * Edit resource information and update the glossary menu
     * @param ipath path to info file
     */
      public void editGlossaryInfo(final String ipath) {
        // Same dialog as editResourceInfo, but approval rebuilds the glossary menu from scratch.
        NewResource dlg = new NewResource(topui, ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).
                getString("RESOURCE INFORMATION"),
                ipath, -1);

        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

        // if dialog is approved refresh glossary menu
        if (dlg.approve) {
             glossaryMenu.removeAll();
             setGlossaries(new File(AppPreferences.packagePath + "infos/resources"), glossaryMenu, 0);
        }

    }
     /**
     * Refresh resources menu
     */
    public void refreshResourceMenu() {
        // Rebuilds the Resources menu in the same order as createResourcesMenu. The memories
        // submenu is refreshed only if it was created at startup, so a memories folder made later
        // does not appear.
        libraryMenu.removeAll();

      // start with memories menu if it exists
        if (transMenu != null) {
            transMenu.removeAll();
            setMemories(new File(AppPreferences.packagePath + "infos/memories"), transMenu, 0);
            libraryMenu.add(transMenu);
        }
        libraryMenu.addSeparator();

        setResources(new File(AppPreferences.packagePath + "infos/resources"), libraryMenu, 0);
    }
 
    /**
     * Registers an external editor document as both the fallback translatable and the office
     * resource. t must also be a Resource, because it is cast to one.
     */
    public void setExternalTranslatable(Translatable t) {
        translatable = t;
        addTranslatable(t);
        ooResource = (Resource) t;
    }

    public Translatable getExternalTranslatable() {
        return translatable;
    }

    public boolean isLibreOfficeAvailable() {
        if (ooResource != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the word at the caret and can select it; returns null for an empty document. For
     * languages without word separators a single character is taken: the one before the caret, or
     * the first one when the caret is at 0, so abc with the caret at 2 gives b. Otherwise the word
     * around the caret is used, or the previous word when that is blank and the caret is not at
     * the start.
     */
    public String getWordAtCaretPosition(JTextComponent pane, boolean selectWord) {
        String word = null;
        int cpos = pane.getCaretPosition();
        try {
            Document doc = pane.getDocument();
            int len = doc.getLength();
            // do not try anything on empty text
            if (len == 0) {
                return null;
            }
            String all = doc.getText(0, len);
            // languages without word separators: take a single character
            if (AppPreferences.noWordSeparatorSourceLanguage) {
                int start;
                int end;
                if (cpos == 0) {
                    start = 0;
                    end = 1;
                } else {
                    start = cpos - 1;
                    end = cpos;
                }
                word = all.substring(start, end);
                if (selectWord) {
                    pane.setSelectionStart(start);
                    pane.setSelectionEnd(end);
                }
                return word;
            }
            int start = Utilities.getWordStart(pane, cpos);
            int end = Utilities.getWordEnd(pane, cpos);
            word = all.substring(start, end).trim();
            if (word.length() == 0 && cpos > 0) {
                int ppos = Utilities.getPreviousWord(pane, cpos);
                start = Utilities.getWordStart(pane, ppos);
                end = Utilities.getWordEnd(pane, ppos);
                word = all.substring(start, end).trim();
            }
            if (word != null && selectWord) {
                pane.setSelectionStart(start);
                pane.setSelectionEnd(end);
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
        return word;
    }

    /**
     * Searches the box text, or the source pane text with tags parsed when the box is empty, in
     * the current find mode. The active resource is passed when there is one, otherwise the
     * current tab's resource, and no replacement is made.
     */
    public void searchDefaulScope() {
        Object o = findCombo.getSelectedItem();
        String s = null;
        if (o != null) {
            s = o.toString();
        }
        // if find field is empty take the source pane text
        if (s == null || s.length() == 0) {
            s = topui.getSourcePane().getText();
            s = XMLHelper.parseTags(s);
        }
        // proceed with search
        if (s != null && s.length() > 0) {
            String r = null;
            Resource res = topui.getActiveResource();
            if (res == null) {
                res = tview.getCurrentResource();
            }
            lookUpResource(s, r, res);
        }

    }

    /**
     * Entry point for the find-at-cursor buttons and shortcuts. The query is the lookup box text
     * when the box has focus, else the selection, else the word at the caret (which gets
     * selected), else the box's current item; it is stripped of tags and put in the box. Negative
     * modes except -4 are handled here: -1 default scope, -2 desktop, -3 AI and MT, -5 find in
     * page, and other negatives do nothing more. All other modes run lookUpResource with findMode
     * set for that one call.
     */
    public void search(int mode) {
        // at first, check for search term
        JTextComponent textComp = topui.getFocusedTextComponent();
        // check if look up box has focus
        String s;
        String prop = (String)textComp.getClientProperty("type");
        if (prop != null && prop.equals("searchfield")) {
            s = textComp.getText();
        } else {// return selected text
            s = textComp.getSelectedText();
        }
        // try the word at the caret
        if (s == null || s.length() == 0) {
            s = getWordAtCaretPosition(textComp, true);
            // if no word found, take the look up box
            if (s == null || s.length() == 0) {
                //try text pattern as last resort
                s = (String) findCombo.getSelectedItem();
            }
        }
        // if  selected text found, perform search
        if (s != null && s.length() > 0) {
        // store look up history
            s = XMLHelper.parseTags(s);
            getLookUpBox().setSelectedItem(s);
            if (mode < 0 && mode != -4) {
                if (mode == -1) {
                    searchDefaulScope();
                } else if (mode == -2) {
                    searchDesktop(s);
                } else if (mode == -3) {
                    translateAIService(s);
                    translateMTSelection(s);
                } else if (mode == -5) {
                    findInWebResources(s);
                }
            } else {

                String r = null;
                Resource res = topui.getActiveResource();
                if (res == null) {
                    res = topui.getTabView().getCurrentResource();
                }
                int m = getFindMode();
                // modify find mode for single action
                setFindMode(mode);
                lookUpResource(s, r, res);
                // reset find mode 
                setFindMode(m);
            }
        }
    }

    /**
     * Searches or replaces in the bound office document, when one is bound.
     */
    public void searchInLibreOffice(String query, String replace) {
        if (ooResource != null) {
            ooResource.search(query, replace);
        }
    }
    
/** Is used to guide the search to desktop programs
     *  outside the app for a user-entered search term
     * 
     *  @param query The search term put in place of {} in the configured command
     * 
     */
    public void searchDesktop(String query) {
        
        // Runs the configured desktop search command with the query. The command is split into
        // quoted strings and runs of non-space characters, and {} in each part is replaced by the
        // query. So tool --find {} with the query cat runs tool, --find and cat as separate
        // arguments, with no shell involved.
        String com = AppPreferences.desktopSearchTool;
        if (com.length() == 0)
            return;
        
        List list = new ArrayList();
        Pattern p = Pattern.compile("\".+?\"|[^ ]+");
        Matcher m = p.matcher(com);
        int j = 0;
        boolean shell = false;
        while (m.find()) {
            String s = m.group();
            if (j == 0) {
                if ( s.startsWith("/bin/sh")) {
                    shell = true;
                    
                } 
            } else if (shell && j == 2) {
                // For a command starting with /bin/sh, everything from the third part to the end
                // is taken as the script: outer quotes are removed, {} becomes "$1", and sh and
                // the query follow as $0 and $1. /bin/sh -c "grep -r {} notes" with cat becomes
                // /bin/sh, -c, grep -r "$1" notes, sh, cat.
                s = com.substring(m.start());
                
                if (s.startsWith("\"") && s.endsWith("\"")) 
                    s = s.substring(1, s.length() -1);
                 
                //the search term is handed to the shell script as its first
                //positional parameter, so it is never parsed as shell syntax
                s = s.replace("\"{}\"", "{}").replace("'{}'", "{}").replace("{}", "\"$1\"");
                
                list.add(s);
                list.add("sh");
                list.add(query);
                break;

            } 
            
            s = s.replace("{}", query);
            
            list.add(s);
            j++;
        }
        
        String[] command = new String[list.size()];
        
        for (int i = 0; i < list.size(); i++) {
            
            Object object = list.get(i);
            command[i] = object.toString();
            
        }
      
        // Without the terminal tool, the command runs as a separate process. Otherwise it runs in
        // the terminal tab, which is created on first use and brought to the front on later calls.
        if (!AppPreferences.terminalTool) {
            try {
                //system commands to run as program from outside the app; nothing reads their output, so it is
                //discarded rather than left to fill a pipe and stall the command
                new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            } catch (IOException io) {
                io.printStackTrace();
            }
        } 
        else {
            if (terminal == null)
                openTerminal();
            else
                topui.getTabView().selectTab("DST");
            
            terminal.runCommand(command, query);
            
        }
          
    }
    
    
/** Copies the search results extracted from the system output to a
 *   text document in the application
 * 
 *  @param extractedResults A set of search results extracted from the system output
 *  @param name Name of the document tab
 */
    public void showExtractedSearchResults(Set extractedResults, String name) {
        
        // Writes the results one per line into the tab called name, replacing its text, or into a
        // new text document with that name. The caller's set is emptied once the text is built,
        // and nothing happens for a null or empty set.
        if (extractedResults != null && extractedResults.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = extractedResults.iterator();
            while (it.hasNext()) {
                sb.append(it.next()).append('\n');
            }
            
            extractedResults.clear();
            
            Resource res;
            
            boolean b = tview.tabExists(name);
           
            if (b) {
                tview.selectTab(name);
                res = tview.getCurrentResource();
            }
            else {
                res = topui.getResourceView().newTextDocument(name); 
            }
            
            if ( res != null && res instanceof TextDocument) {
                TextDocument tres = (TextDocument)res;
                try {
                    Document doc = tres.getDocument();
                    
                    if (doc.getLength() > 0) 
                    	doc.remove(0, doc.getLength());
                    tres.getDocument().insertString(0, sb.toString(), null);
                } catch (BadLocationException ex) {
                    Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
        }
        
    }
     
 /** Shows a dialog for choosing the glossary to be used.
 */
    private void chooseGlossary() {
        
        // Shows a modal list of the open glossaries and returns when it closes; with no glossaries
        // it returns at once. Clicking a glossary stores it in the glossary field, read-only ones
        // are disabled, and Cancel leaves the field as it was. Callers read the field right after
        // this returns, which works because the modal dialog blocks until it closes.
        if (glossaries == null || glossaries.isEmpty()) return;
         final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("GLOSSARIES"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        JScrollPane scroll = new JScrollPane(panel); 
        scroll.getVerticalScrollBar().setUnitIncrement(10); 
        scroll.setOpaque(false); 
        scroll.getViewport().setOpaque(false);
        // More than 20 glossaries get a fixed 500 x 500 scroll area; fewer are shown at full size.
        if (glossaries.size() > 20) scroll.setPreferredSize(new Dimension(500, 500));
        
        dialog.add(scroll);
        Iterator i = glossaries.iterator();
        while (i.hasNext()) {
            GlossaryResource g = (GlossaryResource) i.next();
            JButton button = new JButton(g.getName());
            if (g.isReadOnly()) button.setEnabled(false);
            button.putClientProperty("glossary", g);
            button.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    JButton button = (JButton) e.getSource();
                    glossary = (GlossaryResource) button.getClientProperty("glossary");
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            button.setHorizontalAlignment(SwingConstants.LEFT);
            button.setFont(button.getFont().deriveFont(Font.BOLD));
            panel.add(button);
        }  
        JButton cancelButton = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("CANCEL")) {
            public void actionPerformed(ActionEvent a) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });  
        cancelButton.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(cancelButton);
        // Component 0 is the first glossary button, which requests focus.
        JButton button = (JButton) panel.getComponent(0);
        button.requestFocusInWindow();

        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width  - dlgSize.width)  / 2 + loc.x, 
                           (frmSize.height - dlgSize.height) / 2 + loc.y);
          
        dialog.pack();
        dialog.setVisible(true);
    }
    
    
 /** Creates popup menu for the 'paste from clipboard' feature.
 *   @see setClipboardSensitive(boolean)
 *   @see #showClipboardSelectionPopUp
 */ 
    private void setPopup() {
       // Items are removed whenever the popup hides or is cancelled, so each showing starts empty
       // and is refilled from the clipboard history.
       pop = new GridPopupMenu();   
       pop.setBorder(BorderFactory.createRaisedBevelBorder());

       pop.setGrid(AppPreferences.backGrid); 
       pop.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
                pop.removeAll();
            }
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
                pop.removeAll();
            }
       });   
    }

/** Shows popup menu with clipboard contents
 *  @see setPopup
 */     
    public void showClipboardSelectionPopUp(Component comp, int x, int y) {
        
        // Lists the clipboard history as menu items with the digit shortcuts 1 to 9, and 0 for the
        // tenth entry. Each item shows at most 400 characters followed by ..., with newlines
        // turned into spaces, but its action command keeps the full text. Nothing is shown unless
        // the history exists and has entries.
        if (pop == null) 
            setPopup();

        int no = 0;

        Font f = topui.getSourcePane().getFont(); 
        float fs = 12.0f;

        if (clipboadList != null) {

            for (Iterator it = clipboadList.iterator(); it.hasNext();) {
                no += 1;

                String key = it.next().toString();

                JMenuItem item = new JMenuItem(new AbstractAction(key){
                    public void actionPerformed(ActionEvent a) {
                        //send the chosen clipboard entry to the
                        //target set in the preferences
                        String com = a.getActionCommand();
                        
                        // Target 0 puts the text in the lookup box; 2 and 4 both hand it to the
                        // target view's grabSelection; 1 translates it as a segment through the
                        // memory view; 3 adds it as a selected word in the source view. Other
                        // values do nothing.
                        if (AppPreferences.clipboardTarget == 0) {
                            getLookUpBox().setSelectedItem(com);
                            
                        } else if (AppPreferences.clipboardTarget == 2) {
                            topui.getTargetView().grabSelection(com);
                        } 
                        else if (AppPreferences.clipboardTarget == 4) {
                            topui.getTargetView().grabSelection(com);
                        } 
                        else if (AppPreferences.clipboardTarget == 1) {
                            
                            MemoryView mv = topui.getMemoryView();
                            mv.translateSegment(com, null, null, null, false);
                            
                        } 
                        else if (AppPreferences.clipboardTarget == 3) {
                            topui.getSourceView().addSelectedWord(com, false);
                        }
                            
                        
                         
                    }
                });

                // no counts from 1 to 10, and 10 wraps to 0 so that forDigit gives the digit key
                // 0.
                if (no == 10) {
                    no = 0;
                }

                char sh = Character.forDigit(no, 10);
                item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                
                item.setActionCommand(key);
               
                int max = 400;
                if (key.length() > max)
                    key = key.substring(0, max) + "...";

                //replace all newline characters in the clipboard text for display as menu items
                key = key.replaceAll("\n", " ");

                item.setText("<html><body width=800>" + key + "</body></html>");

                item.setFont (f.deriveFont(fs));
              
                pop.add(item);
            }
            if (pop.getComponentCount() > 0)
                pop.show(comp, x, y);
        }

    }

/** 
 * Adds to a list of most recent clipboard entries
 * @see ClipboardHandler
 */
    public void addToClipboardHistory(String key) {
        
        // Puts the newest entry at the front and drops the eleventh, keeping ten; the same text
        // can appear more than once. Does nothing while clipboard sensitivity is off.
        if (clipboadList != null) {

            clipboadList.add(0, key);

            if (clipboadList.size() == 11 ) {
                clipboadList.remove(10);
            }
        }
    }

/** 
 * Imports the text in the system clipboard into a new source text document.
 */
    public void importClipboardText() {
        
        // Reads plain text from the system clipboard and opens it in a new source text document
        // with the caret at the start. Errors while reading are ignored, and an empty or non-text
        // clipboard does nothing.
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clip = tk.getSystemClipboard();
        String imp = null;
        
        try {
                Transferable cntnts = clip.getContents(null);

                if (cntnts == null) return;

                if (cntnts.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    imp = (String)cntnts.getTransferData(DataFlavor.stringFlavor);
                }
        } catch(Exception ex) {}
        
        if (imp == null || imp.length()== 0) return;
        
        final String importString = imp;
       // Source editor is updated.
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String SOURCE_TEXT = ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("SOURCE TEXT");
                TextDocument tr = newTextDocument(SOURCE_TEXT);
                JTextComponent sourcePane = tr.getTextPane(); 
                if (sourcePane != null) {
                    Document doc = sourcePane.getDocument();
                    try {
                        doc.insertString(0, importString, null);
                    } catch (BadLocationException ex) {
                        Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    sourcePane.setCaretPosition(0);
                }
            }
        });
        
    }
      
/** Binds or unbinds the external editor chosen in the preferences.
*   
*/
    public void bindExternalEditor(boolean state) {
        // Stops any running bind script first. Turning on clipboard binding clears the clipboard
        // with the handler as owner, so the handler is told when another program replaces the
        // contents. The three named web translator modes bind the matching MT page if it is open
        // and return early, which skips the target view binding. Turning off clipboard binding
        // clears the clipboard with no owner.
        Browser.stopBindScript();
        if (state) {
            if (AppPreferences.editorBinding.equals("Clipboard binding")) {
                AppPreferences.clipboardSourceSegment = false;
                //Clear old clipboard contents  
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                StringSelection ss = new StringSelection("");
                clipboardHandler = getClipboardHandler();
                clipboard.setContents(ss, clipboardHandler);
            } else if (AppPreferences.editorBinding.equals("DeepL")) {
                WebResourceFX wr = getMTWebResource("https://www.deepl.com/translator");
                if (wr != null)
                    wr.bindWebpageEditor();
                return;
            } else if (AppPreferences.editorBinding.equals("Google Translate")) {
                WebResourceFX wr = getMTWebResource("://translate.google.com");
                if (wr != null)
                    wr.bindWebpageEditor();
                return;
            } else if (AppPreferences.editorBinding.equals("Bing Translator")) {
                WebResourceFX wr = getMTWebResource("https://www.bing.com/translator");
                if (wr != null)
                    wr.bindWebpageEditor();
                return;
            }
        } else {
            if (AppPreferences.editorBinding.equals("Clipboard binding")) {
                //Clear old clipboard contents when binding is turned off
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                StringSelection ss = new StringSelection("");
                clipboard.setContents(ss, null);
            }
        }
        topui.getTargetView().bindExternalEditor(state);
    }
    
/** Activates clipboard feature to import a source or update the 
* target text pane automatically 
* @see translator.TargetView.grabSelection
*/
    public void setClipboardSensitive(boolean state) {
        
        // true clears the clipboard with the handler as owner and starts an empty history with a
        // new popup. false clears it with no owner and drops both.
        Toolkit tk = null;
        tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard  = tk.getSystemClipboard(); 
        
        if (state) {
            StringSelection ss = new StringSelection("");
            clipboardHandler = getClipboardHandler();
            clipboard.setContents(ss, clipboardHandler);
        

            clipboadList = new ArrayList(10);
            setPopup();

        } else {
            StringSelection ss = new StringSelection("");
            clipboard.setContents(ss, null);

            clipboadList = null;
            pop = null;
            
        }
    }
    
/** Automatic copy of the target text to the clipboard
*/
    
    public void addTargetToClipboard(String target) {
        
        // Puts the target text on the clipboard with the handler as owner. The count grows before
        // the limit check, so refused calls are counted too. An existing handler is told through
        // setTargetOut(true) before the contents change.
        clipboardCount++;
        
        if (reachedTrialVersionClipboardLimit())
            return;

        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard  = tk.getSystemClipboard(); 
        StringSelection ss = new StringSelection(target);
        if (clipboardHandler != null)
            clipboardHandler.setTargetOut(true);

        clipboardHandler = getClipboardHandler();

        clipboard.setContents(ss, clipboardHandler);
    }

/** Automatic copy of the target text as HTML to the clipboard
*  
*/
    public void addHTMLTargetToClipboard(String target) {
        
        // Same as addTargetToClipboard, but the text is wrapped in html tags and offered only as
        // HTML.
        clipboardCount++;
        
        if (reachedTrialVersionClipboardLimit())
            return;
        
        target = "<html>" + target + "</html>";

        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard  = tk.getSystemClipboard(); 
        Transferable ss = getHTMLTransferable(target);
        if (clipboardHandler != null)
            clipboardHandler.setTargetOut(true);

        clipboardHandler = getClipboardHandler();

        clipboard.setContents(ss, clipboardHandler);
    }

    
        /**
         * Copies text with no owner, so no handler is told when it is replaced. An existing
         * handler gets setStringOut(true) first.
         */
        public void addStringToClipboard(String source) {
        
        clipboardCount++;
        
        if (reachedTrialVersionClipboardLimit())
            return;
        
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard  = tk.getSystemClipboard(); 
        StringSelection ss = new StringSelection(source);
        if (clipboardHandler != null)
            clipboardHandler.setStringOut(true);

        clipboard.setContents(ss, null);
    }
        
    /**
     * Takes the clipboard text and then empties the clipboard, so each text is returned only once.
     * Returns null for an empty, blank or non-text clipboard, and errors are ignored.
     */
    public String getClipboardContext() {
     
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clip = tk.getSystemClipboard();
        String imp = null;
        
        try {
                Transferable cntnts = clip.getContents(null);

                if (cntnts == null) return null;

                if (cntnts.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    imp = (String)cntnts.getTransferData(DataFlavor.stringFlavor);
                    StringSelection ss = new StringSelection("");
                     if (clipboardHandler != null)
                        clipboardHandler.setStringOut(true);
                   clip.setContents(ss, null);
                }
                
            } catch(Exception ex) {}
        
        if (imp != null && imp.trim().length() > 0) {
            return imp;
        }
        
        return null;
    }
        
/** Copies the given text to the clipboard without a clipboard owner.
* @param source Text to be copied to the clipboard
*
*/        
    public void copySystemIDToClipboard(String source) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard  = tk.getSystemClipboard(); 
        StringSelection ss = new StringSelection(source);
     
        if (clipboardHandler != null)
            clipboardHandler.setStringOut(true);

        clipboard.setContents(ss, null);
    }
    
        
/** Get a transferable that offers the string only as the HTML flavor.
*/     
    private Transferable getHTMLTransferable(final String s) {
        // Offers the string under a single flavor, text/html with class String, matched by exact
        // MIME string. getTransferData returns the string whatever flavor is requested.
        Transferable ss = new Transferable() {

            public boolean isDataFlavorSupported(DataFlavor flavor) {
               if (flavor.getMimeType().equals("text/html;class=java.lang.String"))
                    return true;
                else
                    return false;
            }

            public DataFlavor[] getTransferDataFlavors() {
                try {
                    return new DataFlavor[]{new DataFlavor("text/html;class=java.lang.String")};
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                return s;
            }

        };

        return ss;
    }

/** Create a ClipboardHandler only when requested 
 * 
 * @return ClipboardHandler
 */    
    public ClipboardHandler getClipboardHandler() {
        // Returns the stored handler when there is one; otherwise returns a new handler that is
        // not stored here, and callers assign it to clipboardHandler themselves.
        if (clipboardHandler != null)
            return clipboardHandler;
        
        return new ClipboardHandler(topui);
    }
    
/** Change fonts of resource window components
* 
* @param font The font to set
*/
    public void setResourcesFont(Font font) {
        // Applies the font to every glossary pane and local memory pane, which must exist. It then
        // applies it to the panes of the MT engines, the web services and the chat object, where
        // those objects and panes are set.
        List gs = getGlossaries();
        Iterator iterator  = gs.iterator();
        while (iterator.hasNext()) {
            GlossaryResource next = (GlossaryResource)iterator.next();
            JTextPane pane = next.getGlossaryPane();
            pane.setFont(font);
        }

        MemoryView mv = topui.getMemoryView();

        List ms = mv.getLocalMemories();
        iterator = ms.iterator();
        while (iterator .hasNext()) {
            Memory next = (Memory)iterator.next();
            JTextPane pane = next.getMemoryPane();
            pane.setFont(font);
        }

        if (mt != null) {
           JTextComponent pane = mt.getMTPane();
           if (pane != null)
               pane.setFont(font);
        }
        if (mt2 != null) {
           JTextComponent pane = mt2.getMTPane();
           if (pane != null)
               pane.setFont(font);
        }
        if (mt3 != null) {
           JTextComponent pane = mt3.getMTPane();
           if (pane != null)
               pane.setFont(font);
        }
        if (mt4 != null) {
           JTextComponent pane = mt4.getMTPane();
           if (pane != null)
               pane.setFont(font);
        }
        if (mt5 != null) {
           JTextComponent pane = mt5.getMTPane();
           if (pane != null)
               pane.setFont(font);
        }
        if (mt6 != null) {
           JTextComponent pane = mt6.getMTPane();
           if (pane != null)
               pane.setFont(font);
        }
        if (mt7 != null) {
           JTextComponent pane = mt7.getMTPane();
           if (pane != null)
               pane.setFont(font);
        }
        if (mt8 != null) {
           JTextComponent pane = mt8.getMTPane();
           if (pane != null)
               pane.setFont(font);
        }
        if (proz != null) {
           JTextComponent pane = proz.getResourcePane();
           if (pane != null)
               pane.setFont(font);
        }
        if (tmTown != null) {
           JTextComponent pane = tmTown.getResourcePane();
           if (pane != null)
               pane.setFont(font);
        }
        if (linguist != null) {
           JTextComponent pane = linguist.getChatPane();
           if (pane != null)
               pane.setFont(font);
        }
    }
    
    
   
/** Speaks a piece of text
*/
    public void speak (String s) {
           
        // chatGPTSpeak -1 turns speech off, 0 uses the speech service and 1 uses the chat object,
        // each only when that object exists.
        if (AppPreferences.chatGPTSpeak == -1) return;
        
        if (amazonTTS != null && AppPreferences.chatGPTSpeak == 0) {
            amazonTTS.talk(s);
        
        } else if (linguist != null && AppPreferences.chatGPTSpeak == 1) {
            linguist.talk(s);
        }
        
    }
    
/** Speaks selected text in the focused text pane
*/
    public void speakSelectedText() {
        
        // Picks the text to speak: selected words in the source view, else the focused component's
        // selection, else its whole text, else the source pane text. Tags are stripped. The speech
        // service is used when chatGPTSpeak is 0 and the service exists; otherwise the chat object
        // speaks if it exists.
        String s = topui.getSourceView().getSelectedWords();
        
        if (s == null) {            
            JTextComponent  pane = topui.getFocusedTextComponent();
            s = pane.getSelectedText();
            if (s == null) {
                s = pane.getText();
                if (s.length() == 0)
                    s = topui.getSourcePane().getText();
            }
        }

        if (s != null && s.trim().length() > 0) {
            
            String q = XMLHelper.parseTags(s);
       
            if (q.length() > 0) {
                if (amazonTTS != null && AppPreferences.chatGPTSpeak == 0) {
                    amazonTTS.talk(q);

                } else if (linguist != null) {
                    linguist.talk(q);
                }
             }
        }  
    }
    
   /**
    * Shows the limit message with two buttons. Only the first, at index 0, acts: it opens the
    * purchase address in the browser. Closing the dialog or choosing the second button does
    * nothing more.
    */
   private void showTrialVersionLimitMessage(String message) {
        String s = "Trial Version Limit";
        String buy = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("PURCHASE LICENSE");
        String cont = "Continue to use free version, with limits";
        Object[] options = {buy, cont};
        int i = JOptionPane.showOptionDialog(topui, message, s, JOptionPane.YES_NO_OPTION, 
                JOptionPane.INFORMATION_MESSAGE, null, options, buy);
        if (i == 0) {
            try {
                URI uri = new URI(AppPreferences.purchase_url);
                topui.getResourceView().browse(uri);

            } catch (URISyntaxException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
   }
   
   
     /**
      * Callers increment clipboardCount before calling this, so with a limit of 5 the fifth copy
      * is the first refused. The message appears once per session, and later refusals are silent.
      */
     boolean reachedTrialVersionClipboardLimit() {
         if (AppPreferences.isTrialVersion && clipboardCount >= AutoClipboardLimit) {
             
            if (!clipboardTrialMessageShown) {
                String message = "The free version of Lingo Bench enables the automatic copy to clipboard\n" +
                        "a limited number of times in one session. You have reached this limit.\n" +
                        "To unlock the program for use without the limit, it is necessary to purchase a license file from the lingobench.example website.";

                showTrialVersionLimitMessage(message);
                clipboardTrialMessageShown = true;
            }
            return true;
        }
         return false;
     }
}
