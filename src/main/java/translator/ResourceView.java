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

/**
 * Builds the search toolbars and their buttons, holds the default resource, and sets usage limits
 * from the launch count. Lookup glossaries live in a list handed to AssembleParser.
 */
public class ResourceView {

    private MainView topui;
    private JToolBar searchBar;
    private JMenu libraryMenu;
    private JMenu glossaryMenu;
    private JMenu transMenu;
    private TabView tview;

    private Resource resource;
    private Resource ooResource;

    private GlossaryResource glossary;

    private List glossaries;

    private List webresources;

    private HashMap translatables;

    private Translatable translatable;

    private Spellcheckable spellcheckable;

    private ClipboardHandler clipboardHandler;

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

    private JComboBox findCombo;
    private int findMode;

    private List clipboadList;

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

    GlossaryNewEntryEditor glossaryNewEntryEditor;

    private boolean mergeGlossaries;

    private GlossaryTip glossaryTip;

    public static int uniqueResourceID;

    /**
     * Set once in the constructor from AppPreferences.launchNumber and not changed anywhere in
     * this class.
     */
    private int MTLimit;
    private int AutoClipboardLimit;

    int mtcount = 0;
    int webMTcount = 0;
    boolean mtTrialMessageShown = false;

    int clipboardCount = 0;
    boolean clipboardTrialMessageShown = false;

    int transferMTCount = 0;
    boolean transferMTTrialMessageShown = false;


    /**
     * Order matters here. tview and searchBar must be assigned before setSearchBox(), because its
     * button listeners read tview and it adds buttons to searchBar.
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

        shortcuts = new TextShortcuts(topui);

        findMode = AppPreferences.findMode;

        // usage limits shrink as the launch count grows
        MTLimit = 50;
        AutoClipboardLimit = 30;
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

        // The parser is given this very list instance. Add to or clear it in place rather than
        // assigning a new list, or the parser and this view stop seeing the same glossaries.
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
     * Returns null when the combo has no selected item. The combo is editable, so the item may be
     * text the user typed rather than a history entry.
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
     * Builds the lower search bar (back, forward, lookup box, close) and the find-at-cursor
     * buttons. Buttons added to searchBar appear in the order they are added.
     */
    private void setSearchBox() {

        String[] h = null;

        // History entries are stored joined by ";;", so "a;;b" gives ["a", "b"]. Trailing empty
        // entries are dropped by String.split, and a null or empty history gives an empty combo.
        if (AppPreferences.searchHistory != null && AppPreferences.searchHistory.length() > 0) {
            h = AppPreferences.searchHistory.split(";;");
        }
        if (h != null && h.length > 0) {
            findCombo = new JComboBox<>(h);
        } else {
            findCombo = new JComboBox<>();
        }

        KodoComboBoxUI ui = null;
        // On GTK the plain Metal UI is used and ui stays null. Every later setButtonColors call
        // must check for null, and the custom-colour branches are skipped entirely on GTK.
        if (AppPreferences.linuxGTK) {
            findCombo.setUI(new MetalComboBoxUI());
        } else {
            findCombo.setRenderer(new KodoComboBoxRenderer());
            ui = new KodoComboBoxUI();
            findCombo.setUI(ui);
            KodoGlowingBorder border = new KodoGlowingBorder();
            // This is an alpha of 180 out of 255, so the grey edges and the accent colour in the
            // glowing border are partly transparent.
            int t = 180;
            Color c = new Color(AppPreferences.iconsColor);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), t);
            border.setColors(new Color(200, 200, 200, t), new Color(200, 200, 200, t), color);
            findCombo.setBorder(border);
        }


        findCombo.setEditable(true);

        int max = Toolkit.getDefaultToolkit().getScreenSize().width;
        int boxwidth = max / 2 - 50;

        // The cast assumes the editable combo's editor component is a JTextField. If it were not,
        // it would fail with a ClassCastException.
        final JTextField lookUpTextField = (JTextField) findCombo.getEditor().getEditorComponent();
        lookUpTextField.putClientProperty("type", "searchfield");
        // getGraphics() returns null while the field is not yet displayable. The instanceof test
        // also covers that null case.
        Graphics g = lookUpTextField.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            //enable text antialiasing
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }

        lookUpTextField.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

        // A tbackground of 0 means no custom text colours are set, so the look-and-feel or theme
        // colours are kept.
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
                    // Selecting everything on focus means the next keystroke replaces the previous
                    // query instead of appending to it.
                    tcomp.selectAll();
                    topui.setFocusedTextComponent(tcomp);
                }
            }
        });

        lookUpTextField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent ke) {

                int kc = ke.getKeyCode();

                // Acting on key release fires once per Enter press, after the key is let go.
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
                // The navigation target has a fixed precedence: the open resource first, then the
                // open memory, and otherwise the project view.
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
                // Uses the same precedence as Back, moving forward instead.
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
        buttonFind.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.toggleQuickSearch();
            }
        });

        // The lower bar gets, in order: Back, Forward, the lookup box and the close button.
        JToolBar searchBar2 = topui.getSearchBar2();

        searchBar2.add(buttonPrevious);
        searchBar2.add(buttonNextP);
        searchBar2.add(findCombo);
        searchBar2.add(buttonFind);


        // Search scope codes used by these buttons: 0 resources, -3 machine translation, 4 and 5
        // project source and target, 2 and 3 memory source and target, -4 glossaries, 6 and 7
        // total recall source and target, -2 desktop search tool.
        KodoButton buttonResource = new KodoButton("Resources");
        buttonResource.setBackground(topui.getMainPanelBackgroundColor());
        buttonResource.setForeground(new Color(AppPreferences.toolBarsForeground));
        // The tooltip shows the localised action and scope plus the key combination stored under
        // the given shortcut id, for example "k72".
        buttonResource.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESOURCE") + " (" + Options.getShortcutComboString("k72") + ")");
        buttonResource.setName("Resource");
        buttonResource.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize * 2,
                AppPreferences.borderSize,
                AppPreferences.borderSize * 2, AppPreferences.borderSize));
        buttonResource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().search(0);
            }
        });
        searchBar.add(buttonResource);

        KodoButton buttonTM = null;
        // An engine slot of -1 means it is not configured. One machine translation button appears
        // if any of mt to mt8 is set, and the first set slot only decides the label.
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

        // Kept in a field and not added to searchBar here.
        buttonGlossarySearch = new KodoButton("Glossaries");
        buttonGlossarySearch.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR") + " > " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES") + " (" + Options.getShortcutComboString("k94") + ")");
        buttonGlossarySearch.setName("Glossaries");
        buttonGlossarySearch.setBackground(topui.getMainPanelBackgroundColor());
        buttonGlossarySearch.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonGlossarySearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().search(-4);
            }
        });

        // The total recall buttons are created now but added later, by
        // showTotalRecallSearchButtons().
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


        // The desktop search button appears only when a tool is set that is not just whitespace.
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
     * Can be called more than once. The check on buttonTRSourceSearch keeps both buttons from
     * being added twice, since they are always added together.
     */
    public void showTotalRecallSearchButtons() {
        if (searchBar.getComponentIndex(buttonTRSourceSearch) == -1) {
            searchBar.add(buttonTRSourceSearch);
            searchBar.add(buttonTRTargetSearch);
            // The bar is already on screen, so it must be laid out and repainted again for the new
            // buttons to show.
            searchBar.revalidate();
            searchBar.repaint();
        }
    }
}
