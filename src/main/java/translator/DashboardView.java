/*
 * Builds the dashboard panel that the main view hosts: a dark top strip with the language pair,
 * the project buttons and a recent-projects list, and a tabbed area of split panes holding
 * check-box lists of web resources, glossaries, translation memories, service switches and
 * database tables. Each check box carries its resource path in its component name or a Memory in a
 * client property. The gather methods read those boxes back into the resource loader, the
 * AppPreferences flags and the memory view just before a project is opened or created. Project
 * actions close the dashboard first and gather afterwards, so the panel objects must still hold
 * their boxes at that point. The add and replace flags build a reduced dashboard for adding a
 * document, in which the resource panels are never created and the three gather methods return at
 * once. Template export and import write the same check-box state into preference nodes and
 * rebuild the dashboard through the main view.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.plaf.basic.BasicToolBarUI;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.database.DatabaseView;
import translator.tmx.Memory;
import translator.ui.CTFocusTraversalPolicy;
import translator.ui.GridPanel;
import translator.ui.HTMLFormat;
import translator.ui.kodo.KodoBreathingPanel;
import translator.ui.kodo.KodoComboBoxRenderer;
import translator.ui.kodo.KodoComboBoxUI;
import translator.ui.kodo.KodoGlowingBorder;
import translator.ui.kodo.KodoTabbedPaneUI;
import translator.web.TMTown;
import translator.xliff.XliffFile;
import translator.xliff.XliffFileEditor;
import translator.xliff.XliffMenu;

public class DashboardView extends GridPanel {

    //TABBED PANE AND UI ELEMENTS
    private JTabbedPane jTab;
    /**
     * Dark strip that takes the place of the main view's tool bars while the dashboard is shown;
     * the constructor puts bar (language pair) and bar2 (project buttons) on it and adds it to the
     * north side of the main panel.
     */
    private KodoBreathingPanel toolbars;
    /**
     * Lists the database tables as check boxes whose text is the table name, and also carries the
     * shared Total Recall Memory under the client property "memory". It is built only in full
     * mode, so it is null while a document is being added.
     */
    private JPanel databasePanel;
    /**
     * Check boxes for web and image resources; each box's component name is the resource path that
     * gatherResources hands to the loader and exportTemplateNode writes into the template.
     */
    private JPanel resourcesPanel;
    /**
     * Memory check boxes. Index 0 is the project memory box, which the loops over this panel skip;
     * every box added by setMemories or setTM holds its Memory under the client property "tm", and
     * gathering and export read that Memory rather than the box name.
     */
    private JPanel segmentsPanel;
    /**
     * Glossary check boxes. Index 0 is the project glossary box; only boxes whose client property
     * "type" is "glossary" are gathered or exported, and for them the component name is the
     * glossary path.
     */
    private JPanel termsPanel;
    /**
     * Service switches. Boxes are recognised by component names of the form "API: ..." in
     * gatherResources, exportTemplateNode and disableOnlineServices, so a name changed in
     * setServices must be changed in those matches as well.
     */
    private JPanel apiSericesPanel;
    /**
     * Exists only when the loader reports recent projects. Combo item i, above the two trailing
     * open entries, corresponds to recentProjectsList index i, and the ENTER action and focus
     * policy test this field for null to know whether the Open button is shown.
     */
    private JComboBox recentProjectsCombo;
    /**
     * Source language names; its item listener writes the chosen code to AppPreferences.fileSLang
     * and to the project file's source-language attribute.
     */
    private JComboBox combo1;
    /**
     * Target language names, written to fileTLang and the target-language attribute by its own
     * listener.
     */
    private JComboBox combo2;
    private JButton langPairButton;
    
    /**
     * Full paths of the projects shown in the recent combo, kept index-aligned with the combo
     * items; entries must be added and removed from both together.
     */
    private List recentProjectsList;

    //IMPLEMENT PROJECT INTERFACE AND CORE
    private XliffFile projectFile;
    /**
     * Owning main view; the dashboard reaches the resource loader, memory view, resource view,
     * project view and database view through it.
     */
    private MainView topui;

    //MENU AND STATE
    private JMenuBar menuBar;
    /**
     * Creates or replaces the project file once a project configuration dialog is confirmed.
     */
    private XliffMenu xliffmenu;
    /**
     * True when the dashboard was opened to add a document to a project: the resource panels and
     * the Open button are not built, the gather methods return early and createProjectFile
     * receives the flag.
     */
    private boolean addingFile = false;
    /**
     * True when a document replaces the current one: the confirm paths call replaceProjectFile
     * instead of createProjectFile, and the Menu button is left off the strip.
     */
    private boolean replacingFile = false;

    /**
     * Language-pair bar placed first on the top strip.
     */
    private JToolBar bar;
    /**
     * Project bar with the Menu, New or Add, and Open buttons and the recent combo.
     */
    private JToolBar bar2;
    /**
     * Bar under the memories list.
     */
    private JToolBar barS;
    /**
     * Bar under the glossaries list.
     */
    private JToolBar barP;
    /**
     * Bar under the Total Recall table list; horizontal glue pushes the options button to its
     * right end.
     */
    private JToolBar barD;
    /**
     * Built only in full mode and null while a document is being added; the ENTER action reaches
     * it only when the recent combo exists, which also requires full mode.
     */
    private JButton goButton;
    private JButton newButton;
    /**
     * Opens the dashboard popup menu from a mouse-press listener rather than an action listener.
     */
    private JButton menuButton;
    /**
     * Set by the constructor: true only when alpha is -1, no texture image is set and GTK mode is
     * off.
     */
    boolean textColor;
    /**
     * When true, addGlossary's JavaFX path shows a folder chooser instead of the open or save file
     * choosers.
     */
    private boolean mergeGlossaries;

    /**
     * Splitpane Dashboard Resources.
     */
    private JSplitPane sp0;
    /**
     * Splitpane Resources.
     */
    private JSplitPane sp1;
    /**
     * Splitpane Segment memories and DB.
     */
    private JSplitPane sp2;
    /**
     * Splitpane Web resources and API Services.
     */
    private JSplitPane sp3;

    /**
     * Icon and text colour for the buttons on the three resource bars: black for themes other than
     * "Coffeehouse", light grey otherwise.
     */
    private Color barsFontColor;
    /**
     * Text colour for the resource check boxes, picked in the constructor from the brightness of
     * the panel background so labels stay readable on it.
     */
    private Color panelsFontColor;
    /**
     * True when no source language was saved. The New button and the New Project menu items then
     * show a prompt instead of starting a project, until a language listener clears the flag in
     * full mode.
     */
    private boolean firstRun = false;
    /**
     * Title of the first tab: the current project template's name without extension, or
     * "Resources" when there is none; createPopUpMenu leaves out the template with this name.
     */
    private String tabTitle = "Resources";
    

	/**
     * Dashboard view.
     */
    public DashboardView(MainView jowner, XliffMenu xliffmenu, XliffFile projFile, boolean add, boolean replace) {

        // The project XLIFF whose source-language and target-language attributes the two combos
        // keep up to date; the project dialogs later edit it and hand it to the XliffMenu.
        this.projectFile = projFile;

        this.topui = jowner;

        this.xliffmenu = xliffmenu;

        //setLayout properties
        this.setLayout(new BorderLayout());
        this.setName("Dashboard");

        //set borders layout sizes settings
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // Starts false and turns true only when alpha is -1, there is no texture image and GTK
        // mode is off.
        textColor = false;
        if (AppPreferences.alpha == -1 && AppPreferences.tBackgroundIm.length() <= 0 && !AppPreferences.linuxGTK) {
            textColor = true;
        }

        Color colorPanels;
        Color colorTitleBorder;
        KodoGlowingBorder borderPanels;
        Border borderBars;
        Color borderFontColor;
        String backgroundIm = null;
        String backgroundImCenter = null;
        Color barsColor;
        // A null theme falls into the else branch, so only a set theme other than "Coffeehouse"
        // gets the darkened panels, black bar text and white title rules.
        if (AppPreferences.themeDashboard != null && !AppPreferences.themeDashboard.equals("Coffeehouse")) {

            // Panels here take the main panel background passed through GridPanel.darker with
            // factor 0.9, while the else branch keeps that background unchanged.
            colorPanels = GridPanel.darker(topui.getMainPanel().getBackground(), 0.9d);

            barsFontColor = Color.BLACK;

            borderBars = BorderFactory.createEmptyBorder(5, 0, 5, 0);

            colorTitleBorder = Color.white;

            // Both branches build the same glowing border: two translucent greys plus the user's
            // icon colour at alpha 180, so the panel borders follow the icon colour preference.
            borderPanels = new KodoGlowingBorder();
            Color c = new Color(AppPreferences.iconsColor);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), 180);
            borderPanels.setColors(new Color(200, 200, 200, 180),
                                    new Color(200, 200, 200, 180), color);

            // In this theme the texture is used only when a panel image is set and the background
            // preference is -1; the other theme needs only the image preference.
            if (AppPreferences.pBackgroundIm.length() > 0 && AppPreferences.background == -1) {
                backgroundImCenter = AppPreferences.backgroundPath + "texture2.jpg";
            }

            borderFontColor = Color.BLACK;

            barsColor = GridPanel.darker(colorPanels, 0.9d);

        } else {

            colorPanels = topui.getMainPanel().getBackground();

            barsFontColor = Color.LIGHT_GRAY;

            borderBars = BorderFactory.createEmptyBorder(5, 0, 5, 0);

            colorTitleBorder = Color.GRAY;

            borderPanels = new KodoGlowingBorder();
            Color c = new Color(AppPreferences.iconsColor);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), 180);
            borderPanels.setColors(new Color(200, 200, 200, 180),
                                    new Color(200, 200, 200, 180), color);

            if (AppPreferences.pBackgroundIm.length() > 0) {
                backgroundImCenter = AppPreferences.backgroundPath + "texture.jpg";
            }

            borderFontColor = Color.WHITE;

            barsColor = GridPanel.darker(colorPanels, 0.7d);
        }


        // A texture path is only a candidate: the panel turns transparent and paints the image
        // only when the file exists, otherwise it keeps the solid colour set just below. URL and
        // read failures are logged and also leave the solid colour.
        if (backgroundImCenter != null) {
            try {
                File imaFile = new File(backgroundImCenter);
                if (imaFile.exists()) {
                    this.setTransparent(true);
                    this.setImage(imaFile.toURI().toURL());
                }
            } catch (MalformedURLException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        setBackground(colorPanels);

        // Weighted brightness of the panel background picks the check-box text colour. A
        // background of (60, 60, 60) gives 60*0.299 + 60*0.587 + 60*0.114 = 60, below 186, so
        // labels are white; (220, 220, 220) gives 220 and black labels.
        int grey = (int) (getBackground().getRed() * 0.299 + getBackground().getGreen() * 0.587 + getBackground().getBlue() * 0.114);
        panelsFontColor = (grey < 186) ? (Color.WHITE) : (Color.BLACK);

        grey = (int) (barsColor.getRed() * 0.299 + barsColor.getGreen() * 0.587 + barsColor.getBlue() * 0.114);

        Border border2 = BorderFactory.createEmptyBorder(0, 0, 0, 0);

        // In GTK mode the native tool bar UI is swapped for BasicToolBarUI with a horizontal
        // BoxLayout; all five bars below get the same treatment.
        bar = new JToolBar();
        if (AppPreferences.linuxGTK) {
            bar.setUI(new BasicToolBarUI());
            bar.setLayout(new BoxLayout(bar, BoxLayout.LINE_AXIS));
        }
        // bar and bar2 sit on the dark top strip, so they are transparent and borderless; the
        // three resource bars get the borderBars padding of five pixels above and below.
        bar.setBorder(border2);
        bar.setFloatable(false);
        bar.setOpaque(false);
        bar.setBackground(topui.getMainPanelBackgroundColor());

        bar2 = new JToolBar();
        if (AppPreferences.linuxGTK) {
            bar2.setUI(new BasicToolBarUI());
            bar2.setLayout(new BoxLayout(bar2, BoxLayout.LINE_AXIS));
        }
        bar2.setBackground(topui.getMainPanelBackgroundColor());
          bar2.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        bar2.setFloatable(false);
        bar2.setOpaque(false);

        barS = new JToolBar();
        if (AppPreferences.linuxGTK) {
            barS.setUI(new BasicToolBarUI());
            barS.setLayout(new BoxLayout(barS, BoxLayout.LINE_AXIS));
        }
        barS.setFloatable(false);
        barS.setOpaque(false);
        barS.setBorder(borderBars);

        barP = new JToolBar();
        if (AppPreferences.linuxGTK) {
            barP.setUI(new BasicToolBarUI());
            barP.setLayout(new BoxLayout(barP, BoxLayout.LINE_AXIS));
        }
        barP.setFloatable(false);
        barP.setOpaque(false);
        barP.setBorder(borderBars);

        barD = new JToolBar();
        if (AppPreferences.linuxGTK) {
            barD.setUI(new BasicToolBarUI());
            barD.setLayout(new BoxLayout(barD, BoxLayout.LINE_AXIS));
        }
        barD.setFloatable(false);
        barD.setOpaque(false);
        barD.setBorder(borderBars);

        // The mode flags are stored before any button or panel is built, since most of the
        // remaining constructor branches on them.
        addingFile = add;
        replacingFile = replace;

        // The drop target is set on the whole main view, not only on this panel, so a file dropped
        // anywhere on the window is routed to addSourceDocument.
        this.topui.setDropTarget(new DropTarget() {

            @Override
            public synchronized void drop(DropTargetDropEvent dtde) {

                // Stays null for rejected drops, for file lists that do not hold exactly one file
                // and when reading fails; only a non-null name starts a project at the end of the
                // handler.
                String fileName = null;

                try {
                    Transferable tr = dtde.getTransferable();
                    DataFlavor[] flavors = tr.getTransferDataFlavors();

                    // When the Transferable reports no flavors, the flavors of the drop event are
                    // used instead.
                    flavors = flavors.length == 0 ? dtde.getCurrentDataFlavors() : flavors;

                    // selectBestTextFlavor returns null when none of the flavors is text, as with
                    // a plain file list, and the first offered flavor is then used. An empty
                    // flavor array makes flavors[0] throw ArrayIndexOutOfBoundsException, which is
                    // caught below.
                    DataFlavor flavor = DataFlavor.selectBestTextFlavor(flavors);

                    flavor = flavor == null ? flavors[0] : flavor;

                    // Windows
                     DataFlavor Windows = DataFlavor.javaFileListFlavor;
                    // Linux
                     DataFlavor Linux
                    = new DataFlavor("text/uri-list;class=java.io.Reader");

                    // URI-list branch: the drop is read as text and only its first line is used,
                    // so when several URIs are dropped only the first file is taken.
                    if (flavor.equals(Linux)) {
                        dtde.acceptDrop(DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE);

                        BufferedReader read = new BufferedReader(flavor.getReaderForText(tr));

                        fileName = read.readLine();

                        if (fileName.startsWith("file://")) {
                            fileName = fileName.substring(7);
                        }

                        fileName = fileName.replace("%20", " ");
                        fileName = fileName.replace("+", "%2B");

    					//fix for Linux
                        if (fileName.length() > 9 && fileName.substring(0, 9).equals("localhost")) {

                            fileName = fileName.substring(9);
                        }

                        // URLDecoder turns each '+' into a space, which is why pluses were escaped
                        // to %2B first; the remaining %XX sequences are decoded as UTF-8.
                        fileName = URLDecoder.decode(fileName, "UTF-8");

                        read.close();
                        dtde.dropComplete(true);

                    } else if (flavor.equals(Windows)) {
                        // File-list branch: the drop must be accepted before getTransferData is
                        // called, and it is reported complete before the list is checked.
                        dtde.acceptDrop(DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE);

                        List<File> list = (List<File>) tr.getTransferData(flavor);

                        dtde.dropComplete(true);

                        // Only a single dropped file is used; dragging several files completes the
                        // drop but starts nothing.
                        if (list.size() == 1) {

                            File f = list.get(0);

                            fileName = f.getPath();
                        }

                    } else {
                        // Any other flavor is refused, and fileName stays null.
                        System.err.println("DnD Error");
                        dtde.rejectDrop();

                    }

                } catch (ArrayIndexOutOfBoundsException e) {
                    // Reached when the flavor array was empty; nothing is accepted and no project
                    // starts.
                    System.err.println("DnD not initalized properly, please try again.");
                } catch (java.io.IOException e) {
                    System.err.println(e.getMessage());
                } catch (UnsupportedFlavorException e) {
                    System.err.println(e.getMessage());
                } catch (ClassNotFoundException e) {
                    System.err.println(e.getMessage());
                }

                // The start is queued with invokeLater, so addSourceDocument and the dialogs it
                // may open run after the drop handler has returned.
                if (fileName != null) {
                    final File file = new File(fileName);
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            addSourceDocument(file);
                        }
                    });
                }
            }

        }); //added for drag and drop files on dashboard

        // The Open button exists only in full mode, where the recent-projects list can also exist.
        if (!addingFile) {
            goButton = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN")) {

                public void actionPerformed(ActionEvent event) {
                    
                    // With three recent projects the combo holds five items: index 3 ("Open
                    // project...") runs newProject(4, false), index 4 ("Open project folder...")
                    // runs newProject(4, true), and indexes 0 to 2 load recentProjectsList.get(i).
                    // A selected index of -1 does nothing.
                    if (recentProjectsCombo != null) {
                        int i = recentProjectsCombo.getSelectedIndex();
                        if (i != -1) {
                            if (i == recentProjectsCombo.getItemCount()-2) {
                                newProject(4, false);
                            } else if (i == recentProjectsCombo.getItemCount()-1) {
                                newProject(4, true);
                            } else {
                                String p = recentProjectsList.get(i).toString();
                                loadProjectFile(p);
                            }
                        }
                        
                    } else {
                        // No combo means the loader had no recent projects, so Open falls back to
                        // the same open-project path as the first trailing combo entry.
                        newProject(4, false);
                    }



                }

            });
            goButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN A RECENT PROJECT"));
            goButton.setOpaque(false);
            goButton.setFocusPainted(false);

            // Button text is raised to at least 18 points; a font that is already larger is kept.
            Font bfont = goButton.getFont();
            float bsize = bfont.getSize2D();
            if (bsize < 18.0f) {
                goButton.setFont(goButton.getFont().deriveFont(18f));
            }

            goButton.setForeground(Color.white);
            goButton.setBorder(new EmptyBorder(4, 12, 4, 12));
            // The icon is drawn 4 points larger than the button font, in white to match the text
            // on the dark strip.
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_BOOK_OPEN_PAGE_VARIANT, goButton.getFont().getSize() + 4, Color.WHITE);
            goButton.setIcon(ficon);
            goButton.setName("DashboardOpenRecent");

        }
        
        String buttonText;
        String buttonName;

        if (!addingFile) {
            // Both branches use the same label; what differs is firstRun, which turns on when no
            // source language has been saved, so the first project waits for a language pair.
            if (AppPreferences.fileSLang != null && AppPreferences.fileSLang.length() > 0) {
                 buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW");
            } else {
                buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW");
                firstRun = true;
            }
            buttonName = "NewProject";
        } else {
            // Adding and replacing share the component name "AddDocument" and differ only in the
            // label.
            if (!replacingFile) {
                 buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD DOCUMENT");
            } else {
                 buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE DOCUMENT");
            }
            buttonName = "AddDocument";
        }

        newButton = new JButton(new AbstractAction(buttonText) {

            public void actionPerformed(ActionEvent event) {

                // While firstRun is set the button only prompts; otherwise it goes to newProject
                // mode 0, which opens the document chooser through addDocument.
                if (!firstRun) {

                    if (!addingFile) {
                        // In full mode the multi-document toggle (documentsFolder) chooses between
                        // a folder chooser and a file chooser; in adding mode a single file is
                        // always asked for.
                        newProject(0, AppPreferences.documentsFolder);
                    } else {
                        newProject(0, false);
                    }
                } else {

                    // The prompt moves focus to the source combo, where picking a language pair
                    // clears firstRun.
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    combo1.requestFocusInWindow();
                }

            }

        });
        newButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK OR DROP A FILE HERE TO START A PROJECT."));
        newButton.setFocusPainted(false);
        newButton.setName(buttonName);

        Font bfont = newButton.getFont();

        float bsize = bfont.getSize2D();

        if (bsize < 18.0f) {
            newButton.setFont(newButton.getFont().deriveFont(18f));
        }

        newButton.setOpaque(false);
        newButton.setForeground(Color.white);
        newButton.setBorder(new EmptyBorder(4, 12, 4, 12));
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_BOOK_PLUS, newButton.getFont().getSize() + 4, Color.WHITE);
        newButton.setIcon(ficon);

        menuButton = new JButton("Menu");
        menuButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT OPTIONS AND SETTINGS"));
        menuButton.setOpaque(false);
        menuButton.setForeground(Color.white);
        menuButton.setName("DashboardPopUpMenu");

        // The popup opens on mouse press, offset 20 pixels left of and below the pointer; keyboard
        // activation of the button does not open it.
        menuButton.addMouseListener(new MouseAdapter() { // mouse listener method override

            @Override
            public void mousePressed(MouseEvent e) {
                JButton button = (JButton) e.getSource();
                int x = e.getX() - 20;
                int y = e.getY() + 20;

                showDashboardPopUpMenu(button, x, y);
            }

        });

        menuButton.setFocusPainted(false);
        menuButton.setBorder(new EmptyBorder(4, 12, 4, 12));
        bfont = menuButton.getFont();
        bsize = bfont.getSize2D();
        if (bsize < 18.0f) {
            menuButton.setFont(menuButton.getFont().deriveFont(18f));
        }
        
        ficon = FontIcon.of(MaterialDesign.MDI_MENU, menuButton.getFont().getSize() + 4, Color.WHITE);
        menuButton.setIcon(ficon);

        // Everything in this block builds the resource panels, their bars and the recent combo, so
        // in adding mode those fields stay null.
        if (!addingFile) {
            JButton tableNewButton = new JButton(new AbstractAction() {

                public void actionPerformed(ActionEvent event) {

                    // Table creation is left to the database view; the table list here changes
                    // only when setDatabaseTables runs again.
                    topui.getDatabaseView().makeTable();

                }

            });
            ficon = FontIcon.of(MaterialDesign.MDI_DATABASE, tableNewButton.getFont().getSize() + 4, barsFontColor);
            tableNewButton.setIcon(ficon);
            tableNewButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW"));
            tableNewButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW MEMORY TABLE"));
            tableNewButton.setForeground(barsFontColor);
            tableNewButton.setOpaque(false);
            tableNewButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize,
                    AppPreferences.borderSize, AppPreferences.borderSize));


            barD.add(tableNewButton);

            JButton importTMX = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT TMX"));
            ficon = FontIcon.of(MaterialDesign.MDI_PLUS_CIRCLE, importTMX.getFont().getSize() + 4, barsFontColor);
            importTMX.setIcon(ficon);
            importTMX.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize,
                    AppPreferences.borderSize, AppPreferences.borderSize));
            importTMX.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT TMX MEMORY"));
            importTMX.setForeground(barsFontColor);
            importTMX.setOpaque(false);

            importTMX.setName("MenuTRCATToolsExchangeLoadFromTMXMemory");

            importTMX.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Imports a TMX file through the memory view, passing the database view's
                    // mergeTRMemories flag along.
                    topui.getMemoryView().memoryOpen(2, topui.getDatabaseView().mergeTRMemories);

                }
            });

            barD.add(importTMX);

            JButton optionsButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS"));
            ficon = FontIcon.of(MaterialDesign.MDI_SETTINGS, optionsButton.getFont().getSize() + 4, barsFontColor);
            optionsButton.setIcon(ficon);
            optionsButton.setToolTipText("Total Recall options");
            optionsButton.setForeground(barsFontColor);
            optionsButton.setOpaque(false);
            optionsButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize,
                    AppPreferences.borderSize, AppPreferences.borderSize));


            optionsButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    // Reads the Memory that the constructor stores on databasePanel further down;
                    // when it is missing the button does nothing.
                    Memory m = (Memory) databasePanel.getClientProperty("memory");

                    if (m != null) {

                        topui.getMemoryView().setTotalRecallMemoryDefaultOptions(m);
                    }

                }
            });

            // Glue between the import and options buttons pushes options to the far end of the
            // bar.
            barD.add(Box.createHorizontalGlue());

            barD.add(optionsButton);
            

            // The loop below adds to this list and to the combo in pairs, which keeps combo index
            // i and list index i on the same project; the two trailing open entries have no list
            // entry.
            recentProjectsList = new ArrayList();

            List list = topui.getResourceLoader().getLastProjects();
            
            // The combo is built only when the loader reports at least one recent project;
            // otherwise the project bar shows only the New and Open buttons.
            if (!list.isEmpty()) {
                
                recentProjectsCombo = new JComboBox();
                recentProjectsCombo.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A RECENT PROJECT"));
                recentProjectsCombo.setMaximumRowCount(18);
                recentProjectsCombo.setName("RecentProjectsCombo");

                Font cfont = recentProjectsCombo.getFont();

                float fsize = cfont.getSize2D();

                // A font below 16 points is replaced by a plain SansSerif font of size 16, not
                // derived from the original font.
                if (fsize < 16.0f) {
                    cfont = new Font("SansSerif", Font.PLAIN, 16);
                }
                
                // Outside GTK the combo gets the dashboard's dark renderer, UI and glowing border;
                // in GTK mode the native combo look is kept.
                if (!AppPreferences.linuxGTK) {
                    recentProjectsCombo.setRenderer(new KodoComboBoxRenderer());
                    recentProjectsCombo.setBackground(new Color(20,20,20));
                    recentProjectsCombo.setForeground(Color.LIGHT_GRAY);
                    KodoGlowingBorder border = new KodoGlowingBorder();
                    Color c = new Color(AppPreferences.iconsColor);
                    Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), 180);
                    border.setColors(new Color(255, 255, 255, 180), new Color(255, 255, 255, 90), color);
                    recentProjectsCombo.setBorder(border);
                    recentProjectsCombo.setUI(new KodoComboBoxUI());
                }

                recentProjectsCombo.setFont(cfont);

                // Not focusable, so clicking it does not take keyboard focus away from the
                // buttons.
                recentProjectsCombo.setFocusable(false);
                

                String selectedProject = null;
                // Entries are shown in the order the loader returns them; empty entries and paths
                // that no longer exist are skipped without touching the loader's list.
                for (int i = 0; i < list.size(); i++) {

                    String p = list.get(i).toString();
                    
                    if (p != null && p.length() > 0) {
                        File file = new File(p);

                        // Skipped paths go into neither the combo nor recentProjectsList, which
                        // keeps the two aligned.
                        if (file.exists()) {

                            // A project stored as an .xlf file is labelled by its folder, a folder
                            // project by its own name: "/work/manual/project.xlf" shows as
                            // "manual".
                            if (!file.isDirectory()) {
                                String nn = file.getName().toLowerCase();
                                if (nn.endsWith(".xlf")) {
                                    file = file.getParentFile();
                                }
                            }

                            String n = file.getName();
                            // Long labels are cut to 42 characters plus "...", so no label exceeds
                            // 45 characters.
                            if (n.length() > 45) {
                                n = n.substring(0, 42) + "...";
                            }
                            recentProjectsList.add(p);
                            recentProjectsCombo.addItem(n);
                            // Remembers the label of the saved current project so it can be
                            // preselected; since selection is by label, when two projects share a
                            // label the first match in the combo is selected.
                            if (AppPreferences.currentProject != null && AppPreferences.currentProject.equals(p)) {
                                selectedProject = n;
                            }
                        }

                    }

                }

                // These two entries are always last. The Open button detects them by position
                // (item count minus 2 and minus 1) and the listener by exact text, so adding items
                // after them or changing their text breaks both checks.
                recentProjectsCombo.addItem("Open project...");
                
                recentProjectsCombo.addItem("Open project folder...");
                
                // The preselection happens before the listener is added, so it does not trigger
                // template loading.
                if (selectedProject != null) {
                    recentProjectsCombo.setSelectedItem(selectedProject);
                }
                
                // Only SELECTED events are handled. The two open entries close the popup and queue
                // an open dialog; any other entry becomes the current project and loads its
                // template, which can rebuild the whole dashboard.
                recentProjectsCombo.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            String s = e.getItem().toString();
                            // The popup is hidden at once and the open dialog is queued to run
                            // after this selection event has finished.
                            if (s.equals("Open project...")) {
                                recentProjectsCombo.setPopupVisible(false);
                                SwingUtilities.invokeLater(new Runnable () {
                                    public void run() {
                                        newProject(4, false);
                                    }
                                });

                            } else if (s.equals("Open project folder...")) {
                                recentProjectsCombo.setPopupVisible(false);
                                SwingUtilities.invokeLater(new Runnable () {
                                    public void run() {
                                        newProject(4, true);
                                    }
                                });
                            } else {
                                int i = recentProjectsCombo.getSelectedIndex();
                                // The guard rejects indexes on the trailing entries and any index
                                // beyond the recent list before a list entry is read.
                                if (i != -1 && i < recentProjectsList.size() && i < recentProjectsCombo.getItemCount()-2) {
                                    String p = recentProjectsList.get(i).toString();
                                    AppPreferences.currentProject = p;
                                    setTemplateForProject(p);
                                }
                            }
                            
                        }

                    }
                });

            }

            // Each resource panel stacks its check boxes vertically; the fill methods are called
            // with refresh false because the panels are still empty.
            resourcesPanel = new JPanel();
            resourcesPanel.setOpaque(false);
            BoxLayout boxLayout = new BoxLayout(resourcesPanel, BoxLayout.PAGE_AXIS);
            resourcesPanel.setLayout(boxLayout);
            setResources(false);
            
            apiSericesPanel = new JPanel();
            apiSericesPanel.setOpaque(false);
            boxLayout = new BoxLayout(apiSericesPanel, BoxLayout.PAGE_AXIS);
            apiSericesPanel.setLayout(boxLayout);
            setServices(false);

            segmentsPanel = new JPanel();
            segmentsPanel.setOpaque(false);
            boxLayout = new BoxLayout(segmentsPanel, BoxLayout.PAGE_AXIS);
            segmentsPanel.setLayout(boxLayout);
            setMemories(false);

            // Picks an existing memory: showTMFileChooser(false) uses a file chooser and accepts
            // only .tmx and .txt files.
            JButton memoryButton = new JButton(new AbstractAction() {

                public void actionPerformed(ActionEvent event) {
                    showTMFileChooser(false);
                }
            });
            ficon = FontIcon.of(MaterialDesign.MDI_PLUS_CIRCLE, memoryButton.getFont().getSize() + 4, barsFontColor);
            memoryButton.setIcon(ficon);
            memoryButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD MEMORY"));
            memoryButton.setForeground(barsFontColor);
            memoryButton.setOpaque(false);
            memoryButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize,
                    AppPreferences.borderSize, AppPreferences.borderSize));
            
            // Creating a memory is left to the memory view; the new memory reaches this panel
            // through addNewMemory.
            JButton memoryNewButton = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW MEMORY")) {

                public void actionPerformed(ActionEvent event) {
                    topui.getMemoryView().newSegmentsMemory(false);
                }
            });
            ficon = FontIcon.of(MaterialDesign.MDI_COFFEE, memoryNewButton.getFont().getSize() + 4, barsFontColor);
            memoryNewButton.setIcon(ficon);
            memoryNewButton.setForeground(barsFontColor);
            memoryNewButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW TRANSLATION MEMORY"));
            memoryNewButton.setOpaque(false);
            memoryNewButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize,
                    AppPreferences.borderSize, AppPreferences.borderSize));
            
            // New is placed before Add on the memories bar.
            barS.add(memoryNewButton);
            
            barS.add(memoryButton);

            termsPanel = new JPanel();
            termsPanel.setOpaque(false);
            boxLayout = new BoxLayout(termsPanel, BoxLayout.PAGE_AXIS);
            termsPanel.setLayout(boxLayout);
            setGlossaries(false);

            // addGlossary(true) asks for a name for a new glossary file, addGlossary(false) for an
            // existing file.
            JButton glossaryButton = new JButton(new AbstractAction() {

                public void actionPerformed(ActionEvent event) {
                    addGlossary(true);
                }
            });
            ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, glossaryButton.getFont().getSize() + 4, barsFontColor);
            glossaryButton.setIcon(ficon);
            glossaryButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW GLOSSARY"));
            glossaryButton.setForeground(barsFontColor);
            glossaryButton.setOpaque(false);
            glossaryButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize,
                    AppPreferences.borderSize, AppPreferences.borderSize));

            JButton openGlossaryButton = new JButton(new AbstractAction() {

                public void actionPerformed(ActionEvent event) {
                    addGlossary(false);
                }
            });
            ficon = FontIcon.of(MaterialDesign.MDI_PLUS_CIRCLE, openGlossaryButton.getFont().getSize() + 4, barsFontColor);
            openGlossaryButton.setIcon(ficon);
            openGlossaryButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD GLOSSARY"));
            openGlossaryButton.setForeground(barsFontColor);
            openGlossaryButton.setOpaque(false);
            openGlossaryButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize,
                    AppPreferences.borderSize, AppPreferences.borderSize));
            barP.add(glossaryButton);
            barP.add(openGlossaryButton);

            databasePanel = new JPanel();
            databasePanel.setOpaque(false);
            boxLayout = new BoxLayout(databasePanel, BoxLayout.PAGE_AXIS);

            databasePanel.setLayout(boxLayout);

            // One Total Recall memory is made per dashboard and stored on databasePanel; the
            // options button and gatherTotalRecallTables reuse it instead of creating new ones.
            Memory m = topui.getMemoryView().createTotalRecallMemory(null);

            databasePanel.putClientProperty("memory", m);

            //DATABASE TABLES NAMES
            DatabaseView dv = topui.getDatabaseView();

            // Tables are listed only while the database view is connected; otherwise the panel
            // stays empty until setDatabaseTables is called.
            if (dv.isConnected()) {

                List tnames = dv.getTableNames();

                if (tnames != null) {
                    setDatabaseTables(tnames);
                }

            }

        }

        // add the combo box
        String[] wlangs = null;
        // workingLanguages is a "|"-separated list; it is passed to LanguageCodes before the name
        // list is read for the combos.
        if (AppPreferences.workingLanguages != null && AppPreferences.workingLanguages.length() > 0) {
            wlangs = AppPreferences.workingLanguages.split("\\|");

            LanguageCodes.updateCurrentLangNames(wlangs);
        }

        String[] langs = LanguageCodes.getNames();

        // Both combos list the same names; the listeners convert a selected name back to a code
        // through LanguageCodes.getCode.
        combo1 = new JComboBox(langs);
        combo1.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE LANGUAGE"));
        if (!AppPreferences.linuxGTK) {
            combo1.setRenderer(new KodoComboBoxRenderer());
            combo1.setBackground(new Color(20,20,20));
            combo1.setForeground(Color.LIGHT_GRAY);
            KodoGlowingBorder border = new KodoGlowingBorder();
            Color c = new Color(AppPreferences.iconsColor);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), 180);
            border.setColors(new Color(255, 255, 255, 180), new Color(255, 255, 255, 90), color);
            combo1.setBorder(border);
            combo1.setUI(new KodoComboBoxUI());
        }
        // Not focusable, like the recent-projects combo.
        combo1.setFocusable(false);

        Font f = combo1.getFont();

        float fs = f.getSize2D();

        // Combo text is raised to at least 16 points, derived from the current font.
        if (fs < 16.0f) {
            combo1.setFont(f.deriveFont(16f));
        }

        // Each working language is inserted at index 0, so the list ends up reversed at the top:
        // "A|B|C" gives C, B, A, followed by an empty item at index 3 that separates them from the
        // full list.
        if (wlangs != null && wlangs.length > 0) {
            for (int i = 0; i < wlangs.length; i++) {
                String lang = wlangs[i];
                combo1.insertItemAt(lang, 0);
            }
            combo1.insertItemAt("", wlangs.length);
        }

        // The saved source language is preselected by name, and the code is written to the project
        // file even when no name is found for it.
        if (AppPreferences.fileSLang != null && AppPreferences.fileSLang.length() > 0) {
            String s = LanguageCodes.getName(AppPreferences.fileSLang);

            if (s != null) {
                combo1.setSelectedItem(s);
            }

            // Written here so a project started without touching the combos still carries the
            // saved language.
            projectFile.setAttribute("source-language", AppPreferences.fileSLang);
        }

        langs = LanguageCodes.getNames();

        combo2 = new JComboBox(langs);
        combo2.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A TARGET LANGUAGE"));

        if (!AppPreferences.linuxGTK) {
            combo2.setRenderer(new KodoComboBoxRenderer());
            combo2.setBackground(new Color(20,20,20));
            combo2.setForeground(Color.LIGHT_GRAY);
            KodoGlowingBorder border = new KodoGlowingBorder();
            Color c = new Color(AppPreferences.iconsColor);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), 180);
            border.setColors(new Color(255, 255, 255, 180), new Color(255, 255, 255, 90), color);
            combo2.setBorder(border);
            combo2.setUI(new KodoComboBoxUI());
        }
        combo2.setFocusable(false);

        f = combo2.getFont();

        fs = f.getSize2D();

        if (fs < 16.0f) {
            combo2.setFont(f.deriveFont(16f));
        }

        if (wlangs != null && wlangs.length > 0) {
            for (int i = 0; i < wlangs.length; i++) {
                String lang = wlangs[i];
                combo2.insertItemAt(lang, 0);
            }
            combo2.insertItemAt("", wlangs.length);
        }

        // Same preselection and attribute write for the saved target language.
        if (AppPreferences.fileTLang != null && AppPreferences.fileTLang.length() > 0) {
            String s = LanguageCodes.getName(AppPreferences.fileTLang);

            if (s != null) {
                combo2.setSelectedItem(s);
            }

            projectFile.setAttribute("target-language", AppPreferences.fileTLang);
        }


        langPairButton = new JButton();

        ficon = FontIcon.of(MaterialDesign.MDI_SWAP_HORIZONTAL, langPairButton.getFont().getSize() + 4, Color.WHITE);
        langPairButton.setIcon(ficon);
        langPairButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize + 8,
                AppPreferences.borderSize, AppPreferences.borderSize + 8));
        langPairButton.setOpaque(false);

        // Swapping sets combo1 first, which fires its listener while combo2 still holds the old
        // target. With English to German, combo1 becomes German and both codes briefly read de;
        // then combo2 becomes English and its listener sets the target to en and the source to de,
        // giving the swapped pair.
        langPairButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                String src = (String) combo1.getSelectedItem();
                String trg = (String) combo2.getSelectedItem();
                
                // Nothing is swapped while either combo has no selection.
                if (src != null && trg != null) {
                    combo1.setSelectedItem(trg);
                    combo2.setSelectedItem(src);
                }
                
            }

        });

        langPairButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH LANGUAGES"));
        langPairButton.setFocusPainted(false);

        bfont = langPairButton.getFont();

        bsize = bfont.getSize2D();

        // Below 18 points the swap button is set to a bold 18-point font; a larger font is left as
        // it is, plain or bold.
        if (bsize < 18.0f) {
            langPairButton.setFont(langPairButton.getFont().deriveFont(Font.BOLD, 18f));
        }

        if (AppPreferences.themeDashboard != null && !AppPreferences.themeDashboard.equals("Coffeehouse")) {
            langPairButton.setForeground(Color.WHITE);
        } else {
            langPairButton.setForeground(Color.WHITE);
        }

        // Runs for both the DESELECTED event of the old item and the SELECTED event of the new
        // one; Swing fires SELECTED last, so the final write uses the newly chosen name.
        combo1.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                String s = e.getItem().toString();
                String s2 = combo2.getSelectedItem().toString();
                
                // The empty separator item, in either combo, stops the update, so choosing it
                // leaves the stored codes unchanged.
                if ((s.length() == 0) || (s2.length() == 0)) {
                    return;
                }
                

                // Both codes are written on every change, the other one taken from the other
                // combo, so the preferences and the project file always hold a pair read from the
                // combos.
                AppPreferences.fileSLang = LanguageCodes.getCode(s);
                projectFile.setAttribute("source-language", AppPreferences.fileSLang);

                AppPreferences.fileTLang = LanguageCodes.getCode(s2);
                projectFile.setAttribute("target-language", AppPreferences.fileTLang);

                // In full mode a valid pair clears firstRun, which lets the New button and the New
                // Project items start projects.
                if (!addingFile) {
                    firstRun = false;
                    String buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW");

                    newButton.setText(buttonText);
                }
                
            }

        });

        // Mirrors the source listener: this combo supplies the target code and the source combo
        // the source code.
        combo2.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                String s = e.getItem().toString();
                String s2 = combo1.getSelectedItem().toString();
                
                if ((s.length() == 0) || (s2.length() == 0)) {
                    return;
                }

                AppPreferences.fileTLang = LanguageCodes.getCode(s);
                projectFile.setAttribute("target-language", AppPreferences.fileTLang);

                AppPreferences.fileSLang = LanguageCodes.getCode(s2);
                projectFile.setAttribute("source-language", AppPreferences.fileSLang);

                if (!addingFile) {
                    firstRun = false;
                    String buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW");
                    newButton.setText(buttonText);
                }

            }

        });

        // Source combo, swap button and target combo, in that order from left to right.
        bar.add(combo1);
        bar.add(langPairButton);
        bar.add(combo2);

        // The Menu button and its 2-pixel strut are left off when replacing a document; when
        // adding one they are shown.
        if (!replacingFile) {
            bar2.add(Box.createHorizontalStrut(2));
            bar2.add(menuButton);
        }

        bar2.add(newButton);

        // Only full mode has an Open button, and the recent combo follows it after an 8-pixel gap.
        if (!addingFile) {
            bar2.add(goButton);
        }
        
        if (recentProjectsCombo != null) {
            bar2.add(Box.createHorizontalStrut(8)); 
            bar2.add(recentProjectsCombo);
        }

        //SPLITPANES
        sp0 = new JSplitPane();
        // Weight 0.5 splits extra width evenly between the two sides when the window grows; the
        // other panes keep the default weight of 0, so their extra space goes to the right or
        // bottom component.
        sp0.setResizeWeight(0.5);
        sp0.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                JSplitPane spane = (JSplitPane) e.getComponent();
            }
        });

        // Each pane gets its own BasicSplitPaneUI so the divider border can be cleared under any
        // look and feel; a split-pane UI instance serves one pane only, hence a new one per pane.
        BasicSplitPaneUI ui = new BasicSplitPaneUI();
        sp0.setUI(ui);
        ui.getDivider().setBorder(null);
        sp0.setOpaque(false);

        if (AppPreferences.themeDashboard != null && !AppPreferences.themeDashboard.equals("Coffeehouse")) {
            sp0.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        } else {
            sp0.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }

        // Dividers are twice the preferred divider size.
        sp0.setDividerSize(AppPreferences.dividerSize * 2);

        sp1 = new JSplitPane();
        sp1.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
            }
        });

        ui = new BasicSplitPaneUI();
        sp1.setUI(ui);
        ui.getDivider().setBorder(null);
        sp1.setOpaque(false);
        sp1.setBorder(BorderFactory.createEmptyBorder());
        sp1.setDividerSize(AppPreferences.dividerSize * 2);

        // sp2 and sp3 get the same bare divider; their vertical orientation is set further down.
        sp2 = new JSplitPane();
        ui = new BasicSplitPaneUI();
        sp2.setUI(ui);
        ui.getDivider().setBorder(null);
        sp2.setOpaque(false);
        sp2.setBorder(BorderFactory.createEmptyBorder());
        sp2.setDividerSize(AppPreferences.dividerSize * 2);

        sp3 = new JSplitPane();
        ui = new BasicSplitPaneUI();
        sp3.setUI(ui);
        ui.getDivider().setBorder(null);
        sp3.setOpaque(false);
        sp3.setBorder(BorderFactory.createEmptyBorder());
        sp3.setDividerSize(AppPreferences.dividerSize * 2);

        //TRANSLATION MEMORIES //===========================================
        if (!addingFile) {
            // Memories panel: the memories bar at the bottom and a transparent scroll pane over
            // segmentsPanel in the centre.
            GridPanel panel2 = new GridPanel();
            // The titled border draws only a one-pixel top rule, with the title right-aligned
            // above it in the bold button font.
            Border border = BorderFactory.createTitledBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES") + " (TMX)",
                    TitledBorder.RIGHT, TitledBorder.ABOVE_TOP, newButton.getFont().deriveFont(Font.BOLD), borderFontColor);

            // The glowing border is outside and the titled rule inside, so the title sits within
            // the glow.
            panel2.setBorder(BorderFactory.createCompoundBorder(borderPanels, border));

            panel2.setBackground(colorPanels);

            panel2.setLayout(new BorderLayout());
            panel2.setOpaque(false);

            panel2.add(barS, BorderLayout.SOUTH);

            // The scroll pane, its viewport and borders are made transparent and empty so the
            // panel background or texture shows through.
            JScrollPane scroll = new JScrollPane(segmentsPanel);
            scroll.setOpaque(false);

            scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
            scroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
            scroll.getViewport().setOpaque(false);
            panel2.add(scroll, BorderLayout.CENTER);

            // With activeMenu7 the memories share sp2 with the Total Recall panel; otherwise they
            // take the second half of sp1, below the glossaries.
            if (AppPreferences.activeMenu7) {
                sp2.setLeftComponent(panel2);
            } else {
                sp1.setRightComponent(panel2);
            }

        }
        //GLOSSARIES AND TERMINOLOGY RESOURCES //===========================================

        if (!addingFile) {
            GridPanel panel3 = new GridPanel();

            Border border = BorderFactory.createTitledBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES") + " (TXT)",
                    TitledBorder.RIGHT, TitledBorder.ABOVE_TOP, newButton.getFont().deriveFont(Font.BOLD), borderFontColor);

            panel3.setBorder(BorderFactory.createCompoundBorder(borderPanels, border));

            panel3.setBackground(colorPanels);

            panel3.setLayout(new BorderLayout());
            panel3.setOpaque(false);
            panel3.add(barP, BorderLayout.SOUTH);

            JScrollPane scroll = new JScrollPane(termsPanel);
            scroll.setOpaque(false);

            scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
            scroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
            scroll.getViewport().setOpaque(false);
            panel3.add(scroll, BorderLayout.CENTER);
            // Glossaries are always the first component of sp1, whichever layout is used.
            sp1.setLeftComponent(panel3);

        }

        //IMAGES RESOURCES //===========================================
        if (!addingFile) {
            // Web resources panel, placed at the top of sp3.
            GridPanel panel1 = new GridPanel();

            Border border = BorderFactory.createTitledBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FREE WEB RESOURCES AND IMAGES"),
                    TitledBorder.RIGHT, TitledBorder.ABOVE_TOP, newButton.getFont().deriveFont(Font.BOLD), borderFontColor);

            panel1.setBorder(BorderFactory.createCompoundBorder(borderPanels, border));

            panel1.setBackground(colorPanels);

            panel1.setLayout(new BorderLayout());

            panel1.setOpaque(false);
            JScrollPane scroll = new JScrollPane(resourcesPanel);
            scroll.setOpaque(false);

            scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
            scroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
            scroll.getViewport().setOpaque(false);
            panel1.add(scroll, BorderLayout.CENTER);

            sp3.setLeftComponent(panel1);

            GridPanel panel2 = new GridPanel();

            border = BorderFactory.createTitledBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OTHER RESOURCES AND SERVICES"),
                    TitledBorder.RIGHT, TitledBorder.ABOVE_TOP, newButton.getFont().deriveFont(Font.BOLD), borderFontColor);
            panel2.setBorder(BorderFactory.createCompoundBorder(borderPanels, border));

            panel2.setBackground(colorPanels);

            panel2.setLayout(new BorderLayout());

            panel2.setOpaque(false);
            JScrollPane scroll2 = new JScrollPane(apiSericesPanel);
            scroll2.setOpaque(false);
            scroll2.setBorder(new EmptyBorder(0, 0, 0, 0));
            scroll2.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
            scroll2.getViewport().setOpaque(false);
            panel2.add(scroll2, BorderLayout.CENTER);

            // When the main view's tab view has exactly two children, the second is moved under
            // the services list; adding it here takes it out of the tab view, since a Swing
            // component has a single parent.
            int cc = topui.getTabView().getComponentCount();
            if (cc == 2) {
                panel2.add(topui.getTabView().getComponent(1), BorderLayout.SOUTH);
            }



            sp3.setRightComponent(panel2);

        }

        //DATABASE TABLE //===========================================
        if ((!addingFile) && AppPreferences.activeMenu7) {
            // The Total Recall panel is built only in full mode with activeMenu7, the only layout
            // in which sp2 is shown.
            GridPanel panel3 = new GridPanel();

            Border border = BorderFactory.createTitledBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, colorTitleBorder), "Total Recall (MEMORY STORAGE)",
                    TitledBorder.RIGHT, TitledBorder.ABOVE_TOP, newButton.getFont().deriveFont(Font.BOLD), borderFontColor);

            panel3.setBorder(BorderFactory.createCompoundBorder(borderPanels, border));

            panel3.setBackground(colorPanels);

            panel3.setLayout(new BorderLayout());

            panel3.setOpaque(false);

            panel3.add(barD, BorderLayout.SOUTH);

            JScrollPane scroll = new JScrollPane(databasePanel);
            scroll.setOpaque(false);

            scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
            scroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
            scroll.getViewport().setOpaque(false);

            panel3.add(scroll, BorderLayout.CENTER);
            sp2.setRightComponent(panel3);

        }

        // A new menu bar holding only the main view's help menu replaces the window's menu bar;
        // the help menu leaves whatever bar held it before.
        menuBar = new JMenuBar();

        menuBar.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        menuBar.add(topui.getHelpMenu());
        topui.setJMenuBar(menuBar);

        // the dashboard replaces the main tool bars with its own
        JPanel mainBars = topui.getToolBarsPanel();
        // The main tool bars are removed only while they are displayable; in their place the dark
        // strip goes to the north side of the main panel.
        if (mainBars.isDisplayable()) {
            topui.getMainPanel().remove(mainBars);

        }
        toolbars = new KodoBreathingPanel();
        toolbars.setOpaque(true);
        toolbars.setBackground(new Color(35, 35, 35));
        // Fifty pixels of bottom padding keep space between the top strip and the content below
        // it.
        Border border = BorderFactory.createEmptyBorder(5, 5, 50, 5);
        toolbars.setBorder(border);
        toolbars.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 8));

 
        toolbars.add(bar);
        toolbars.add(bar2);
        
        topui.getMainPanel().add(toolbars, BorderLayout.NORTH);

        // sp2 and sp3 always stack vertically; sp1 becomes vertical only in the layout without
        // activeMenu7.
        sp2.setOrientation(JSplitPane.VERTICAL_SPLIT);
        sp3.setOrientation(JSplitPane.VERTICAL_SPLIT);

        // With activeMenu7: left of sp0 is sp2 (memories over Total Recall), right is sp1
        // (glossaries beside sp3, which holds web resources over services). Without it: left is
        // sp1 (glossaries over memories), right is sp3.
        if (AppPreferences.activeMenu7) {
            sp1.setRightComponent(sp3);
            sp0.setLeftComponent(sp2);
            sp0.setRightComponent(sp1);            
        } else {
            sp1.setOrientation(JSplitPane.VERTICAL_SPLIT);
            sp0.setLeftComponent(sp1);
            sp0.setRightComponent(sp3);     
        }        
        
        if (!addingFile) {
            
            // The first tab is titled after the current project template without its extension:
            // "Legal.xml" gives "Legal"; without a template or name it stays "Resources".
            ProjectTemplate pt = topui.getResourceLoader().getCurrentProjectTemplate();
            
            if (pt != null) {

                String n = pt.getName();
                if (n != null) {
                    
                    int i = n.lastIndexOf(".");
                    
                    if (i != -1) {
                        n = n.substring(0, i);
                    }
                    
                    tabTitle = n;
                }
                
            }
            
            jTab = new JTabbedPane();
            jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
            jTab.setTabPlacement(JTabbedPane.TOP);
            
            // The dashboard tab UI is used under every look and feel except "Nimbus".
            if (!AppPreferences.laf.equals("Nimbus")) {
                jTab.setUI(new KodoTabbedPaneUI());
            }
            jTab.setBorder(new EmptyBorder(0, 10, 10, 10));
            jTab.add(tabTitle, sp0);

            // When the TMTown service exists, its documents view is detached from its old place
            // and shown as a second tab.
            TMTown tmtown = topui.getResourceView().getTMTownService();
            if (tmtown != null) {
                tmtown.removeView();
                jTab.add("TM-Town Resources", tmtown.getTMTownDocumentsView());
            }

            if (AppPreferences.laf.equals("Mac OS")) {
                jTab.setForeground(Color.BLACK);
            }


            // The popup trigger is checked on both press and release because platforms differ in
            // which of the two events reports it.
            jTab.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent evt) {
                    if (evt.isPopupTrigger()) {
                        int x = evt.getX();
                        int y = evt.getY();
                        // indexAtLocation returns -1 away from the tab headers, so the template
                        // popup appears only over a tab title.
                        int k = jTab.indexAtLocation(x, y);
                        if (k != -1) {
                            JPopupMenu pop = createPopUpMenu();
                            pop.show(evt.getComponent(), x+2, y);
                        }
                    }
                }

                @Override
                public void mouseReleased(MouseEvent evt) {

                    if (evt.isPopupTrigger()) {
                        int x = evt.getX();
                        int y = evt.getY();
                        int k = jTab.indexAtLocation(x, y);
                        if (k != -1) {
                            JPopupMenu pop = createPopUpMenu();
                            pop.show(evt.getComponent(), x+2, y);

                        }
                    }
                }
            });   
    

            // Only full mode adds the tabbed area; the adding dashboard consists of the top strip
            // alone.
            this.add(jTab, BorderLayout.CENTER);

        }


        //setDividerLocation
        setDividersLocation();
        // Tab order runs over the recent combo, Open and New when the combo exists, otherwise over
        // the two language combos and New.
        setDashboardFocusPolicy();

        // Enter clicks Open when the recent combo exists and New does not have focus, otherwise
        // New; goButton is never null on that path since the combo exists only in full mode.
        this.getActionMap().put("ENTER", new AbstractAction("ENTER") {

            public void actionPerformed(ActionEvent evt) {

                if (recentProjectsCombo != null) {
                    if (newButton.hasFocus()) {
                        newButton.doClick();
                    } else {
                        goButton.doClick();
                    }
                } else {
                    newButton.doClick();
                }
                
            }
        });

        // Bound with WHEN_IN_FOCUSED_WINDOW, so Enter triggers the action wherever focus is inside
        // the window.
        this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");

    }

    /**
     * Rebuilds the table list from the given names and checks the ones recorded in
     * AppPreferences.recallTables, the "|"-joined string that gatherTotalRecallTables writes. With
     * "tm1|tm2" saved and tables [tm1, tm3], only tm1 is checked.
     */
    public void setDatabaseTables(List list) {

        HashSet lastTables = new HashSet();

        if (AppPreferences.recallTables != null && AppPreferences.recallTables.length() > 0) {
            String[] s = AppPreferences.recallTables.split("\\|");

            for (int i = 0; i < s.length; i++) {
                String string = s[i];

                if (string != null && string.length() > 0) {
                    lastTables.add(string);
                }
            }
        }

        // Old boxes are removed first, so repeated calls replace the list rather than extend it.
        databasePanel.removeAll();

        for (Iterator it = list.iterator(); it.hasNext();) {
            Object object = it.next();

            String name = object.toString();
            JCheckBox jBut = new JCheckBox(name);

            if (lastTables.contains(name)) {
                jBut.setSelected(true);
            }

            jBut.setForeground(panelsFontColor);
            jBut.setOpaque(false);
            // The name and the text both hold the table name; gathering and export read the text.
            jBut.setName(name);

            databasePanel.add(jBut);
        }

        // Layout and painting are refreshed only when at least one table was added.
        if (!list.isEmpty()) {
            databasePanel.revalidate();
            databasePanel.repaint();
        }
    }

    /**
     * Fills the memories list from the loader's last memories: the project memory box first, then
     * one box per existing file, sorted by file name. With refresh true the old boxes are removed
     * first and the panel is laid out again; the constructor passes false for the first fill.
     */
    private void setMemories(boolean refresh) {

        if (refresh) {
            segmentsPanel.removeAll();
        }

        // The project memory box mirrors AppPreferences.projectTMX in both directions: it starts
        // from the flag and writes it on every change.
        JCheckBox mBut = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT MEMORY"));
        mBut.setForeground(panelsFontColor);
        mBut.setSelected(AppPreferences.projectTMX);
        mBut.setOpaque(false);
        mBut.setName("ProjectTM");
        mBut.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.projectTMX = true;
                } else {
                    AppPreferences.projectTMX = false;
                }
            }
        });

        List slist = topui.getResourceLoader().getLastSegmentMemories();

        // Sorting uses the default locale collator at PRIMARY strength, so case and accents are
        // ignored: "legal.tmx" and "Légal.tmx" compare equal.
        Collator usCollator = Collator.getInstance();
        usCollator.setStrength(Collator.PRIMARY);
        Collections.sort(slist, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                String s1 = o1.toString();
                String s2 = o2.toString();
                // Only the part after the last separator is compared, so memories sort by file
                // name whatever their folder; when either path has no separator, the full strings
                // are compared.
                int i1 = s1.lastIndexOf(AppPreferences.fs);
                int i2 = s2.lastIndexOf(AppPreferences.fs);
                if (i1 != -1 && i2 != -1) {
                    s1 = s1.substring(i1 + 1);
                    s2 = s2.substring(i2 + 1);
                }

                return usCollator.compare(s1, s2);

            }
        });

        // Added before the loop, so the project memory box is always index 0, which the gather,
        // export and reset loops depend on.
        segmentsPanel.add(mBut);

        for (Iterator it = slist.iterator(); it.hasNext();) {
            Object object = it.next();

            String infoPath = object.toString();

            if (infoPath != null && infoPath.length() > 0) {
                File rfile = new File(infoPath);

                // Files that no longer exist are removed from the loader's returned list through
                // the iterator and get no box.
                if (rfile.exists()) {

                    // Paths using '/' where the platform separator differs are handled by the
                    // fallback; a path with neither separator gets no box.
                    int i = infoPath.lastIndexOf(AppPreferences.fs);
                    if (i == -1) {
                        i = infoPath.lastIndexOf('/');
                    }
                    String text = null;
                    if (i != -1 && infoPath.length() > i) {

                        // The label drops a four-character extension for .res, .tmx and .txt:
                        // "/data/tm/Legal.tmx" shows as "Legal", while other names keep their
                        // extension.
                        if ((infoPath.endsWith(".res") || infoPath.endsWith(".tmx")) || infoPath.endsWith(".txt")) {
                            text = infoPath.substring(i + 1, infoPath.length() - 4);
                        } else {
                            text = infoPath.substring(i + 1, infoPath.length());
                        } //end substring

                        JCheckBox jBut = new JCheckBox(text);
                        jBut.setForeground(panelsFontColor);
                        // Each box gets its own segments Memory whose path is the file;
                        // gatherMemories later hands these Memory objects to the loader.
                        Memory ntr = topui.getMemoryView().createSegmentsMemory(false);
                        ntr.setPath(infoPath);
                        jBut.putClientProperty("tm", ntr);
                        jBut.setOpaque(false);
                        jBut.setName(infoPath);
                        jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " " + infoPath);

                        // Boxes used in the last session start checked.
                        if (topui.getResourceLoader().isLastSessionResource(infoPath)) {
                            jBut.setSelected(true);
                        }

                        // Context-menu type 1 marks a memory box, so removal goes through the
                        // loader's memory list.
                        jBut.addMouseListener(new MouseAdapter() {

                            @Override
                            public void mousePressed(MouseEvent e) {
                                if (e.isPopupTrigger()) {
                                    JCheckBox button = (JCheckBox) e.getSource();
                                    showResourceContextMenu(button, e.getX(), e.getY(), 1);
                                }
                            }

                            @Override
                            public void mouseReleased(MouseEvent e) {

                                if (e.isPopupTrigger()) {
                                    JCheckBox button = (JCheckBox) e.getSource();
                                    showResourceContextMenu(button, e.getX(), e.getY(), 1);
                                }
                            }
                        });

                        segmentsPanel.add(jBut);

                    }

                } else {
                    it.remove();
                }

            }
        }

        // Only a refresh needs a new layout pass; the first fill happens before the panel is
        // shown.
        if (refresh) {
            segmentsPanel.revalidate();
            segmentsPanel.repaint();
        }
    }

    /**
     * Fills the glossaries list like setMemories: project glossary box first, then one box per
     * existing file sorted by file name. With refresh true the old boxes are removed first.
     */
    private void setGlossaries(boolean refresh) {
        
        if (refresh) {
            termsPanel.removeAll();
        }

        List glist = topui.getResourceLoader().getLastGlossaries();

        Collator usCollator = Collator.getInstance();
        usCollator.setStrength(Collator.PRIMARY);
        Collections.sort(glist, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                String s1 = o1.toString();
                String s2 = o2.toString();
                int i1 = s1.lastIndexOf(AppPreferences.fs);
                int i2 = s2.lastIndexOf(AppPreferences.fs);
                if (i1 != -1 && i2 != -1) {
                    s1 = s1.substring(i1 + 1);
                    s2 = s2.substring(i2 + 1);
                }

                return usCollator.compare(s1, s2);

            }
        });

        // The project glossary box mirrors AppPreferences.projectGlossary and sits at index 0,
        // which the loops over this panel skip.
        JCheckBox mBut = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT GLOSSARY"));
        mBut.setForeground(panelsFontColor);
        mBut.setSelected(AppPreferences.projectGlossary);
        mBut.setOpaque(false);
        mBut.setName("ProjectTerms");
        mBut.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.projectGlossary = true;
                } else {
                    AppPreferences.projectGlossary = false;
                }
            }
        });
        termsPanel.add(mBut);

        for (Iterator it = glist.iterator(); it.hasNext();) {
            Object object = it.next();

            String infoPath = object.toString();

            if (infoPath != null && infoPath.length() > 0) {
                File rfile = new File(infoPath);

                if (rfile.exists()) {

                    int i = infoPath.lastIndexOf(AppPreferences.fs);
                    if (i == -1) {
                        i = infoPath.lastIndexOf('/');
                    }

                    String text = null;
                    if (i != -1 && infoPath.length() > i) {

                        // Only .res is stripped from glossary labels, so "terms.txt" keeps its
                        // extension while "terms.res" shows as "terms".
                        if (infoPath.endsWith(".res")) {
                            text = infoPath.substring(i + 1, infoPath.length() - 4);
                        } else {
                            text = infoPath.substring(i + 1, infoPath.length());
                        } //end substring
                        JCheckBox jBut = new JCheckBox(text);
                        jBut.setForeground(panelsFontColor);
                        // This marker is what gatherResources and exportTemplateNode test; a
                        // glossary box without it is neither loaded nor saved in a template.
                        jBut.putClientProperty("type", "glossary");

                        jBut.setOpaque(false);
                        jBut.setName(infoPath);
                        // Unlike the memory boxes, the tooltip shows the label rather than the
                        // full path.
                        jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " "
                                + text);

                        if (topui.getResourceLoader().isLastSessionResource(infoPath)) {
                            jBut.setSelected(true);
                        }

                        // Context-menu type 3 marks a glossary box.
                        jBut.addMouseListener(new MouseAdapter() {

                            public void mousePressed(MouseEvent e) {
                                if (e.isPopupTrigger()) {
                                    JCheckBox button = (JCheckBox) e.getSource();
                                    showResourceContextMenu(button, e.getX(), e.getY(), 3);

                                }
                            }

                            public void mouseReleased(MouseEvent e) {

                                if (e.isPopupTrigger()) {
                                    JCheckBox button = (JCheckBox) e.getSource();
                                    showResourceContextMenu(button, e.getX(), e.getY(), 3);
                                }
                            }
                        });
                        termsPanel.add(jBut);

                    }

                } else {
                    it.remove();
                }

            }
        }

        if (refresh) {
            termsPanel.revalidate();
            termsPanel.repaint();
        }

    }

    /**
     * Fills the web resources list from the loader's last resources, falling back to the bundled
     * Internet folder when that list is empty, then sorts, drops missing files and skips duplicate
     * file names. With refresh true the old boxes are removed first.
     */
    private void setResources(boolean refresh) {

        if (refresh) {
            resourcesPanel.removeAll();
        }

        List rlist = topui.getResourceLoader().getLastResources();

        // With no saved resources, the list is filled with every .res file in the Internet folder
        // under packagePath; sub-folders are skipped.
        if (rlist.isEmpty()) {
            //path to web resources
            String webResPath = AppPreferences.packagePath + "infos" + "/resources" + "/Internet";
            File file = new File(webResPath);

            File[] files = file.listFiles();

            for (int i = 0; i < files.length; i++) {
                File file1 = files[i];

                if (!file1.isDirectory()) {
                    String p = file1.getPath();
                    if (p.endsWith(".res")) {
                        rlist.add(p);
                    }

                }

            }

        }

        Collator usCollator = Collator.getInstance();
        usCollator.setStrength(Collator.PRIMARY);
        // Same file-name ordering as the memory and glossary lists.
        Collections.sort(rlist, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                String s1 = o1.toString();
                String s2 = o2.toString();

                int i1 = s1.lastIndexOf(AppPreferences.fs);
                int i2 = s2.lastIndexOf(AppPreferences.fs);
                if (i1 != -1 && i2 != -1) {
                    s1 = s1.substring(i1 + 1);
                    s2 = s2.substring(i2 + 1);
                }

                return usCollator.compare(s1, s2);

            }
        });

        // File names already shown; a second path with the same file name is removed from the list
        // and gets no box.
        HashSet uniqueFileNames = new HashSet();

        for (Iterator it = rlist.iterator(); it.hasNext();) {
            Object object = it.next();

            String infoPath = object.toString();

            if (infoPath != null && infoPath.length() > 0) {
                File rfile = new File(infoPath);

                if (rfile.exists()) {
                    String fname = rfile.getName();

                    // Since sorting is by file name and Collections.sort keeps equal items in
                    // their order, "/a/Dict.res" listed before "/b/Dict.res" keeps the first and
                    // drops the second.
                    if (uniqueFileNames.contains(fname)) {
                        it.remove();
                        continue;
                    }
                    int i = infoPath.lastIndexOf(AppPreferences.fs);
                    if (i == -1) {
                        i = infoPath.lastIndexOf('/');
                    }
                    String text = null;
                    if (i != -1 && infoPath.length() > i) {

                        // Labels drop .res and .tmx; any other extension stays.
                        if (infoPath.endsWith(".res") || infoPath.endsWith(".tmx")) {
                            text = infoPath.substring(i + 1, infoPath.length() - 4);
                        } else {
                            text = infoPath.substring(i + 1, infoPath.length());
                        } //end substring

                        uniqueFileNames.add(fname);
                        JCheckBox jBut = new JCheckBox(text);
                        jBut.setForeground(panelsFontColor);
                        jBut.setOpaque(false);
                        jBut.setName(infoPath);
                        jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " "
                                + text);

                        if (topui.getResourceLoader().isLastSessionResource(infoPath)) {
                            jBut.setSelected(true);
                        }

                        // Context-menu type 0 marks a web resource box, which also gets the
                        // edit-info item.
                        jBut.addMouseListener(new MouseAdapter() {

                            public void mousePressed(MouseEvent e) {
                                if (e.isPopupTrigger()) {
                                    JCheckBox button = (JCheckBox) e.getSource();
                                    showResourceContextMenu(button, e.getX(), e.getY(), 0);

                                }
                            }

                            public void mouseReleased(MouseEvent e) {

                                if (e.isPopupTrigger()) {
                                    JCheckBox button = (JCheckBox) e.getSource();
                                    showResourceContextMenu(button, e.getX(), e.getY(), 0);
                                }
                            }
                        });

                        resourcesPanel.add(jBut);

                    }

                } else {
                    it.remove();
                }

            }
        }

        if (refresh) {
            resourcesPanel.revalidate();
            resourcesPanel.repaint();
        }

    }

    /**
     * Builds the service switches. The two login-based services are always shown; each other
     * service appears only when its preference flag is not -1, and starts checked when the flag is
     * 1. With refresh true the old boxes are removed first.
     */
    void setServices(boolean refresh) {
        
        if (refresh) {
            apiSericesPanel.removeAll();
        }

        // This box's component name is the key the gather, export and disable methods look for.
        JCheckBox wsBut = new JCheckBox("ProZ.com services (term search, KudoZ, etc)");
        wsBut.setForeground(panelsFontColor);
        
        wsBut.setOpaque(false);

        wsBut.setName("API: ProZ.com");

        // Checked when the saved service string equals "Proz".
        if (AppPreferences.webServiceProz != null && AppPreferences.webServiceProz.equals("Proz")) {
            wsBut.setSelected(true);
        }

        // Checking the box clears the prozUIClosed flag, creates the service if it is missing and
        // opens its login window either way.
        wsBut.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.prozUIClosed = false;
                    if (topui.getResourceView().getProzService() == null) {
                        AppPreferences.webServiceProz = "Proz";
                        topui.getResourceView().setProzService(AppPreferences.webServiceProz);
                        // add username and password
                        topui.getResourceView().getProzService().showLoginFrame();
                        
                    } else {
                        // add username and password
                        topui.getResourceView().getProzService().showLoginFrame();
                    }

                } else {
                    // Unchecking does nothing unless the service window had been closed; then the
                    // flag is cleared and the service view is created again.
                    if (AppPreferences.prozUIClosed) {
                        AppPreferences.prozUIClosed = false;
                        if (topui.getResourceView().getProzService() != null) {
                            topui.getResourceView().getProzService().createView();
                        }
                        
                    }
                    
                }
                
            }

        });

        // The second login-based service, preselected when its saved string is "TMTown".
        JCheckBox ws2But = new JCheckBox("TM-Town services (segment search, term search, etc.)");
        ws2But.setForeground(panelsFontColor);
        
        ws2But.setOpaque(false);

        ws2But.setName("API: TM-Town");

        if (AppPreferences.webServiceTMTown != null && AppPreferences.webServiceTMTown.equals("TMTown")) {
            ws2But.setSelected(true);
        }

        // Only checking is handled here; unchecking takes effect when gatherResources sees the box
        // off and closes the service.
        ws2But.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (topui.getResourceView().getTMTownService() == null) {
                        AppPreferences.webServiceTMTown = "TMTown";
                        topui.getResourceView().setTMTownService(AppPreferences.webServiceTMTown);
                        // add username and password
                        topui.getResourceView().getTMTownService().showLoginFrame();
                        
                    } else {
                        // add username and password
                        topui.getResourceView().getTMTownService().showLoginFrame();
                    }
                    
                }
            }

        });
        
        apiSericesPanel.add(wsBut);
        apiSericesPanel.add(ws2But);
        
        // Flag values: -1 hides the box, 1 shows it checked, any other value unchecked.
        // gatherResources writes 0 or 1 back and leaves -1 alone, so a hidden service stays
        // hidden.
        if (AppPreferences.aiServices != -1) {
            JCheckBox ms1But = new JCheckBox("AI services (ChatGPT, Claude, Gemini)");
            ms1But.setForeground(panelsFontColor);
            ms1But.setOpaque(false);
            ms1But.setName("API: ChatGPT");
            if (AppPreferences.aiServices == 1) {
                ms1But.setSelected(true);
            }
            apiSericesPanel.add(ms1But);
        }
        
        if (AppPreferences.webServiceAmazonPolly != -1) {
            JCheckBox ms1But = new JCheckBox("Amazon Polly (Text To Speech web service)");
            ms1But.setForeground(panelsFontColor);
            ms1But.setOpaque(false);
            ms1But.setName("API: Amazon Polly");
            if (AppPreferences.webServiceAmazonPolly == 1) {
                ms1But.setSelected(true);
            }
            apiSericesPanel.add(ms1But);
        }
        
        if (AppPreferences.mt3 != -1) {
            JCheckBox ms1But = new JCheckBox("MyMemory (Online Machine Translation)");
            ms1But.setForeground(panelsFontColor);
            ms1But.setOpaque(false);
            ms1But.setName("API: MyMemory");
            if (AppPreferences.mt3 == 1) {
                ms1But.setSelected(true);
            }
            apiSericesPanel.add(ms1But);
        }
        
        if (AppPreferences.mt2 != -1) {
            JCheckBox ms2But = new JCheckBox("Microsoft Translator (Online Machine Translation)");
            ms2But.setForeground(panelsFontColor);
            ms2But.setOpaque(false);
            ms2But.setName("API: Microsoft Translator");
            if (AppPreferences.mt2 == 1) {
                ms2But.setSelected(true);
            }
            apiSericesPanel.add(ms2But);
        }
        
        if (AppPreferences.mt != -1) {
            JCheckBox ms2But = new JCheckBox("Google Translate (Online Machine Translation)");
            ms2But.setForeground(panelsFontColor);
            ms2But.setOpaque(false);
            ms2But.setName("API: Google Translate");
            if (AppPreferences.mt == 1) {
                ms2But.setSelected(true);
            }
            apiSericesPanel.add(ms2But);
        }
        
        if (AppPreferences.mt6 != -1) {
            JCheckBox ms2But = new JCheckBox("DeepL (Online Machine Translation)");
            ms2But.setForeground(panelsFontColor);
            ms2But.setOpaque(false);
            ms2But.setName("API: DeepL");
            if (AppPreferences.mt6 == 1) {
                ms2But.setSelected(true);
            }
            apiSericesPanel.add(ms2But);
        }
        
        if (AppPreferences.mt7 != -1) {
            JCheckBox ms2But = new JCheckBox("IBM Watson (Online Machine Translation)");
            ms2But.setForeground(panelsFontColor);
            ms2But.setOpaque(false);
            ms2But.setName("API: Watson");
            if (AppPreferences.mt7 == 1) {
                ms2But.setSelected(true);
            }
            apiSericesPanel.add(ms2But);
        }
        
        if (AppPreferences.mt8 != -1) {
            JCheckBox ms2But = new JCheckBox("Amazon Translate (Online Machine Translation)");
            ms2But.setForeground(panelsFontColor);
            ms2But.setOpaque(false);
            ms2But.setName("API: Amazon Translate");
            if (AppPreferences.mt8 == 1) {
                ms2But.setSelected(true);
            }
            apiSericesPanel.add(ms2But);
        }             
        
        if (AppPreferences.mt5 != -1) {
            JCheckBox ms2But = new JCheckBox("Yandex Translate (Online Machine Translation)");
            ms2But.setForeground(panelsFontColor);
            ms2But.setOpaque(false);
            ms2But.setName("API: Yandex Translate");
            if (AppPreferences.mt5 == 1) {
                ms2But.setSelected(true);
            }
            apiSericesPanel.add(ms2But);
        } 
        

        if (AppPreferences.mt4 != -1) {
            // The local machine-translation box is added last and follows the same flag rule as
            // the online ones.
            JCheckBox ms2But = new JCheckBox("Slate Desktop (Local Machine Translation)");
            ms2But.setForeground(panelsFontColor);
            ms2But.setOpaque(false);

            ms2But.setName("API: Slate Desktop");
            if (AppPreferences.mt4 == 1) {
                ms2But.setSelected(true);
            }

            apiSericesPanel.add(ms2But);

        }


        if (refresh) {
            apiSericesPanel.revalidate();
            apiSericesPanel.repaint();
        }


    }

    /**
     * Restores the four dividers from AppPreferences, using the saved values only when dividers 1,
     * 2 and 3 are not -1; otherwise proportional defaults are applied.
     */
    private void setDividersLocation() {
        //setDividerLocation
        if (AppPreferences.dashboardDivider1 != -1 && AppPreferences.dashboardDivider2 != -1 && AppPreferences.dashboardDivider3 != -1) {
            sp0.setDividerLocation(AppPreferences.dashboardDivider3);
            sp1.setDividerLocation(AppPreferences.dashboardDivider);            
            sp2.setDividerLocation(AppPreferences.dashboardDivider1);
            sp3.setDividerLocation(AppPreferences.dashboardDivider2);            
        } else {
            // Proportional locations are computed from the pane's current size, so they are queued
            // until after the pending layout gives the panes a size.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // With activeMenu7 the left column gets a third of the width, otherwise half.
                    if (AppPreferences.activeMenu7) {
                        sp0.setDividerLocation(0.33);
                    } else {
                        sp0.setDividerLocation(0.5);
                    }                    
                    sp1.setDividerLocation(0.5);
                    sp2.setDividerLocation(0.5);
                    sp3.setDividerLocation(0.5);
                }
            });

        }

    }

    /**
     * Stores the four divider positions in AppPreferences using the same mapping
     * setDividersLocation reads back: sp1 to dashboardDivider, sp2 to 1, sp3 to 2, sp0 to 3.
     */
    void getDividersLocation() {

        AppPreferences.dashboardDivider = sp1.getDividerLocation();
        AppPreferences.dashboardDivider1 = sp2.getDividerLocation();
        AppPreferences.dashboardDivider2 = sp3.getDividerLocation();
        AppPreferences.dashboardDivider3 = sp0.getDividerLocation();

    }

    /**
     * Clears the memory, glossary and table selections, closes the project template and resets the
     * first tab title. The popup offers this only in full mode, where these panels exist; web
     * resources and service switches keep their state.
     */
    public void newDashboard() {
        // unselect checkboxes elements in panels

        Component comps[] = segmentsPanel.getComponents();

        for (int i = 0; i < comps.length; i++) {

            // Index 0, the project memory or project glossary box, keeps its state.
            if (comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox) comps[i];
                if (but.isSelected()) {
                    but.setSelected(false);
                }
            }
        }

        comps = termsPanel.getComponents();

        for (int i = 0; i < comps.length; i++) {

            if (comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox) comps[i];
                if (but.isSelected()) {
                    but.setSelected(false);
                }
            }
        }

        // The table list has no project box, so every box is cleared.
        comps = databasePanel.getComponents();

        for (int i = 0; i < comps.length; i++) {

            if (comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox) comps[i];
                if (but.isSelected()) {
                    but.setSelected(false);
                }
            }
        }

        //close the project template
        ResourceLoader rl = topui.getResourceLoader();
        rl.closeProjectTemplate();
        
        if (jTab != null) {
            jTab.setTitleAt(0, "Resources");
        }
        
    }

    /**
     * Saves the divider positions before the tabs are emptied, then asks the main view to remove
     * the dashboard and restore its own focus policy. The panel objects survive, so gathering can
     * still read them afterwards.
     */
    public void closeDashboard() {
        
        getDividersLocation();
        
        if (jTab != null) {
            jTab.removeAll();
        }

        topui.removeDashboard();
        
        topui.setMainPanelFocusPolicy();

    }

    /**
     * Dispatches the project actions by number: 0 picks source documents, 1, 3, 5 and 6 open the
     * project configuration dialog in modes 3, 2, 4 and 5, and 4 and 2 gather the selected
     * resources before the project view opens a project with 2 or 1. Any other value does nothing.
     */
    private void newProject(int i, boolean directory) {

        if (i == 0) {

            addDocument(directory);

        } else if (i == 1) {

            showProjectFile(projectFile, 3, true);

        } else if (i == 4) {

            // Gathering comes before openProject so the selected resources are registered with the
            // loader by the time the project is opened.
            gatherResources();
            gatherMemories();
            gatherTotalRecallTables();
            ProjectView prview = topui.getProjectView();

            prview.openProject(2, directory);

        } else if (i == 2) {

            gatherResources();
            gatherMemories();
            gatherTotalRecallTables();
            ProjectView prview = topui.getProjectView();

            prview.openProject(1, directory);

        } else if (i == 3) {

            showProjectFile(projectFile, 2, true);

        } else if (i == 5) {

            showProjectFile(projectFile, 4, true);

        } else if (i == 6) {
            showProjectFile(projectFile, 5, true);
        }

    }

    /**
     * Pushes the checked web resources, glossaries and service switches to the loader and the
     * resource view. Does nothing in adding mode, where the panels do not exist. Each service's
     * preference flag becomes 1 or 0 to match its box, and services switched on are created if
     * missing.
     */
    private void gatherResources() {

        if (addingFile) {
            return;
        }
        
        ResourceLoader loader = topui.getResourceLoader();
        // Last-session resources are cleared first, so afterwards the loader holds only what is
        // checked now.
        loader.clearLastSessionResources();

        //SEARCH FOR ACTIVATED GLOSSARIES RESOURCES
        HashSet set = new HashSet();

        // Checked web resources contribute their component names, which are their paths.
        Component[] comps = resourcesPanel.getComponents();

        for (int i = 0; i < comps.length; i++) {

            if (comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox) comps[i];

                if (but.isSelected()) {
                    String name = but.getName();

                    if (name != null) {
                        set.add(name);
                    }
                }
            }
        }

        
        boolean chatGPTService = false;
        boolean AmazonTranslateService = false;
        boolean AmazonPollyService = false;
        boolean WatsonService = false;
        boolean DeepLService = false;
        boolean MTService = false;
        boolean GTService = false;
        boolean myMemoryService = false;
        boolean YandexService = false;
        boolean slateDesktopService = false;
        boolean tmTownService = false;
        boolean prozService = false;

        // Each service switch is matched by its component name; names not listed here are ignored.
        comps = apiSericesPanel.getComponents();

        for (int i = 0; i < comps.length; i++) {

            if (comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox) comps[i];

                if (but.isSelected()) {
                    String name = but.getName();

                    if (name != null) {
                        if (name.equals("API: TM-Town")) {
                            tmTownService = true;
                        } else if (name.equals("API: ProZ.com")) {
                            prozService = true;
                        } else if (name.equals("API: MyMemory")) {
                            myMemoryService = true;
                        } else if (name.equals("API: Google Translate")) {
                            GTService = true;
                        } else if (name.equals("API: DeepL")) {
                            DeepLService = true; 
                        } else if (name.equals("API: Microsoft Translator")) {
                            MTService = true;
                        } else if (name.equals("API: Watson")) {
                            WatsonService = true;
                        } else if (name.equals("API: Amazon Translate")) {
                            AmazonTranslateService = true;
                        } else if (name.equals("API: Amazon Polly")) {
                            AmazonPollyService = true;
                        } else if (name.equals("API: Yandex Translate")) {
                            YandexService = true;
                        } else if (name.equals("API: Slate Desktop")) {
                            slateDesktopService = true;
                        } else if (name.equals("API: ChatGPT")) {
                            chatGPTService = true;
                        }
                    }

                }

            }

        }

        // name values: terms or tm
        comps = termsPanel.getComponents();

        // Checked glossaries join the same set as the web resources, skipping the project glossary
        // box at index 0 and boxes without the glossary marker.
        for (int i = 0; i < comps.length; i++) {

            if (comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox) comps[i];

                if (but.isSelected()) {

                    String type = (String) but.getClientProperty("type");

                    if (type != null && type.equals("glossary")) {
                        set.add(but.getName());
                    }

                }
            }
        }

        // The loader is called only when something was checked.
        if (set.size() > 0) {
            loader.prepareLoaderResources(set);
        }

        //add WEBSERVICES
        if (myMemoryService) {
            // Pattern for each service: when checked and not yet created, the flag becomes 1 and
            // the service is created; when checked and already present, nothing changes.
            if (topui.getResourceView().getMT3() == null) {
                AppPreferences.mt3 = 1;
                topui.getResourceView().setMT3("MyMemory");
            }
        } else {
            // When unchecked, the flag becomes 0 unless it is -1, so a service hidden from the
            // panel stays hidden on the next build.
            if (AppPreferences.mt3 != -1) {
                AppPreferences.mt3 = 0;
            }
        }

        if (MTService) {
            if (topui.getResourceView().getMT2() == null) {
                AppPreferences.mt2 = 1;
                topui.getResourceView().setMT2("Bing");
            }

        } else {
            if (AppPreferences.mt2 != -1) {
                AppPreferences.mt2 = 0;
            }

        }

        if (GTService) {
            if (topui.getResourceView().getMT() == null) {
                AppPreferences.mt = 1;
                topui.getResourceView().setMT("Google");
            }
        } else {
            if (AppPreferences.mt != -1) {
                AppPreferences.mt = 0;
            }
        }
        
        if (DeepLService) {
            if (topui.getResourceView().getMT6() == null) {
                AppPreferences.mt6 = 1;
                topui.getResourceView().setMT6("DeepL");
            }
        } else {
            if (AppPreferences.mt6 != -1) {
                AppPreferences.mt6 = 0;
            }
        }
        
        if (WatsonService) {
            if (topui.getResourceView().getMT7() == null) {
                AppPreferences.mt7 = 1;
                topui.getResourceView().setMT7("Watson");
            }
        } else {
            if (AppPreferences.mt7 != -1) {
                AppPreferences.mt7 = 0;
            }
        }
        
        if (AmazonTranslateService) {
            if (topui.getResourceView().getMT8() == null) {
                AppPreferences.mt8 = 1;
                topui.getResourceView().setMT8("Amazon");
            }
        } else {
            if (AppPreferences.mt8 != -1) {
                AppPreferences.mt8 = 0;
            }
        }
        
        if (YandexService) {
            if (topui.getResourceView().getMT5() == null) {
                AppPreferences.mt5 = 1;
                topui.getResourceView().setMT5("Yandex");
            }
        } else {
            if (AppPreferences.mt5 != -1) {
                AppPreferences.mt5 = 0;
            }
        }

        
        //add Slate Desktop
        if (slateDesktopService) {
            if (topui.getResourceView().getMT4() == null) {
                AppPreferences.mt4 = 1;
                topui.getResourceView().setMT4("SlateDesktop");
            }
        } else {
            if (AppPreferences.mt4 != -1) {
                AppPreferences.mt4 = 0;
            }
        }

        if (chatGPTService) {
            if (topui.getResourceView().getCTLinguist() == null) {
                AppPreferences.aiServices = 1;
                topui.getResourceView().setCTLinguist(1);
            }
        } else {
            if (AppPreferences.aiServices != -1) {
                AppPreferences.aiServices = 0;
            }
        }
        
        if (AmazonPollyService) {
            if (topui.getResourceView().getAmazonTTSService() == null) {
                AppPreferences.webServiceAmazonPolly = 1;
                topui.getResourceView().setAmazonTTSService(1); 
            }
        } else {
            if (AppPreferences.webServiceAmazonPolly != -1) {
                AppPreferences.webServiceAmazonPolly = 0;
            }
        }

        //add TM-Town service
        if (tmTownService) {
            if (topui.getResourceView().getTMTownService() == null) {
                AppPreferences.webServiceTMTown = "TMTown";
                topui.getResourceView().setTMTownService(AppPreferences.webServiceTMTown);
            }
        } else {
            // The two login-based services work through strings instead of flags: unchecking
            // clears the string and closes an open service.
            AppPreferences.webServiceTMTown = "";
            if (topui.getResourceView().getTMTownService() != null) {
                topui.getResourceView().getTMTownService().closeResource();
            }
        }

        if (prozService) {
            if (topui.getResourceView().getProzService() == null) {
                AppPreferences.webServiceProz = "Proz";
                topui.getResourceView().setProzService(AppPreferences.webServiceProz);
            }
            // When the auto-popup preference is on, the service's activateWiwo is called on every
            // gather while its box is checked.
            if (AppPreferences.prozWiwoAutoPopup && topui.getResourceView().getProzService() != null) {
                topui.getResourceView().getProzService().activateWiwo();
            }
        } else {
            AppPreferences.webServiceProz = "";
            if (topui.getResourceView().getProzService() != null) {
                topui.getResourceView().getProzService().closeResource();
            }
        }

        // The match board, when present, rebuilds its tables after the service set has changed.
        MatchBoard mb = topui.getMatchBoard();
        if (mb != null) {
            mb.createMatchesTables();
        }

    }

    /**
     * Collects the Memory objects of the checked memory boxes and hands them to the loader. Does
     * nothing in adding mode.
     */
    private void gatherMemories() {

        if (addingFile) {
            return;
        }

        //SEARCH FOR ACTIVATED MEMORIES
        HashSet set = new HashSet();

        // get memories
        Component[] comps = segmentsPanel.getComponents();

        for (int i = 0; i < comps.length; i++) {

            // Index 0 is the project memory box, which carries no Memory.
            if (comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox) comps[i];

                if (but.isSelected()) {
                    Memory ntr = (Memory) but.getClientProperty("tm");
                    if (ntr != null) {

                        String path = ntr.getPath();
                        if (path != null && path.length() > 0) {
                            // The main view is attached to each Memory before the loader receives
                            // it.
                            ntr.setMainView(topui);
                            ntr.setPath(path);

                            File file = new File(path);
                            // A memory path that is a folder is marked read-only.
                            if (file.isDirectory()) {
                                ntr.setReadOnly(true);
                            }

                            set.add(ntr);
                        }

                    }

                }
            }
        }

        // The loader is called only when at least one memory is checked.
        if (set.size() > 0) {
            topui.getResourceLoader().prepareLoaderMemories(set);
        }

    }

    /**
     * Records the checked database tables in AppPreferences.recallTables and gives the Total
     * Recall memory those table names, or clears it in the memory view when none is checked. Does
     * nothing in adding mode.
     */
    private void gatherTotalRecallTables() {

        if (addingFile) {
            return;
        }

        //SEARCH FOR ACTIVATED TABLES
        ArrayList list = new ArrayList();
        StringBuilder sb = new StringBuilder();

        // get tables
        Component[] comps = databasePanel.getComponents();

        for (int i = 0; i < comps.length; i++) {

            if (comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox) comps[i];

                if (but.isSelected()) {
                    String n = but.getText();
                    if (n != null && n.length() > 0) {
                        list.add(n);

                        // The saved string stays under 8192 characters; the length test does not
                        // count separators. A name that would overflow is left out while later,
                        // shorter names can still fit, but the list passed to the memory gets
                        // every checked name.
                        if (sb.length() + n.length() < 8192) {
                            if (sb.length() > 0) {
                                sb.append('|');
                            }
                            sb.append(n);
                        }

                    }

                }
            }
        }

        AppPreferences.recallTables = sb.toString();

        if (list.size() > 0) {

            Memory m = (Memory) databasePanel.getClientProperty("memory");

            // The Memory comes from the databasePanel client property set by the constructor in
            // full mode, the only mode that reaches this line.
            m.setDatabaseTableNames(list);

            topui.getMemoryView().setTotalRecallMemory(m);

        } else {
            // With no table checked the memory view is given null.
            topui.getMemoryView().setTotalRecallMemory(null);
        }

    }

    /**
     * Opens a recent or dropped project: ends the current translation, closes the dashboard,
     * gathers the checked resources, sets the project folder and hands the path to the project
     * view. Gathering follows closeDashboard, which relies on the panels outliving the dashboard.
     */
    private void loadProjectFile(String p) {

        WorkflowView wview = topui.getWorkflowView();
        WorkflowManager manager = wview.getWorkflowManager();
        manager.endTranslation();
        closeDashboard();
        gatherResources();
        gatherMemories();
        gatherTotalRecallTables();
        ProjectView prview = topui.getProjectView();

        File file = new File(p);

        // The project folder is the parent of a project file or the folder itself:
        // "/w/job/job.xlf" and "/w/job" both give "/w/job".
        if (!file.isDirectory()) {

            String path = file.getParent();
            AppPreferences.projectDirectory = path;

        } else {
            String path = file.getPath();
            AppPreferences.projectDirectory = path;
        }

        prview.prepareProject(p);

    }

    /**
     * Shows the project configuration dialog centred on the screen; on confirmation it closes the
     * dashboard, gathers resources and creates or replaces the project file. The cancelled flag is
     * read as soon as setVisible returns.
     */
    public void showProjectFile(XliffFile file, int mode, boolean isNew) {
        XliffFileEditor dlg = new XliffFileEditor(topui, file, mode, isNew,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT CONFIGURATION"));
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring on a 1920 by 1080 screen with a 600 by 400 dialog gives (1920 - 600) / 2 = 660
        // and (1080 - 400) / 2 = 340.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
        dlg.setVisible(true);

        if (!dlg.cancelled) {
            //add resources
            closeDashboard();
            gatherResources();
            gatherMemories();
            gatherTotalRecallTables();

            // replacingFile picks replaceProjectFile; otherwise createProjectFile receives the
            // adding flag.
            if (!replacingFile) {
                xliffmenu.createProjectFile(file, addingFile);
            } else {
                xliffmenu.replaceProjectFile(file);
            }
        }
    }

    /**
     * Asks for a source document or folder and passes the choice to addSourceDocument on the Swing
     * thread. The JavaFX choosers are used when JavaFX is ready; otherwise a Swing chooser that
     * accepts files only.
     */
    private void addDocument(final boolean folder) {

        if (AppPreferences.isJavaFXReady()) {

            // JavaFX choosers run on the JavaFX thread, and the result and any error message are
            // passed back to the Swing thread with invokeLater.
            Platform.runLater(new Runnable() {
                // Holds the chosen file so the nested Runnable can read it after the chooser
                // returns.
                File file;

                @Override
                public void run() {

                    try {
                        
                        if (!folder) {
                            FileChooser fileChooser = new FileChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE DOCUMENT"));
                            File f = new File(AppPreferences.sourceFilesDirectory);
                            // The saved source folder is used as the start folder only when it is
                            // a readable folder.
                            if (f.isDirectory() && f.canRead()) {
                                fileChooser.setInitialDirectory(f);
                            }

                            file = fileChooser.showOpenDialog(null);

                        } else {
                            DirectoryChooser fileChooser = new DirectoryChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE SOURCE DOCUMENTS FOLDER"));
                            File f = new File(AppPreferences.sourceFilesDirectory);
                            if (f.isDirectory() && f.canRead()) {
                                fileChooser.setInitialDirectory(f);
                            }

                            file = fileChooser.showDialog(null);
                        }
                        
                        // Cancelling the chooser returns null and nothing happens.
                        if (file != null) {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    addSourceDocument(file);
                                }
                            });
                        }

                    } catch (Exception ex) {
                        // Any failure while showing the chooser ends as a message dialog on the
                        // Swing thread.
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {

            // The Swing fallback always picks a single file; the folder flag is not used here.
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE DOCUMENT"));

            File f = new File(AppPreferences.sourceFilesDirectory);

            if (f.isDirectory()) {
                jFileChooser.setCurrentDirectory(f);
            }

            if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {

                FileFilter filter = jFileChooser.getFileFilter();
                String desc = filter.getDescription();
                if (desc.equals("All Files")) {
                    desc = "Text";
                }
                final File file = jFileChooser.getSelectedFile();

                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        addSourceDocument(file);
                    }
                });

            }
        }

    }

    /**
     * Routes a chosen or dropped file. Bilingual and project files, or folders holding any, open
     * as projects; other folders and documents go to the configuration dialog with a format;
     * update archives and jars are installed and the application exits.
     */
    private void addSourceDocument(final File file) {
        String fileName = file.getPath();
        if (fileName != null) {
            boolean bilingual = false;
            // A folder counts as bilingual when any file in it has one of the bilingual
            // extensions; the scan stops at the first match.
            if (file.isDirectory()) {
                String[] files = file.list();
                for (int i = 0; i < files.length; i++) {
                    String n = files[i].toLowerCase();
                    if (n.endsWith(".xlf")
                            || n.endsWith(".sdlxliff")
                            || n.endsWith(".tmx")
                            || n.endsWith(".ttx")
                            || n.endsWith(".xliff")
                            || n.endsWith(".ctp")
                            || n.endsWith(".sdlppx")
                            || n.endsWith(".mqxlz")
                            || n.endsWith(".mqxliff")
                            || n.endsWith(".mxliff")
                            || n.endsWith(".txml")
                            || n.endsWith(".txlf")) {
                        bilingual = true;
                        break;
                    }
                }
            }
            
            String n = fileName.toLowerCase();

            // Neither a bilingual folder nor a file with a bilingual extension: the file is a
            // source document, a folder of documents or an installer.
            if (!bilingual && !n.endsWith(".xlf")
                    && !n.endsWith(".sdlxliff")
                    && !n.endsWith(".tmx")
                    && !n.endsWith(".ttx")
                    && !n.endsWith(".xliff")
                    && !n.endsWith(".ctp") && !n.endsWith(".sdlppx")
                    && !n.endsWith(".mqxlz") && !n.endsWith(".mqxliff")
                    && !n.endsWith(".mxliff") && !n.endsWith(".txml")
                    && !n.endsWith(".txlf")) {

                if (file.isDirectory()) {
                    // A folder of source documents uses the format saved in AppPreferences.format.
                    showProjectFileDnD(projectFile, 0, true, file, AppPreferences.format);
                } else if (n.endsWith("update.zip") || n.endsWith("update.jar")) {
                    AboutDialog about = new AboutDialog(topui);
                    about.installZip(file);
                    // The JVM exits right after installation and no project is opened.
                    System.exit(0);
                } else if (n.endsWith(".jar")) {
                    AboutDialog about = new AboutDialog(topui);
                    about.installJar(file);
                    System.exit(0);
                } else {
                    // The format is looked up from the extension including the dot, such as
                    // ".docx"; a name without a dot does nothing.
                    int dot = n.lastIndexOf('.');
                    if (dot != -1) {
                        String ext = n.substring(dot);
                        String dtype = FormatChooser.getDataTypeForExtension(ext);
                        String format = FormatChooser.getFormatType(dtype);

                        int docType = 0;
                        showProjectFileDnD(projectFile, docType, true, file, format);
                    }

                }
            } else {

                // A TMX file outside adding mode asks whether to edit it as a project or add it to
                // the memories list; in adding mode it is opened as a project.
                if (n.endsWith(".tmx") && !addingFile) {
                    String[] options = {ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT TRANSLATION MEMORY"),
                         ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN TRANSLATION MEMORY")};
                    int i = JOptionPane.showOptionDialog(topui,
                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE MEMORY WORKING MODE"),
                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TMX MEMORY"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            options,
                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORY"));

                    // Option 0 (edit) opens the TMX as a project and option 1 adds it as a checked
                    // memory; closing the dialog returns -1 and nothing happens.
                    if (i == 0) {
                        loadProjectFile(fileName);
                    } else if (i == 1) {
                        setTM(file);
                    }

                }else {
                    loadProjectFile(fileName);
                }

            }
        }
    }

    /**
     * Same flow as showProjectFile, but the dialog opens with the dropped or chosen source file
     * and its format already selected.
     */
    public void showProjectFileDnD(XliffFile file, int mode, boolean isNew, File sourceFile, String filter) {

        XliffFileEditor dlg= new XliffFileEditor(topui, file, mode, isNew, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT CONFIGURATION"));

        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);

        // The source file is set before setVisible, which does not return until the dialog is
        // closed.
        dlg.selectSourceFile(sourceFile, filter);
        dlg.setVisible(true);

        if (!dlg.cancelled) {
            //create
            closeDashboard();
            gatherResources();
            gatherMemories();
            gatherTotalRecallTables();

            if (!replacingFile) {
                xliffmenu.createProjectFile(file, addingFile);
            } else {
                xliffmenu.replaceProjectFile(file);
            }

        }

    }

    /**
     * Asks for a memory file or folder and adds it to the memories list through setTM. The JavaFX
     * choosers are used when JavaFX is ready, otherwise a Swing chooser that allows both files and
     * folders.
     */
    private void showTMFileChooser(final boolean directory) {
        
        if (AppPreferences.isJavaFXReady()) {

            Platform.runLater(new Runnable() {
                File file;

                @Override
                public void run() {

                    try {
                        
                        if (!directory) {
                            FileChooser fileChooser = new FileChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MEMORY"));
                            // The saved memory folder is used only when it is set, is a folder and
                            // is readable.
                            if (AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0) {
                                File f = new File(AppPreferences.memoryDirectory);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            file = fileChooser.showOpenDialog(null);
                        } else {
                            DirectoryChooser fileChooser = new DirectoryChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MEMORY"));
                            if (AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0) {
                                File f = new File(AppPreferences.memoryDirectory);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            file = fileChooser.showDialog(null);
                        }
                        
                        if (file != null) {
                            
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    String name = file.getName();
                                    name = name.toLowerCase();
                                    // Only .tmx and .txt files and folders are accepted; any other
                                    // choice is dropped without a message.
                                    if (name.endsWith(".tmx") || name.endsWith(".txt") || file.isDirectory()) {
                                        setTM(file);
                                    }
                                }
                            });
                        }
                        
                    } catch (Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {
                 
            JFileChooser jFileChooser = new JFileChooser();
            
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A MEMORY FILE OR FOLDER"));
            // The Swing fallback starts in the saved memory folder without checking it first.
            jFileChooser.setCurrentDirectory(new File(AppPreferences.memoryDirectory));

            // update view
            jFileChooser.repaint();

            if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {

                File file = jFileChooser.getSelectedFile();

                String name = file.getName();
                name = name.toLowerCase();
                if (name.endsWith(".tmx") || name.endsWith(".txt") || file.isDirectory()) 
                    setTM(file);
            }
        }
    }

    /**
     * Adds a chosen memory file or folder as a checked box, registers its path with the loader and
     * attaches a Memory built from the memory view's default options.
     */
    private void setTM(File file) {
        String path = file.getPath();
        String s = file.getName();
        // The label stops at the first dot: "legal.v2.tmx" shows as "legal".
        int i = s.indexOf('.');

        if (i != -1) {
            s = s.substring(0, i);
        } //end i

        JCheckBox jBut = new JCheckBox(s);
        jBut.setForeground(panelsFontColor);
        jBut.setOpaque(false);
        jBut.setName(path);
        jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " " + path);
        jBut.setSelected(true);
        int k = 1;

        // When the memory view returns null, nothing is registered and no box is added.
        Memory ntr = topui.getMemoryView().setMemoryDefaultOptions();
        
        if (ntr != null) {

            ntr.setPath(path);

            // The path is registered with the loader before the box appears, so it is part of the
            // last memories list from then on.
            topui.getResourceLoader().addSegmentMemory(path);

            jBut.putClientProperty("tm", ntr);
            segmentsPanel.add(jBut);
            segmentsPanel.revalidate();
            segmentsPanel.repaint();
            jBut.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        JCheckBox button = (JCheckBox) e.getSource();
                        showResourceContextMenu(button, e.getX(), e.getY(), 1);
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {

                    if (e.isPopupTrigger()) {
                        JCheckBox button = (JCheckBox) e.getSource();
                        showResourceContextMenu(button, e.getX(), e.getY(), 1);
                    }
                }
            });
        }
    }

    /**
     * Adds a memory to the resources, so the memory can be searched.
     *
     * @param TM
     */
    public void addNewMemory(Memory TM) {

        // Registers the memory's path with the loader and adds a checked box holding the given
        // Memory, for memories created elsewhere in the application.
        String path = TM.getPath();
        topui.getResourceLoader().addSegmentMemory(path);

        int i = path.lastIndexOf(AppPreferences.fs);
        if (i == -1) {
            i = path.lastIndexOf('/');
        }

        String text = null;
        // Only .tmx is stripped: "/m/Legal.tmx" shows as "Legal", "/m/notes.txt" keeps its
        // extension, and a path without any separator is shown whole.
        if (i != -1 && path.length() > i) {

            if (path.endsWith(".tmx")) {
                text = path.substring(i + 1, path.length() - 4);
            } else {
                text = path.substring(i + 1, path.length());
            }

        } else {
            text = path;
        }

        // This box gets no component name; gathering and export use its "tm" Memory, while the
        // remove actions look up the list entry by component name.
        JCheckBox jBut = new JCheckBox(text);
        jBut.putClientProperty("tm", TM);
        jBut.setOpaque(false);
        jBut.setForeground(panelsFontColor);
        jBut.setSelected(true);

        jBut.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox) e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 1);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {

                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox) e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 1);
                }
            }
        });

        segmentsPanel.add(jBut);
        segmentsPanel.revalidate();
        segmentsPanel.repaint();

    }

    /**
     * Asks for a glossary file, new or existing, and passes it to showGlossaryInfoPanel on the
     * Swing thread. The start folder is the saved glossary folder, else a Documents folder under
     * the home folder when operatingSystem is 0 and that folder exists, else the home folder.
     */
    private void addGlossary(final boolean isNew) {

        String loc;

        if (AppPreferences.glossaryDir.length() > 0) {
            loc = AppPreferences.glossaryDir;
        } else if (AppPreferences.operatingSystem == 0) {
            String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";

            File f = new File(wloc);

            if (!f.exists()) {
                loc = System.getProperty("user.home");
            } else {
                loc = wloc;
            }

        } else {
            loc = System.getProperty("user.home");
        }

        // As in addDocument, JavaFX choosers run on the JavaFX thread and the result goes back to
        // Swing with invokeLater.
        if (AppPreferences.isJavaFXReady()) {

            Platform.runLater(new Runnable() {

                File file;

                @Override
                public void run() {

                    try {
                        if (!mergeGlossaries) {
                            FileChooser fileChooser = new FileChooser();

                            if (loc != null && loc.length() > 0) {
                                File f = new File(loc);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }

                            // A new glossary uses a save dialog filtered to .txt files.
                            if (isNew) {
                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY NAME"));
                                ExtensionFilter extFilter = new ExtensionFilter("TEXT files (*.txt)", "*.txt");
                                fileChooser.getExtensionFilters().add(extFilter);
                                file = fileChooser.showSaveDialog(null);
                                if (file != null) {
                                    String n = file.getName();
                                    // The test uses indexOf, so any dot counts: "terms" becomes
                                    // "terms.txt" while "my.terms" is kept as is.
                                    int dot = n.indexOf('.');
                                    if (dot == -1) {
                                        // the chosen file does not exist yet, so the extension goes on the name
                                        file = new File(file.getPath() + ".txt");
                                    }
                                }
                            } else {
                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
                                file = fileChooser.showOpenDialog(null);
                            }
                        } else {
                            DirectoryChooser fileChooser = new DirectoryChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
                            if (loc != null && loc.length() > 0) {
                                File f = new File(loc);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }

                            file = fileChooser.showDialog(null);
                        }
                        // A cancelled chooser returns null and nothing happens.
                        if (file != null) {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    showGlossaryInfoPanel(file, isNew);
                                }
                            });
                        }

                    } catch (Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {

            // The Swing fallback asks for a name for a new glossary or for a file or folder for an
            // existing one; no extension is added on this path.
            JFileChooser jch = new JFileChooser(loc);

            int option;
            if (isNew) {
                jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY NAME"));
                option = jch.showSaveDialog(topui);
            } else {
                jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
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
     * Creates the glossary file if needed, works out the path to show, opens the glossary details
     * dialog and, when the user approves it, adds a glossary box for the path the dialog returns.
     */
    private void showGlossaryInfoPanel(File file, boolean isNew) {

        // A missing file is created empty; a failure is shown to the user and logged, and the
        // dialog still opens.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(topui, ex.getMessage());
                Logger.getLogger(NewResource.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // The glossary folder preference follows the last glossary chosen.
        String parent = file.getParent();
        if (parent != null) {
            AppPreferences.glossaryDir = parent;
        }

        String resourcePath = null;
        try {
            resourcePath = file.toURI().toURL().getPath();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }

        // A glossary inside the application's resources folder is shown relative to packagePath,
        // with %20 turned back into spaces.
        if (resourcePath != null && resourcePath.startsWith(AppPreferences.packagePath + "resources")) {
            resourcePath = resourcePath.substring(AppPreferences.packagePath.length());
            resourcePath = resourcePath.replaceAll("%20", " ");
        } else {
            // Any other file uses its plain path, and a folder gets a trailing separator.
            resourcePath = file.getPath();
            if (file.isDirectory()) {
                resourcePath = resourcePath + AppPreferences.fs;
            } else if (!file.exists() && resourcePath.indexOf('.') == -1) {
                resourcePath = resourcePath + ".txt";
            }
        }

        String title;
        if (isNew) {
            title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW GLOSSARY");
        } else {
            title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD GLOSSARY");
        }

        String rp = AppPreferences.packagePath + "forms" + "/GlossaryAddResource";
        NewResource dlg = new NewResource(topui, title, rp, 9);

        dlg.chooseGlossary(resourcePath);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point ploc = topui.getLocationOnScreen();
        // The dialog is centred over the main window: a 1200 by 800 window at (100, 50) and a 400
        // by 300 dialog give (1200 - 400) / 2 + 100 = 500 and (800 - 300) / 2 + 50 = 300.
        dlg.setLocation(
                (frmSize.width - dlgSize.width) / 2 + ploc.x,
                (frmSize.height - dlgSize.height) / 2 + ploc.y);
        dlg.setVisible(true);
        // The approve flag and infoPath are read after setVisible returns; the box uses the path
        // from the dialog, not the one passed in.
        boolean approve = dlg.approve;

        String s = dlg.infoPath;

        if (approve) {
            addGlossaryCheckBox(s);
        }
    }

    /**
     * Registers a glossary path with the loader and adds a checked glossary box with the marker
     * that gathering and export test.
     */
    private void addGlossaryCheckBox(String path) {
        File file = new File(path);
        path = file.getPath();
        String s = file.getName();
        // The label stops at the first dot: "medical.terms.txt" shows as "medical".
        int i = s.indexOf('.');

        if (i != -1) {
            s = s.substring(0, i);
        } //end i

        topui.getResourceLoader().addGlossary(path);

        JCheckBox jBut = new JCheckBox(s);
        jBut.setForeground(panelsFontColor);
        jBut.setOpaque(false);
        jBut.setName(path);
        jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " " + path);
        jBut.setSelected(true);
        int k = 3;

        jBut.putClientProperty("type", "glossary");

        termsPanel.add(jBut);
        termsPanel.revalidate();
        termsPanel.repaint();

        jBut.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox) e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 3);

                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {

                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox) e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 3);
                }
            }
        });
    }

    /**
     * addResource(id)
     *
     * @param type 0 adds an online resource, any other value an image resource
     */
    private void addResource(int type) {

        String path;
        // Type 0 asks the resource view for an online resource, any other type for an image
        // resource; a null result, for instance from a cancelled dialog, adds nothing.
        if (type == 0) {
            path = topui.getResourceView().addOnlineResource();// add web resource
        } else {
            path = topui.getResourceView().addImageResource();// image resource
        }

        if (path == null) {
            return;
        }

        // The new path is registered with the loader before its checked box is added to the web
        // resources list.
        topui.getResourceLoader().addResource(path);

        File file = new File(path);

        String n = file.getName();
        path = file.getPath();

        String s = file.getName();
        // The label stops at the first dot, while the tooltip shows the full file name.
        int i = s.indexOf('.');

        if (i != -1) {
            s = s.substring(0, i);
        } //end i}

        JCheckBox jBut = new JCheckBox(s);
        jBut.setForeground(panelsFontColor);
        jBut.setOpaque(false);
        jBut.setName(path);
        jBut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOAD RESOURCE:") + " " + n);
        jBut.setSelected(true);
        int k = 0;

        resourcesPanel.add(jBut);
        resourcesPanel.revalidate();
        resourcesPanel.repaint();

        jBut.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox) e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 0);

                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {

                if (e.isPopupTrigger()) {
                    JCheckBox button = (JCheckBox) e.getSource();
                    showResourceContextMenu(button, e.getX(), e.getY(), 0);
                }
            }
        });

    }

    // context menu for resources and memories
    private void showResourceContextMenu(final JCheckBox box, int x, int y, final int type) {
        // Popup for a resource, memory or glossary box; type 0, 1 or 3 selects the loader list and
        // panel to edit, and after any removal the current template is saved again so it matches
        // the panels.
        JPopupMenu pop = new JPopupMenu();

        // remove action
        JMenuItem item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE"));
        // Removes this one box: its component name is taken out of the matching loader list and of
        // the last-session resources, and the box leaves its panel.
        item.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                List list = null;

                // gets the list of TM or resources depending on what popup menu is showing
                if (type == 0) {
                    list = topui.getResourceLoader().getLastResources();
                } else if (type == 1) {
                    list = topui.getResourceLoader().getLastSegmentMemories();
                } else if (type == 3) {
                    list = topui.getResourceLoader().getLastGlossaries();
                }

                if (list != null) {
                    String path = box.getName();
                    list.remove(path);
                    topui.getResourceLoader().removeLastSessionResource(path);                   
                }

                Container component = box.getParent();
                component.remove(box);
                component.revalidate();
                component.repaint();
                
                // Re-exports the template loaded in the loader, if any, so the removal is written
                // into it.
                exportCurrentTemplate();

            }

        });

        JMenuItem item2 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE ALL SELECTED"));
        // Removes every checked box from the panel of this type, and its path from the matching
        // loader list; unknown types do nothing.
        item2.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                List list = null;
                Component comps[];

                if (type == 0) {
                    list = topui.getResourceLoader().getLastResources();
                    comps = resourcesPanel.getComponents();
                } else if (type == 1) {
                    list = topui.getResourceLoader().getLastSegmentMemories();
                    comps = segmentsPanel.getComponents();
                } else if (type == 3) {
                    list = topui.getResourceLoader().getLastGlossaries();
                    comps = termsPanel.getComponents();
                } else {
                    return;
                }


                // getComponents returns an array copy, so boxes can be removed from the panel
                // inside this loop.
                for (int i = 0; i < comps.length; i++) {

                    if (comps[i] instanceof JCheckBox) {
                        JCheckBox but = (JCheckBox) comps[i];

                        if (but.isSelected()) {

                            String path = but.getName();

                            if (path != null) {

                                // The project memory and project glossary boxes are never removed.
                                if ((path.equals("ProjectTerms") || path.equals("ProjectTM"))) {
                                    continue;
                                }

                                // Unlike the single remove, this does not clear last-session
                                // entries.
                                if (list != null) {
                                    list.remove(path);
                                }

                            }

                            Container component = but.getParent();
                            component.remove(but);
                            component.revalidate();
                            component.repaint();

                        } // end isSelected
                    } // end statement
                }

                exportCurrentTemplate();
                
            }
        });

        // Web resources get an edit-info item that passes the box's path to the resource view.
        if (type == 0) {
            final String ipath = box.getName();

            if (ipath != null) {

                JMenuItem jminfo = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT RESOURCE INFO")) {

                    public void actionPerformed(ActionEvent event) {
                        topui.getResourceView().editResourceInfo(ipath);
                    }

                });
                jminfo.setToolTipText(ipath);
                jminfo.setName("MenuToolsEditResourceInfo");

                pop.add(jminfo);

            }

        } else if (type == 3) {
            // Glossaries get an edit-info item for the glossary path.
            final String ipath = box.getName();
            if (ipath != null) {

                JMenuItem jminfo = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT GLOSSARY INFO")) {

                    public void actionPerformed(ActionEvent event) {
                        topui.getResourceView().editGlossaryInfo(ipath);
                    }

                });
                jminfo.setToolTipText(ipath);
                jminfo.setName("MenuGlossaryEditGlossaryInfo");

                pop.add(jminfo);

            }

        }

        // The remove items come after any edit-info item.
        pop.add(item);

        pop.add(item2);

        pop.show(box, x, y);
    }
    // context menu for the Dashboard

    private void showDashboardPopUpMenu(Component comp, int x, int y) {
        // Builds the dashboard popup: the New Project submenu, the multi-document and preview
        // toggles, recent templates, glossary and memory actions in full mode, template, rate and
        // language-pair actions, and close and preferences.
        JPopupMenu pop = new JPopupMenu();

        JMenu projectMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW PROJECT"));
        pop.add(projectMenu);

        JMenuItem projectItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE DOCUMENT"));
        projectItem.setToolTipText("Translate imported documents in CafeTran project.");
        // Every New Project item follows the same rule: while firstRun is set it prompts for a
        // language pair, otherwise it calls newProject with its own mode and the multi-document
        // flag.
        projectItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (!firstRun) {
                    newProject(0, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    combo1.requestFocusInWindow();
                }

            }

        });

        JMenuItem projectItem2 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE FROM ANOTHER APPLICATION"));
        projectItem2.setToolTipText("Translate copied text from another application in CafeTran project.");
        projectItem2.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (!firstRun) {
                    newProject(1, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    combo1.requestFocusInWindow();
                }
            }
        });

        JMenuItem projectItem3 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE EXTERNAL PROJECT"));
        projectItem3.setToolTipText("Translate xliff, sdlxliff, sdlppx, txml, ttx projects created in other CAT tools.");
        projectItem3.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (!firstRun) {
                    newProject(2, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    combo1.requestFocusInWindow();
                }

            }

        });

        JMenuItem projectItem4 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE PAPER DOCUMENT"));
        projectItem4.setToolTipText("Translate a paper or scanned document in CafeTran project.");
        projectItem4.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (!firstRun) {
                    newProject(3, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    combo1.requestFocusInWindow();
                }

            }

        });

        JMenuItem projectItem5 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT TRANSLATION MEMORY"));
        projectItem5.setToolTipText("Edit TMX translation memories created in CafeTran or other translation tools.");
        projectItem5.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (!firstRun) {
                    newProject(4, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    combo1.requestFocusInWindow();
                }
            }
        });

        JMenuItem projectItem6 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALIGN TWO DOCUMENTS"));
        projectItem6.setToolTipText("Align source and target language documents to create a translation memory.");
        projectItem6.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (!firstRun) {
                    newProject(5, AppPreferences.documentsFolder);
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                    combo1.requestFocusInWindow();
                }

            }

        });
        
        projectMenu.add(projectItem);
        projectMenu.add(projectItem2);
        projectMenu.add(projectItem3);
        projectMenu.add(projectItem4);

        projectMenu.addSeparator();

        projectMenu.add(projectItem5);
        projectMenu.add(projectItem6);
        // The extra item, with mode 6, appears only when editorAPI is 1.
        if (AppPreferences.editorAPI == 1) {
            JMenuItem projectItem7 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE VIA LIBREOFFICE"));
            projectItem7.setToolTipText("Translate a document directly from LibreOffice suite.");
            projectItem7.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    if (!firstRun) {
                        newProject(6, AppPreferences.documentsFolder);
                    } else {
                        JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR LANGUAGE PAIR FROM THE LIST ABOVE!"));
                        combo1.requestFocusInWindow();
                    }

                }

            });
            projectMenu.add(projectItem7);
        }
        
        // Toggles AppPreferences.documentsFolder, the flag the New button and the New Project
        // items pass as the folder choice.
        JCheckBoxMenuItem multiProjectItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MULTIPLE DOCUMENT PROJECT"));

        if (AppPreferences.documentsFolder) {
            multiProjectItem.setSelected(true);
        }

        multiProjectItem.setToolTipText("Translate multiple documents in a folder instead of a single document.");
        multiProjectItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.documentsFolder = true;
                } else {
                    AppPreferences.documentsFolder = false;
                }

            }

        });

        pop.add(multiProjectItem);

        // The preview toggle appears only when the resource view reports the office suite as
        // available, and writes previewWithLibreOffice.
        if (topui.getResourceView().isLibreOfficeAvailable()) {
            JCheckBoxMenuItem previewWithLibreOfficeItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW WITH LIBREOFFICE"));

            if (AppPreferences.previewWithLibreOffice) {
                previewWithLibreOfficeItem.setSelected(true);
            }

            previewWithLibreOfficeItem.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        AppPreferences.previewWithLibreOffice = true;
                    } else {
                        AppPreferences.previewWithLibreOffice = false;
                    }

                }

            });

            pop.add(previewWithLibreOfficeItem);
        }

        pop.addSeparator();

        // Recent templates are listed by file name without extension; picking one imports it,
        // which rebuilds the dashboard.
        List pts = topui.getResourceLoader().getlastProjectTemplates();

        if (!pts.isEmpty()) {
            JMenu templatesMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RECENT PROJECT TEMPLATES"));
            pop.add(templatesMenu);
            for (Iterator iterator = pts.iterator(); iterator.hasNext();) {
                String next = (String) iterator.next();
                final File tempFile = new File(next);
                // Templates whose files are gone are removed from the loader's returned list and
                // not shown.
                if (tempFile.exists()) {
                    String name = tempFile.getName();

                    int ext = name.lastIndexOf('.');

                    if (ext != -1) {
                        name = name.substring(0, ext);
                    }

                    JMenuItem templateItem = new JMenuItem(name);

                    templateItem.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            importTemplateNode(tempFile);
                        }

                    });

                    templatesMenu.add(templateItem);

                } else {
                    iterator.remove();
                }
            }

        }

        JMenuItem newGlossary = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW GLOSSARY") + "...");
        newGlossary.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                addGlossary(true);

            }

        });

        JMenuItem addGlossary = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD GLOSSARY") + "...");
        addGlossary.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                addGlossary(false);

            }

        });

        JMenuItem newMemory = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW MEMORY") + "...");
        newMemory.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                topui.getMemoryView().newSegmentsMemory(false);

            }

        });

        JMenuItem addMemory = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD MEMORY") + "...");
        addMemory.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                showTMFileChooser(false);

            }

        });

        JMenuItem addMemoryInFolder = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD MEMORIES FOLDER") + "...");
        addMemoryInFolder.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                showTMFileChooser(true);

            }

        });

        JMenuItem openProjectTemplateItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN PROJECT TEMPLATE") + "...");
        openProjectTemplateItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openProjectTemplate();
            }
        });
        
        JMenuItem saveProjectTemplateItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE IN PROJECT TEMPLATE") + "...");
        saveProjectTemplateItem.setToolTipText("Save project options and settings in a template");
        saveProjectTemplateItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
               saveProjectTemplate();
            }

        });
        
        
         JMenuItem removeProjectTemplateItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE CURRENT PROJECT TEMPLATE"));
        removeProjectTemplateItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
               removeProjectTemplate();
            }

        });
        
        
        JMenuItem chooseRateItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR RATE") + "...");
        chooseRateItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
               
                chooseRate();

            }

        });

        // Removes the selected source and target names from the current language set, and from
        // both combos only when the set held them, so languages outside the set stay listed.
        JMenuItem LPItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE WORKING LANGUAGE PAIR"));
        LPItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                Set set = LanguageCodes.getCurrentLangNames();

                String s = (String) combo1.getSelectedItem();
                String s2 = (String) combo2.getSelectedItem();

                boolean b = set.remove(s);

                if (b) {
                   
                    combo1.removeItem(s);
                    combo2.removeItem(s);
                }

                boolean b2 = set.remove(s2);

                if (b2) {
                   
                    combo1.removeItem(s2);
                    combo2.removeItem(s2);
                }

            }

        });

        JMenuItem prefItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREFERENCES") + "...");

        prefItem.setName("MenuEditOptions");
        prefItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                topui.showOptions(null, 0);
            }
        });

        // Closing the dashboard without a project asks the loader to finish loading resources, and
        // does so after the dashboard has been removed.
        JMenuItem closeItem = new JMenuItem(new AbstractAction() {

            public void actionPerformed(ActionEvent event) {
                closeDashboard();
                topui.getResourceLoader().finishLoadingResources();
            }
        });
        closeItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE DASHBOARD"));
        closeItem.setName("CloseProjectDashboard");

        JMenuItem newDashboardMenuItem = new JMenuItem(new AbstractAction() {

            public void actionPerformed(ActionEvent event) {
                newDashboard();
            }
        });
        newDashboardMenuItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW DASHBOARD"));
        newDashboardMenuItem.setName("NewProjectDashboard");

        // Removes the selected recent project from the combo, from recentProjectsList and from the
        // loader's list, then writes the remaining paths to the "projects" preference.
        JMenuItem removeCurrentProjectMenuItem = new JMenuItem(new AbstractAction() {

            public void actionPerformed(ActionEvent event) {

                // the combo only exists when there are recent projects
                if (recentProjectsCombo == null) {
                    return;
                }

                // Indexes on the trailing open entries are not below the list size, so they are
                // ignored.
                int i = recentProjectsCombo.getSelectedIndex();
                int len = recentProjectsList.size();

                if (i != -1 && i < len) {

                    List lastProjects = topui.getResourceLoader().getLastProjects();

                    recentProjectsCombo.removeItemAt(i);
                    Object o = recentProjectsList.remove(i);

                    if (o != null) {
                        lastProjects.remove(o);

                        // Remaining paths are joined with a trailing "|": ["/p/a", "/p/b"] gives
                        // "/p/a|/p/b|". A path is left out when the string length plus its length
                        // would reach 8192.
                        String infos = "";
                        for (Iterator it = lastProjects.iterator(); it.hasNext();) {
                            Object p = it.next();

                            String info = p.toString();
                            if (info != null && info.length() > 0 && infos.length() + info.length() < 8192) {

                                infos = infos + info + "|";
                            } //end infos
                        }

                        AppPreferences.projects = infos;
                        Preferences prefs = AppPreferences.getPreferences();
                        prefs.put("projects", AppPreferences.projects);
                        try {
                            // flush writes the change to the preference store at once; a failure
                            // is only logged.
                            prefs.flush();
                        } catch (BackingStoreException ex) {
                            Logger.getLogger(DashboardView.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        
                    }
                }

            }
        });
        removeCurrentProjectMenuItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE CURRENT PROJECT"));
        removeCurrentProjectMenuItem.setName("RemoveCurrentProjectDashboard");
        
        // The glossary and memory panels exist only on the full dashboard.
        if (!addingFile) {
            // Glossary and memory items need panels that exist only in full mode.
            pop.add(newGlossary);
            pop.add(addGlossary);

            pop.addSeparator();

            pop.add(newMemory);
            pop.add(addMemory);

            pop.add(addMemoryInFolder);

            pop.addSeparator();
        }

        pop.add(openProjectTemplateItem);
        pop.add(saveProjectTemplateItem);
        pop.add(removeProjectTemplateItem);

        pop.addSeparator();

        pop.add(chooseRateItem);
        
        pop.add(LPItem);

        pop.add(removeCurrentProjectMenuItem);

        pop.addSeparator();

        if (!addingFile) {
            // New dashboard is offered only in full mode, for the same reason.
            pop.add(newDashboardMenuItem);
        }

        pop.add(closeItem);

        pop.add(prefItem);

        pop.show(comp, x, y);
    }

    /**
     * Sets the Focus Traversal Policy for Frame Components.
     */
    private void setDashboardFocusPolicy() {

        // The focus order depends on whether the recent combo was built.
        Vector order = new Vector(2);
        
        if (recentProjectsCombo != null) {
            order.add(recentProjectsCombo);
            order.add(goButton);
            order.add(newButton);
        } else {
            order.add(combo1);
            order.add(combo2);
            order.add(newButton);
        }
        
        CTFocusTraversalPolicy newPolicy = new CTFocusTraversalPolicy(order);
        topui.setFocusTraversalPolicy(newPolicy);
    }
    
    /**
     * Asks the loader to drop the current template and rebuilds the dashboard only when that
     * succeeds.
     */
    private void removeProjectTemplate() {
        ResourceLoader rl = topui.getResourceLoader();


        boolean success = rl.removeCurrentProjectTemplate();
        
        if (success) {
            restartUI();
        }
        
    }
    
    /**
     * Saves the dashboard state into a template file chosen by the user, suggesting the current
     * template's name or "MyTemplate", and hands the file to exportTemplateNode on the Swing
     * thread.
     */
    private void saveProjectTemplate() {
        
        // Final so the nested chooser code can use it.
        final String fileName;
        
        ResourceLoader rl = topui.getResourceLoader();
        ProjectTemplate pt = rl.getCurrentProjectTemplate();
        
        if (pt != null) {
            String n = pt.getName();
            if (n != null) {
                fileName = n;
            } else {
                fileName = "MyTemplate";
            }
            
        } else {
            fileName = "MyTemplate";
        }
        
        if (AppPreferences.isJavaFXReady()) {

            Platform.runLater(new Runnable() {

                @Override
                public void run() {

                    try {
                        
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.getExtensionFilters().addAll(
                                new ExtensionFilter("XML", "*.xml"));

                        // The chooser starts in the saved templates folder when that exists and is
                        // a folder, otherwise in the home folder.
                        if (AppPreferences.templatesDirectory != null && AppPreferences.templatesDirectory.length() > 0) {
                            File dir = new File(AppPreferences.templatesDirectory);
                            if (dir.exists() && dir.isDirectory()) {
                                fileChooser.setInitialDirectory(dir);
                            } else {
                                fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                            }

                        } else {
                            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                        }

                        fileChooser.setInitialFileName(fileName);

                        File f = fileChooser.showSaveDialog(null);
                        
                        if (f != null) {
                            
                            File file;
                            String n = f.getName();
                            // The ".xml" test is case-sensitive: "Legal" and "Legal.XML" get
                            // ".xml" appended, "Legal.xml" is kept.
                            if (!n.endsWith(".xml")) {
                                file = new File(f.getPath() + ".xml");
                            } else {
                                file = f;
                            }
                            
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    exportTemplateNode(file);
                                }
                            });
                        }

                    } catch (Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {

            // The Swing fallback follows the same folder, name and extension rules.
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            
            if (AppPreferences.templatesDirectory != null && AppPreferences.templatesDirectory.length() > 0) {
                File dir = new File(AppPreferences.templatesDirectory);
                if (dir.exists() && dir.isDirectory()) {
                    jFileChooser.setCurrentDirectory(dir);
                } else {
                    jFileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
                }
            } else {
                jFileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
            }
            
            jFileChooser.setSelectedFile(new File(fileName));

            if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {

                final File f = jFileChooser.getSelectedFile();

                if (f != null) {
                    
                    File file;
                    String n = f.getName();
                    if (!n.endsWith(".xml")) {
                        file = new File(f.getPath() + ".xml");
                    } else {
                        file = f;
                    }                 
                    
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            exportTemplateNode(file);
                        }
                    });
                }

            }
        }
    }
    
    /**
     * Writes the current dashboard state back into the loaded template's file; with no template or
     * no file nothing is written.
     */
    private void exportCurrentTemplate() {
        
        ResourceLoader rl = topui.getResourceLoader();
        ProjectTemplate pt = rl.getCurrentProjectTemplate();
        
        if (pt != null) {
            File file = pt.getTemplateFile();
            if (file != null) {
                exportTemplateNode(file);
            }
        }
        
    }

    /**
     * Writes the dashboard state into the template at the given file: service flags, checked
     * tables, the loader's resource, glossary and memory strings, project toggles, checked
     * last-session paths and the current unit number. Then it saves the template, registers it
     * with the loader and retitles the first tab. It reads apiSericesPanel, databasePanel and the
     * resource panels.
     */
    private void exportTemplateNode(File file) {
        
        // Preferences are saved first so the AppPreferences values copied into the node are
        // current.
        topui.savePrefs(false);
        
        // The templates folder preference follows the file's folder when it exists.
        File dir = file.getParentFile();
        if (dir != null && dir.exists()) {
            AppPreferences.templatesDirectory = file.getParent();
        }
        
        ProjectTemplate projectTemplate = new ProjectTemplate(file);

        Preferences node = projectTemplate.createTemplateNode();
        
        // Each machine-translation switch is stored as 1 when checked and 0 otherwise under its
        // preference key; switches not matched below are not stored.
        Component comps[] = apiSericesPanel.getComponents();
        
        for (int i = 0; i < comps.length; i++) {
            
            if (comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox) comps[i];

                int k = 0;
                if (but.isSelected()) {
                    k = 1;
                } 
                
                String name = but.getName();
                
                if (name != null) {
                    if (name.equals("API: MyMemory")) {
                        node.putInt("mt3", k);
                    } else  if (name.equals("API: Google Translate")) {
                        node.putInt("mt", k);
                    } else  if (name.equals("API: DeepL")) {
                        node.putInt("mt6", k);
                    } else if (name.equals("API: Watson")) {
                        node.putInt("mt7", k);
                    } else if (name.equals("API: Microsoft Translator")) {
                        node.putInt("mt2", k);
                    } else if (name.equals("API: Yandex Translate")) {
                        node.putInt("mt5", k);
                    } else if (name.equals("API: Slate Desktop")) {
                        node.putInt("mt4", k);
                    } 
                }
            }
        }
        
        // Checked tables are joined with "|" under the same 8192-character rule as
        // gatherTotalRecallTables.
        StringBuilder sb = new StringBuilder();
        // get memories tables
        comps = databasePanel.getComponents();

        for (int i = 0; i < comps.length; i++) {

            if (comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox) comps[i];

                if (but.isSelected()) {
                    String n = but.getText();
                    if (n != null && n.length() > 0) {
                        
                        if (sb.length() + n.length() < 8192) {
                            if (sb.length() > 0) {
                                sb.append('|');
                            }
                            sb.append(n);
                        }

                    }

                }
            }
        }
        
        node.put("recallTables", sb.toString());

        // The loader rebuilds its AppPreferences strings before they are copied into the node.
        ResourceLoader loader = topui.getResourceLoader();
        loader.setLastResourcesString();
        loader.setLastGlossariesString();
        loader.setLastMemoriesString();
        
        node.put("glossaries", AppPreferences.glossaries);
        node.put("glossaries2", AppPreferences.glossaries2);
        
        node.put("resources", AppPreferences.resources);
        
        node.put("segmentMemories", AppPreferences.segmentMemories);
        node.put("segmentMemories2", AppPreferences.segmentMemories2);
        
        node.putBoolean("projectGlossary", AppPreferences.projectGlossary);
        
        node.putBoolean("projectTMX", AppPreferences.projectTMX);

        // set projects template last session
        
        String path;
        
        // set memories
        comps = segmentsPanel.getComponents();
        
        // Checked memories, glossaries and resources share sb, and entries that do not fit spill
        // into sb2; an entry fitting neither is left out.
        sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        
        for (int i = 0; i < comps.length; i++) {
        //	comps[0] --project memory

            if (comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox) comps[i];

                if (but.isSelected()) {
                    Memory ntr = (Memory) but.getClientProperty("tm");
                    if (ntr != null) {

                        path = ntr.getPath();
                        if (path != null && path.length() > 0) {
                            
                            // With sb at 8100 characters, a 120-character path gives 8220, not
                            // below 8192, so it goes to sb2; a later 50-character path gives 8150
                            // and still goes into sb.
                            if (sb.length() + path.length() < 8192) {
                                if (sb.length() > 0) {
                                    sb.append('|');
                                }
                                sb.append(path);

                            } else {
                                
                                if (sb2.length() + path.length() < 8192) {
                                    if (sb2.length() > 0) {
                                        sb2.append('|');
                                    }
                                    sb2.append(path);

                                }
                                
                            }

                        }
                        
                    }

                }
            }
        }
        
        // set glossaries
        comps = termsPanel.getComponents();

        // Glossary paths continue the same shared strings, skipping the project glossary box at
        // index 0 and boxes without the marker.
        for (int i = 0; i < comps.length; i++) {
        //	comps[0] is project terms
            if (comps[i] instanceof JCheckBox && i != 0) {
                JCheckBox but = (JCheckBox) comps[i];

                if (but.isSelected()) {

                    String type = (String) but.getClientProperty("type");

                    if (type != null && type.equals("glossary")) {

                        path = but.getName();

                        if (path != null && path.length() > 0) {
                            if (sb.length() + path.length() < 8192) {
                                if (sb.length() > 0) {
                                    sb.append('|');
                                }
                                sb.append(path);
                            } else {
                                if (sb2.length() + path.length() < 8192) {
                                    if (sb2.length() > 0) {
                                        sb2.append('|');
                                    }
                                    sb2.append(path);
                                }
                            }
                        }
                    }

                }
            }
        }
        
        // set resources
        comps = resourcesPanel.getComponents();

        // Web resource paths are appended last.
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox) comps[i];

                if (but.isSelected()) {

                    path = but.getName();

                    if (path != null && path.length() > 0) {
                        if (sb.length() + path.length() < 8192) {
                            if (sb.length() > 0) {
                                sb.append('|');
                            }
                            sb.append(path);
                        } else {
                            if (sb2.length() + path.length() < 8192) {
                                if (sb2.length() > 0) {
                                    sb2.append('|');
                                }
                                sb2.append(path);
                            }
                        }
                    }

                }
            }
        }
        
        node.put("resourcesLastSession", sb.toString());
        node.put("resourcesLastSession2", sb2.toString());
        
        
        node.put("currentTUNumber", AppPreferences.currentTUNumber);

        // The template gathers its remaining preferences before it is saved.
        projectTemplate.setCTPreferences();
        projectTemplate.saveTemplate();
        
        // Registering the template makes it the one exportCurrentTemplate writes to and adds it to
        // the recent templates.
        loader.addProjectTemplate(projectTemplate);
        
        // The tab title is the template name without extension plus a trailing space: "Legal.xml"
        // gives "Legal ".
        String n = projectTemplate.getName();

        if (n != null) {

            int i = n.lastIndexOf(".");

            if (i != -1) {
                n = n.substring(0, i);
            }
            
            n = n + " ";
            
            if (jTab != null) {
                jTab.setTitleAt(0, n);
            }
            
        }
        
        
    }
    
    /**
     * Asks for a template file, starting in the saved templates folder when it is a readable
     * folder, and imports the choice on the Swing thread.
     */
    private void openProjectTemplate() {
        if (AppPreferences.isJavaFXReady()) {

            Platform.runLater(new Runnable() {
                File file;

                @Override
                public void run() {

                    try {
                        
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.getExtensionFilters().addAll(
                                new ExtensionFilter("XML", "*.xml"));

                        File f = new File(AppPreferences.templatesDirectory);
                        if (f.isDirectory() && f.canRead()) {
                            fileChooser.setInitialDirectory(f);
                        }
                      

                        file = fileChooser.showOpenDialog(null);

                        if (file != null) {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    importTemplateNode(file);
                                }
                            });
                        }

                    } catch (Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {

            // The Swing fallback shows files only and starts in the templates folder when it is a
            // folder.
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            File f = new File(AppPreferences.templatesDirectory);

            if (f.isDirectory()) {
                jFileChooser.setCurrentDirectory(f);
            }

            if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {

                final File file = jFileChooser.getSelectedFile();

                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        importTemplateNode(file);
                    }
                });

            }
        }
        
    }
    
    /**
     * Loads the template tied to a project picked in the recent combo; nothing happens when it is
     * already the current template.
     */
    private void setTemplateForProject(String projectPath) {
        
        ResourceLoader rl = topui.getResourceLoader();

        if (rl.isCurrentTemplate(projectPath)) {
            return;
        }

        // On success the dashboard is rebuilt with the template's settings.
        boolean success = rl.loadProjectTemplate(projectPath);
        
        if (success) {
            restartUI();
        } else {
            
            // On failure any open template is closed and the first tab returns to "Resources".
            rl.closeProjectTemplate();
            
            if (jTab != null) {
                jTab.setTitleAt(0, "Resources");
            }
            
        }
    }
    
    /**
     * Switches to another template: the current one is saved first so its changes are kept, then
     * the new file is loaded and, on success, registered, the TabView maps are rebuilt and the
     * dashboard is restarted.
     */
    private void importTemplateNode(File file) {

        // Saving before loading matters: loading replaces the settings the dashboard would
        // otherwise write back.
        exportCurrentTemplate();
        
        File dir = file.getParentFile();
        if (dir != null && dir.exists()) {
            AppPreferences.templatesDirectory = file.getParent();
        }
        
        ProjectTemplate projectTemplate = new ProjectTemplate(file);

        boolean success = projectTemplate.loadTemplate();
        
        if (success) {
             
            topui.getResourceLoader().addProjectTemplate(projectTemplate);
                   
             // The TabView maps are rebuilt before the restart so the new dashboard uses the
             // template's layout settings.
             TabView.createJoinResourcesMap();
             TabView.createFloatingFramesMap();

             restartUI();
             
        }

    }
    
    
    /**
     * Rebuilds the dashboard after a template change: saves the dividers, has the loader rebuild
     * its lists, resets the HTML styles and then asks the main view to restart the dashboard.
     */
    private void restartUI() {
        
        // Divider positions are saved first so the rebuilt dashboard opens with the same split.
        getDividersLocation();
        
        topui.getResourceLoader().createLastSessionResourcesList();
        topui.getResourceLoader().createMemoriesList();
        topui.getResourceLoader().createGlossariesList();
        topui.getResourceLoader().createResourcesList();
        
        HTMLFormat.setStyles();
        
        // The restart is queued so the current event finishes before this dashboard is replaced.
        SwingUtilities.invokeLater(new Runnable () {

            @Override
            public void run() {
                topui.restartDashboard();

            }
            
        });

        
    }

    public JPanel getAPIServicesPanel() {
        return apiSericesPanel;
    }

    /**
     * Shows the rate dialog centred over the main window, using the same centring arithmetic as
     * the glossary dialog.
     */
    public void chooseRate() {
        BillingChooser dlg = new BillingChooser(topui, null, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR RATE"), true);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation(
                (frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

    }
    
    
    /**
     * Hides the online machine-translation services and unchecks every service switch except the
     * two login-based ones, and every web resource.
     */
    public void disableOnlineServices() {
        
        // Setting the flags to -1 keeps gatherResources from setting them back to 0 or 1 and
        // leaves those boxes out when setServices next builds the panel; the AI and text-to-speech
        // flags are not changed here.
        AppPreferences.mt = -1;
        AppPreferences.mt2 = -1;
        AppPreferences.mt3 = -1;
        AppPreferences.mt4 = -1;
        AppPreferences.mt5 = -1;
        AppPreferences.mt6 = -1;
        AppPreferences.mt7 = -1;
        AppPreferences.mt8 = -1;
        
        Component[] comps = apiSericesPanel.getComponents();

        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox) comps[i];
                
                String name = but.getName();
                // The two login-based services keep their state.
                if (name != null && (name.equals("API: ProZ.com") || name.equals("API: TM-Town"))) {
                    continue;
                }
                
                if (but.isSelected()) {
                    but.setSelected(false);
                }
            }
        }
        
        // Web resources are all unchecked as well.
        comps = resourcesPanel.getComponents();
        
        for (int i = 0; i < comps.length; i++) {

            if (comps[i] instanceof JCheckBox) {
                JCheckBox but = (JCheckBox) comps[i];

                if (but.isSelected()) {
                    but.setSelected(false);
                }

            }
        }
        
        apiSericesPanel.revalidate();
        apiSericesPanel.repaint();
        resourcesPanel.revalidate();
        resourcesPanel.repaint();
        
        
    }

    public boolean isAddingFile() {
        return addingFile;
    }

    public boolean isReplacingFile() {
        return replacingFile;
    }

    public XliffMenu getXliffMenu() {
        return xliffmenu;
    }

    public XliffFile getProjectFile() {
        return projectFile;
    }
    
    /**
     * Builds the tab-header popup listing the recent templates other than the one named in
     * tabTitle; picking one imports it.
     */
    public JPopupMenu createPopUpMenu() {
        JPopupMenu pop = new JPopupMenu();
        
        List pts = topui.getResourceLoader().getlastProjectTemplates();

        if (!pts.isEmpty()) {
            
            for (Iterator iterator = pts.iterator(); iterator.hasNext();) {
                String next = (String) iterator.next();
                final File tempFile = new File(next);
                if (tempFile.exists()) {
                    String name = tempFile.getName();

                    int ext = name.lastIndexOf('.');

                    if (ext != -1) {
                        name = name.substring(0, ext);
                        // The comparison uses the name without extension, so only a template with
                        // an extension can be hidden; tabTitle is set once when the dashboard is
                        // built.
                        if (name.equals(tabTitle)) {
                            continue;
                        }
                    }

                    JMenuItem templateItem = new JMenuItem(name);
                    
                    templateItem.addActionListener(new ActionListener() {
                        
                        public void actionPerformed(ActionEvent e) {
                            importTemplateNode(tempFile);
                        }
                        
                    });
                    pop.add(templateItem);
                    
                } else {
                    // Templates whose files are gone are removed from the loader's returned list
                    // and not shown.
                    iterator.remove();
                }
            }
            
        }
        
        return pop;
    }
    
}
