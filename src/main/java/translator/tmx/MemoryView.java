package translator.tmx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.AssembleParser;
import translator.Converter;
import translator.DictionaryResource;
import translator.FileFilters;
import translator.FragmentMatch;
import translator.KeyPreferences;
import translator.MainClass;
import translator.MainView;
import translator.NumbersHelper;
import translator.Project;
import translator.ProjectView;
import translator.Resource;
import translator.ScrollPaneWatermark;
import translator.TabView;
import translator.TargetView;
import translator.TranslateEvent;
import translator.TranslationResult;
import translator.Workflow;
import translator.WorkflowManager;
import translator.XMLElement;
import translator.XMLHelper;
import translator.database.DatabaseView;
import translator.database.TermBase;
import translator.html.CTHTMLEditorKit;
import translator.server.RemoteMemory;
import translator.server.RendezVousServer;
import translator.server.RendezVousServerThread;
import translator.server.TMXRemoteDialog;
import translator.ui.GridPanel;
import translator.ui.UITools;
import translator.web.TMTown;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

public class MemoryView {

    /**
     * The main window; it supplies the source and target panes, tab view, resource loader, project
     * view and workflow view that the methods below reach through it.
     */
    private MainView parent;
    /**
     * Source and target editor panes taken from the parent at construction; addToMemory,
     * newMemoryEntry, insertMatch and the match-insertion methods read or write these same
     * instances.
     */
    private JTextPane sourceTextArea;
    private JTextPane targetTextArea;
    /**
     * The last memory passed to addLocalMemory. getMemory() falls back on it when no memory tab is
     * current, and removeLocalMemory resets it to null only once the local list is empty.
     */
    private Memory defaultMemory;
    /**
     * Held only through setTotalRecallMemory/getTotalRecallMemory; close() resets it to null.
     */
    private Memory TotalRecallMemory;
    private TabView tview;
    /**
     * Counter for naming new memories. The first accepted new memory gets the bare "MEMORY" label,
     * later ones get the label plus this number, e.g. "Memory", "Memory1", "Memory2".
     */
    private int newmemories = 0;
    /**
     * Created lazily on the first successful remote connection, so it stays null until then; every
     * reader in this class checks for null first.
     */
    private List remoteMemories;
    /**
     * Created in the constructor and never replaced, so the instance handed to AssembleParser
     * stays the one this class adds to and removes from.
     */
    private List localMemories;
    /**
     * Submenu of server guests; its items are rebuilt each time it is selected.
     */
    private JMenu requestsMenu;
    private JMenu memoryMenu;
    public JMenuItem openMemoryItem;
    public JMenuItem saveMemoriesItem;
    /**
     * Kept so a second request can refill a dialog that is still visible instead of opening
     * another.
     */
    private TMXNewEntryEditor memoryNewEntryEditor;
    /**
     * The TranslateEvent of the latest translateSegment or translateForExactMatches call; null
     * until the first one. stopSearch, fragment additions and all match-insertion and popup
     * methods work through it.
     */
    private TranslateEvent event;
    /**
     * Mirrors the "import files in folder" checkbox; when true, the open and import actions pass
     * it on so a folder chooser is shown instead of a file chooser.
     */
    public boolean mergeMemories;
    /**
     * Last mouse position inside any memory pane, recorded by the motion listener in
     * createTranslationTab and used to place the hover tip.
     */
    int mouseX;
    int mouseY;
    private MemoryTip memoryTip = new MemoryTip();
    boolean noMemoryForSegmentsInfo;

    /**
     * The parent must already have its tab view and source/target panes, since they are read here
     * once and kept.
     */
    public MemoryView(MainView parent) {
        this.parent = parent;
        tview = parent.getTabView();
        targetTextArea = parent.getTargetPane();
        sourceTextArea = parent.getSourcePane();
        // The menu is built before localMemories exists; this works because the menu listeners
        // only read the list later, when an action runs.
        setMemoryMenu();
        localMemories = new ArrayList();
        // The same list instance is shared, so AssembleParser sees every later addLocalMemory and
        // removeLocalMemory without further calls.
        AssembleParser.setLocalMemories(localMemories);
    }
    
    /**
     * Resets only the total recall reference and the info flag; local and remote memory lists are
     * left as they are.
     */
    public void close() {
        setTotalRecallMemory(null);
        noMemoryForSegmentsInfo = false;
    }

    public MemoryTip getMemoryTip() {
        return memoryTip;
    }

    public JMenu getMenu() {
        return memoryMenu;
    }

    /**
     * Builds the whole Memory menu once: new/open/join items, a submenu of recently used memories,
     * close, the folder checkbox, import and export submenus, server items, save items and the
     * Total Recall items. Every label is looked up in "translator/Bundle" for the user locale at
     * build time, so the texts stay as they were when the menu was built.
     */
    private void setMemoryMenu() {

        memoryMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY"));

        JMenu segmentsMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES"));
        segmentsMenu.setName("MenuMemoryTranslationMemories");

        JMenuItem newSegmentsMemoryItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW MEMORY") + "...");
        newSegmentsMemoryItem.setName("MenuMemoryNewTranslationMemory");
        newSegmentsMemoryItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                newSegmentsMemory(true);
            }
        });
        memoryMenu.add(newSegmentsMemoryItem);
        memoryMenu.addSeparator();

        // Entries from the recent-memory list are skipped when empty, missing on disk, or neither
        // a folder nor a .tmx/.txt file; only accepted entries are counted.
        List list = parent.getResourceLoader().getLastSegmentMemories();
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            String p = list.get(i).toString();
            if (p != null && p.length() > 0) {
                File file = new File(p);
                if (file.exists()) {
                    String n = file.getName();
                    String nn = n.toLowerCase();
                    // The extension test runs on the lower-cased name, so "A.TMX" and "a.tmx" are
                    // both accepted here.
                    if (file.isDirectory() || nn.endsWith(".tmx") || nn.endsWith(".txt")) {
                        JMenuItem menuItem = new JMenuItem(n);
                        // The full path is stored only as the tooltip, and the listener reads it
                        // back from there to rebuild the File when the item is chosen.
                        menuItem.setToolTipText(file.getPath());
                        menuItem.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                JMenuItem item = (JMenuItem) e.getSource();
                                File file = new File(item.getToolTipText());
                                String name = file.getName().toLowerCase();
                                String path = file.getPath();
                                if (name.endsWith(".tmx") || name.endsWith(".txt") || file.isDirectory()) {
                                    // createSegmentsMemory(false) applies only the shared match
                                    // settings, not the new-memory options; the loader is then
                                    // given the path and loads the file or folder.
                                    Memory ntr = createSegmentsMemory(false);
                                    ntr.setPath(path);
                                    parent.getResourceLoader().loadMemory(ntr);
                                }
                            }
                        });
                        // A separator goes before every sixth accepted item: with 14 entries,
                        // count is 6 before the 7th and 12 before the 13th, so two separators are
                        // added.
                        if (count > 0 && (count % 6 == 0)) {
                            segmentsMenu.addSeparator();
                        }
                        segmentsMenu.add(menuItem);
                        // Stops after 16 accepted entries; skipped entries do not count toward the
                        // limit.
                        if (++count == 16) {
                            break; // limit to 16
                        }
                    }
                }
            }
        }

        openMemoryItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MEMORY...")
        );
        openMemoryItem.setName("MenuMemoryOpenMemory");
        // The shortcut comes from the key preferences under "k32"; when no stroke is stored the
        // item has no accelerator.
        KeyStroke ks = KeyPreferences.getKeyStroke("k32");
        if (ks != null) {
            openMemoryItem.setAccelerator(ks);
        }
        openMemoryItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Mode 0 with folder false shows a file chooser for a single memory.
                memoryOpen(0, false); // open single translation memory
            }
        });
        memoryMenu.add(openMemoryItem);

        JMenuItem openMemoryFolderItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MEMORIES FOLDER") + "...");
        // Shares its component name with the checkbox item further down.
        openMemoryFolderItem.setName("MenuMemoryMergeMemories");
        openMemoryFolderItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Mode 0 with folder true shows a directory chooser, so a whole folder is opened.
                memoryOpen(0, true); // open a folder of memories
            }
        });
        memoryMenu.add(openMemoryFolderItem);

        JMenuItem loadMemoryItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOIN MEMORY") + "...");
        loadMemoryItem.setName("MenuMemoryJoinMemory");
        loadMemoryItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Mode 1 imports into an existing memory; whether a file or a folder is chosen
                // follows the checkbox state at the moment of the click.
                memoryOpen(1, mergeMemories); // join memory or merge folder
            }
        });
        memoryMenu.add(loadMemoryItem);

        memoryMenu.add(segmentsMenu);

        JMenuItem close = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE MEMORY"));
        close.setName("MenuMemoryCloseMemory");
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Closes the memory of the current tab; when the current tab holds no memory, a
                // message asks the user to select one.
                Memory tm = tview.getCurrentMemory();
                if (tm == null) {
                    JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A TRANSLATION MEMORY"));
                } else {
                    tm.closeMemory();
                }
            }
        });
        memoryMenu.add(close);

        memoryMenu.addSeparator();

        JCheckBoxMenuItem mergeTMs = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT FILES IN FOLDER")
        );
        mergeTMs.setName("MenuMemoryMergeMemories");
        // At build time the field still has its default false value, so the box starts unchecked.
        mergeTMs.setSelected(mergeMemories);
        mergeTMs.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Both directions of the toggle are written back, so mergeMemories always matches
                // the checkbox.
                int i = e.getStateChange();
                if (i == ItemEvent.SELECTED) {
                    mergeMemories = true;
                } else {
                    mergeMemories = false;
                }
            }
        });
        memoryMenu.add(mergeTMs);

        JMenu importMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT"));
        importMenu.setName("MenuMemoryImport");
        memoryMenu.add(importMenu);

        JMenu exportMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT"));
        exportMenu.setName("MenuMemoryExport");
        memoryMenu.add(exportMenu);

        // import segments from MS Excel
        JMenuItem importExcel = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT MS EXCEL MEMORY...")
        );
        importExcel.setName("MenuMemoryImportMSExcelMemory");
        importExcel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses mode 0, the same path as opening a memory; openMemoryType accepts .xlsx
                // files among its extensions.
                memoryOpen(0, mergeMemories);
            }
        });

        JMenuItem importTBX = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT TBX TERMINOLOGY...")
        );
        importTBX.setName("MenuMemoryImportTBXTerminology");
        importTBX.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // TBX import goes through memoryTBXOpen with toTable false, which hands the path
                // to the resource loader's importMemory with mode 0.
                memoryTBXOpen(false);
            }
        });

        JMenuItem importMacGlossaries = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT MAC OS X GLOSSARIES...")
        );
        importMacGlossaries.setName("MenuMemoryImportMacOSXGlossaries");
        importMacGlossaries.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Also mode 0; openMemoryType decides by extension, and .lg files are among those
                // it accepts.
                memoryOpen(0, mergeMemories);
            }
        });

        JMenuItem importBitextTM = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT BITEXT MEMORY...")
        );
        importBitextTM.setName("MenuMemoryImportBitextMemory");
        importBitextTM.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Also mode 0, the open path, with the folder flag from the checkbox.
                memoryOpen(0, mergeMemories);
            }
        });

        JMenuItem importSDLTM = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT SDLTM MEMORY...")
        );
        importSDLTM.setName("MenuMemoryImportSDLTMMemory");
        importSDLTM.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Mode 3 sends the path to the resource loader's startExternalMemory together with
                // the mode.
                memoryOpen(3, mergeMemories);
            }
        });

        // import SDL TB - SDLTB
        JMenuItem importSDLTB = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT SDLTB TERMBASE...")
        );
        importSDLTB.setName("MenuMemoryImportSDLTBTermbase");
        importSDLTB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same mode 3 as the SDLTM item; openMemoryType accepts both .sdltm and .sdltb
                // names.
                memoryOpen(3, mergeMemories);
            }
        });

        JMenuItem importMultitermGlossary = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT MULTITERM XML TERMBASE...")
        );
        importMultitermGlossary.setName("MenuMemoryImportMultitermXML");
        importMultitermGlossary.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Mode 6 also goes to startExternalMemory, which receives the mode number.
                memoryOpen(6, mergeMemories);
            }
        });

        JMenuItem importWFTM = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT TAB DELIMITED MEMORY...")
        );
        importWFTM.setName("MenuMemoryImportTabDelimitedMemory");
        importWFTM.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Mode 4 also goes to startExternalMemory.
                memoryOpen(4, mergeMemories);
            }
        });

        JMenuItem importP = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT FROM PROJECT"));
        importP.setName("MenuMemoryImportSegsFromProject");
        importP.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The whole import is deferred to a later pass of the Swing event loop.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ProjectView prview = parent.getProjectView();
                        Project project = prview.getProject();
                        List mems = getLocalMemories();

                        if (mems.size() > 0) {
                            // With importTM true, read-only memories are not offered, so only a
                            // writable memory can be the target.
                            startTaskForSingleTMDialog(mems, true);
                            Memory memory = null;
                            // The first memory whose task-ready flag is set is taken and its flag
                            // cleared at once, so the next dialog starts clean. If the dialog was
                            // closed without pressing a button, no offered memory has the flag and
                            // nothing is imported.
                            Iterator it = mems.iterator();
                            while (it.hasNext()) {
                                Memory m = (Memory) it.next();
                                if (m.isTaskReady()) {
                                    m.setTaskReady(false);
                                    memory = m;
                                    break;
                                }
                            }
                            if (memory != null) {
                                // The converter copies the project's segments into the chosen
                                // memory, after which the memory checks its trial limit.
                                Converter conv = new Converter(project, memory);
                                conv.setMainView(parent);
                                conv.toMemory();
                                memory.checkTrialVersionLimit();
                            }
                        } else {
                            JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A TRANSLATION MEMORY"));
                        }
                    }
                });
            }
        });

        // import entries from open glossary
        JMenuItem importR = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT GLOSSARY")
        );
        importR.setName("MenuMemoryImportEntriesFromGlossary");
        importR.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TabView tabview = parent.getTabView();
                Resource r = tabview.getCurrentResource();
                // Only acts when the current tab holds a DictionaryResource; any other tab shows a
                // message instead.
                if (r instanceof DictionaryResource) {
                    DictionaryResource dictionary = (DictionaryResource) r;
                    List mems = getLocalMemories();

                    if (mems.size() > 0) {
                        startTaskForSingleTMDialog(mems, true);
                        Memory memory = null;
                        Iterator it = mems.iterator();
                        while (it.hasNext()) {
                            Memory m = (Memory) it.next();
                            if (m.isTaskReady()) {
                                m.setTaskReady(false);
                                memory = m;
                                break;
                            }
                        }
                        if (memory != null) {
                            Converter conv = new Converter(dictionary, memory);
                            conv.setMainView(parent);
                            // Copies the glossary's entries into the chosen memory.
                            conv.dictionaryToMemory();
                        }
                    } else {
                        JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A TRANSLATION MEMORY"));
                    }
                } else {
                    JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A GLOSSARY TAB!"));
                }
            }
        });

        JMenuItem importPre = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT PRELIMINARY MATCHING MEMORY") + "...");
        importPre.setName("MenuMemoryImportPreTranslation");
        importPre.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                importPretranslationNew(); // open single pre translation memory
            }
        });
        importMenu.add(importPre);
        importMenu.addSeparator();

        importMenu.add(importP);
        importMenu.add(importR);

        importMenu.add(importExcel);
        importMenu.add(importTBX);
        importMenu.add(importWFTM);

        importMenu.addSeparator();

        importMenu.add(importSDLTM);
        importMenu.add(importSDLTB);
        importMenu.add(importMultitermGlossary);
        importMenu.add(importMacGlossaries);
        importMenu.add(importBitextTM);

        JMenuItem exportPre = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT PRELIMINARY MATCHING MEMORY") + "...");
        exportPre.setName("MenuMemoryExportPreTranslation");
        exportPre.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exportPretranslationNew(); // save pre translation memories - all opened memories
            }
        });

        JMenuItem exportR = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT TO CSV GLOSSARY")
        );
        exportR.setName("MenuMemoryExportSegmentsToGlossary");
        exportR.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TabView tabview = parent.getTabView();
                Resource r = tabview.getCurrentResource();
                if (r instanceof DictionaryResource) {
                    DictionaryResource dictionary = (DictionaryResource) r;
                    List mems = getLocalMemories();

                    if (mems.size() > 0) {
                        // importTM is false here, so read-only memories are offered too, since the
                        // memory is only read.
                        startTaskForSingleTMDialog(mems, false);
                        Memory memory = null;
                        Iterator it = mems.iterator();
                        while (it.hasNext()) {
                            Memory m = (Memory) it.next();
                            if (m.isTaskReady()) {
                                m.setTaskReady(false);
                                memory = m;
                                break;
                            }
                        }
                        if (memory != null) {
                            Converter conv = new Converter(dictionary, memory);
                            conv.setMainView(parent);
                            // Copies the chosen memory's entries into the glossary of the current
                            // tab.
                            conv.memoryToDictionary();
                        }
                    } else {
                        JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A TRANSLATION MEMORY"));
                    }
                } else {
                    JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A GLOSSARY TAB!"));
                }
            }
        });

        exportMenu.add(exportPre);
        exportMenu.add(exportR);

        memoryMenu.addSeparator();

        JMenuItem connmem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONNECT TO MEMORY SERVER...")
        );
        connmem.setName("MenuMemoryConnectToMemoryServer");
        // The icon takes the menu item's font size and foreground colour so it matches the text.
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_SERVER_NETWORK, connmem.getFont().getSize(), connmem.getForeground());
        connmem.setIcon(ficon);

        connmem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                connectRemoteMemory();
            }
        });
        memoryMenu.add(connmem);

        requestsMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY SERVER GUESTS"));
        requestsMenu.setName("MenuMemoryMemoryServerGuests");
        // The guests submenu is emptied when deselected and refilled after each selection, so it
        // lists the clients connected at the moment it opens. The refill is queued with
        // invokeLater and runs after the selection event has finished.
        requestsMenu.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                JMenu menu = (JMenu) e.getItem();
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            showRequestsMenu(menu);
                        }
                    });
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    menu.removeAll();
                }

            }
        });

        memoryMenu.add(requestsMenu);

        memoryMenu.addSeparator();

        saveMemoriesItem = new JMenuItem(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE ALL MEMORIES"));
        saveMemoriesItem.setName("MenuMemorySaveAllMemories");
        // The shortcut comes from the key preferences under "k33"; none is set when no stroke is
        // stored.
        ks = KeyPreferences.getKeyStroke("k33");
        if (ks != null) {
            saveMemoriesItem.setAccelerator(ks);
        }
        saveMemoriesItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveMemories();
            }
        });
        memoryMenu.add(saveMemoriesItem);

        // save current memory
        JMenuItem currsave = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE MEMORY"));
        currsave.setName("MenuMemorySaveMemory");
        currsave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List mems = getLocalMemories();

                if (mems.size() > 0) {
                    // importTM is true, so only writable memories are offered; saveMemory(false)
                    // saves to the memory's existing location.
                    startTaskForSingleTMDialog(mems, true);
                    Memory memory = null;
                    Iterator it = mems.iterator();
                    while (it.hasNext()) {
                        Memory me = (Memory) it.next();
                        if (me.isTaskReady()) {
                            me.setTaskReady(false);
                            memory = me;
                            break;
                        }
                    }
                    if (memory != null) {
                        memory.saveMemory(false);
                    }
                } else {
                    JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A TRANSLATION MEMORY"));
                }
            }
        }
        );
        memoryMenu.add(currsave);

        // save as
        JMenuItem saveAs = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE MEMORY AS..."));
        saveAs.setName("MenuMemorySaveMemoryAs");

        saveAs.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List mems = getLocalMemories();

                if (mems.size() > 0) {
                    // importTM is false, so read-only memories can be saved under a new name too;
                    // saveMemory(true) asks for the location.
                    startTaskForSingleTMDialog(mems, false);
                    Memory memory = null;
                    Iterator it = mems.iterator();
                    while (it.hasNext()) {
                        Memory me = (Memory) it.next();
                        if (me.isTaskReady()) {
                            me.setTaskReady(false);
                            memory = me;
                            break;
                        }
                    }
                    if (memory != null) {
                        memory.saveMemory(true);
                    }
                } else {
                    JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A TRANSLATION MEMORY"));
                }
            }
        }
        );
        memoryMenu.add(saveAs);

        memoryMenu.addSeparator();

        JMenuItem storeTM = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STORE MEMORY IN TOTAL RECALL..."));
        storeTM.setName("MenuMemoryStoreMemoryInTotalRecall");
        // The same icon variable is reused for each item, sized from that item's own font.
        ficon = FontIcon.of(MaterialDesign.MDI_DATABASE, storeTM.getFont().getSize(), storeTM.getForeground());
        storeTM.setIcon(ficon);

        storeTM.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                memoryToDatabase();
            }
        });

        JMenuItem recallTM = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RECALL MEMORY..."));
        recallTM.setName("MenuTRRecallToMemory");
        ficon = FontIcon.of(MaterialDesign.MDI_COFFEE, recallTM.getFont().getSize(), recallTM.getForeground());
        recallTM.setIcon(ficon);
        recallTM.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TotalRecallToMemory();
            }
        });
        memoryMenu.add(recallTM);

        memoryMenu.add(storeTM);

    }

    /**
     * Adds one item per client host from the running server's client map. Choosing an item asks
     * for confirmation and then closes that host's server thread. Nothing is added when no server
     * runs or the map is null or empty.
     */
    private void showRequestsMenu(JMenu menu) {
        RendezVousServer rvs = MainClass.getServer();
        if (rvs != null) {
            LinkedHashMap map = rvs.getClients();
            if (map != null && map.size() > 0) {
                Iterator it = map.keySet().iterator();
                while (it.hasNext()) {
                    final String host = (String) it.next();
                    // host is captured per iteration, so each item acts on its own client.
                    JMenuItem item = new JMenuItem(new AbstractAction(host) {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            int i = JOptionPane.showConfirmDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAY GOODBYE TO") + " " + host, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RENDEZVOUS SERVER"), JOptionPane.YES_NO_OPTION);
                            if (i == JOptionPane.YES_OPTION) {
                                // The server and its map are read again when the item is chosen; a
                                // client that left in the meantime gives null here and the action
                                // does nothing.
                                RendezVousServer rvs = MainClass.getServer();
                                if (rvs != null) {
                                    LinkedHashMap map = rvs.getClients();
                                    Object o = map.get(host);
                                    if (o != null) {
                                        RendezVousServerThread thread = (RendezVousServerThread) o;
                                        thread.close();
                                    }
                                }
                            }
                        }
                    }
                    );
                    menu.add(item);

                }
            }
        }
    }

    public List getRemoteMemories() {
        return remoteMemories;
    }

    /**
     * Shows the connection dialog centred on the main window, then reads its cancelled flag and
     * remote memory after setVisible returns. A new remote memory is added once, compared with
     * contains, so reconnecting to an equal memory leaves the list unchanged.
     */
    public void connectRemoteMemory() {

        TMXRemoteDialog dlg = new TMXRemoteDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RENDEZVOUS SERVER CONNECTION"));
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = parent.getSize();
        Point loc = parent.getLocation();
        // Centring: with a 1200-wide window at x 100 and a 400-wide dialog, x is (1200 - 400) / 2
        // + 100 = 500; y is worked out the same way.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

        if (!dlg.cancelled) {
            if (dlg.rm != null) {
                if (remoteMemories == null) {
                    remoteMemories = new ArrayList();
                }
                if (!remoteMemories.contains(dlg.rm)) {
                    remoteMemories.add(dlg.rm);
                }
            }
        }
    }

    /**
     * Does nothing when no remote memory was ever connected.
     */
    public void removeRemoteMemory(RemoteMemory rm) {
        if (remoteMemories != null) {
            remoteMemories.remove(rm);
        }
    }

    public List getLocalMemories() {
        return localMemories;
    }

    /**
     * A memory already in the list is not added twice, yet it still becomes the default memory
     * below.
     */
    public void addLocalMemory(Memory m) {
        if (!localMemories.contains(m)) {
            localMemories.add(m);
        }
        // the last added memory becomes the default memory
        defaultMemory = m;
    }

    /**
     * The default memory is reset only when the list becomes empty; if other memories remain,
     * defaultMemory keeps whatever it pointed to, even if that was rm.
     */
    public void removeLocalMemory(Memory rm) {
        localMemories.remove(rm);
        if (localMemories.isEmpty()) {
            defaultMemory = null;
        }
    }

    /**
     * Empties both lists but leaves defaultMemory as it was.
     */
    public void removeAllMemories() {
        localMemories.clear();
        if (remoteMemories != null) {
            remoteMemories.clear();
        }
    }

    /**
     * True when a local memory, or a remote list element that is a Memory, has exactly this name.
     * A null or empty name always gives false, and elements with a null name are skipped.
     */
    public boolean memoryExists(String searchName) {
        boolean contains = false;
        if (searchName != null && searchName.length() > 0) {

            Iterator iterator = localMemories.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (next instanceof Memory) {
                    Memory memory = (Memory) next;
                    String memoryName = memory.getName();
                    if (memoryName != null && memoryName.equals(searchName)) {
                        contains = true;
                        break;
                    }
                }

            }

            if (remoteMemories != null) {
                Iterator remoteIterator = remoteMemories.iterator();
                while (remoteIterator.hasNext()) {
                    Object next = remoteIterator.next();
                    if (next instanceof Memory) {
                        Memory memory = (Memory) next;
                        String memoryName = memory.getName();
                        if (memoryName != null && memoryName.equals(searchName)) {
                            contains = true;
                            break;
                        }
                    }

                }
            }
        }

        return contains;
    }

    /**
     * importTM is false, so read-only memories can also be stored in the database; the chosen
     * memory stores itself.
     */
    public void memoryToDatabase() {
        List mems = getLocalMemories();
        if (mems.size() > 0) {
            startTaskForSingleTMDialog(mems, false);
            Memory memory = null;
            Iterator it = mems.iterator();
            while (it.hasNext()) {
                Memory me = (Memory) it.next();
                if (me.isTaskReady()) {
                    me.setTaskReady(false);
                    memory = me;
                    break;
                }
            }
            if (memory != null) {
                memory.storeToDatabase();
            }
        } else {
            JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A TRANSLATION MEMORY"));
        }
    }

    /**
     * Recalls a database table into a new in-app memory. The start dialog edits the options; when
     * it allows loading, every choice is written back to the database preferences so the next
     * createTotalRecallMemory starts from them. The tab and memory are named after the table plus
     * "_TM", e.g. table "Clients" gives "Clients_TM", and recall is refused while a tab of that
     * name exists.
     */
    public void TotalRecallToMemory() {

        final String n;
        // The last recalled table name preselects the table; the empty string is used when there
        // is none yet.
        if (AppPreferences.memoryTable != null) {
            n = AppPreferences.memoryTable;
        } else {
            n = "";
        }

        final Memory dataBaseTM = createTotalRecallMemory(n);

        dataBaseTM.showStartDialog("Total Recall");

        if (dataBaseTM.canLoad()) {

            AppPreferences.forSegmentsMemoryDB = dataBaseTM.getSegmentsMode();
            AppPreferences.forTermsMemoryDB = dataBaseTM.getTermsMode();
            AppPreferences.termsCheckMemoryDB = dataBaseTM.getTermsCheck();
            AppPreferences.readonlyMemoryDB = dataBaseTM.isReadOnly();
            AppPreferences.duplicatesMemoryDB = dataBaseTM.getDuplicatesMode();
            AppPreferences.priorityMemoryDB = dataBaseTM.getPriority();
            AppPreferences.matchCaseMemoryDB = dataBaseTM.getCaseMatch();
            AppPreferences.exactGreedyMatchMemoryDB = dataBaseTM.isGreedyMatching();
            AppPreferences.prefixMatchMemoryDB = dataBaseTM.getPrefixMatch();
            AppPreferences.workflowModeMemory = dataBaseTM.getWorkflowMode();

            // A null table means the dialog ended without a table chosen, which shows the "no
            // database" message.
            final TermBase base = dataBaseTM.getTable();
            if (base != null) {
                String name = base.getName();
                AppPreferences.memoryTable = name;
                name += "_TM";
                if (parent.getTabView().tabExists(name)) {
                    JOptionPane.showMessageDialog(parent, "The TM already exists. Please close it to recall again.");
                } else {
                    dataBaseTM.setName(name);
                    createTranslationTab(name, dataBaseTM); // title, and tab
                    // The memory's TM is created with the initial capacity from the preferences
                    // before loading starts.
                    dataBaseTM.newTM(AppPreferences.initialCapacity);

                    // The shared progress bar runs indeterminate with a text while the table
                    // loads, and done() removes it.
                    final JProgressBar bar = parent.getPretranslateProgressBar();
                    bar.setIndeterminate(true);
                    bar.setStringPainted(true);
                    bar.setString("Recalling segments...");

                    // Loading runs off the event thread. The memory joins the local list only in
                    // done(), so searches and additions skip it until loading has finished.
                    SwingWorker worker = new SwingWorker() {
                        @Override
                        public String doInBackground() {
                            dataBaseTM.loadDatabaseTM(base);
                            return null;
                        }

                        @Override
                        protected void done() {
                            parent.removePretranslateProgressBar(bar);
                            addLocalMemory(dataBaseTM);
                        }

                    };
                    worker.execute();
                }
            } else {
                JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A MEMORY TABLE!"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO DATABASE!"), JOptionPane.INFORMATION_MESSAGE);
            }
        }

    }

    /**
     * With open true, a new memory is created with a tab and its options dialog. With open false,
     * only the options dialog is shown and the memory saves itself as a new file with no tab;
     * setMemoryDefaultOptions returns null when either language was not set, and then nothing is
     * saved.
     */
    public void newSegmentsMemory(boolean open) {
        if (open) {
            Memory tmxTM = createSegmentsMemory(true);
            newMemory(tmxTM);
        } else {
            Memory tmxTM = setMemoryDefaultOptions();

            if (tmxTM != null && tmxTM.canLoad()) {
                tmxTM.saveNewMemory();
            }
        }

    }

    /**
     * Applies the shared settings (encoding, user id, match type, prefix matching) to every
     * memory, and the stored new-memory options only when isNew is true. An empty user id leaves
     * the memory's own value, and prefix accuracy is set only when prefix matching is on.
     */
    public Memory createSegmentsMemory(boolean isNew) {
        Memory tmxTM = new Memory("");
        tmxTM.setMainView(parent);
        tmxTM.setEncoding(AppPreferences.en);
        if (AppPreferences.userid.length() > 0) {
            tmxTM.setUserID(AppPreferences.userid);
        }
        tmxTM.setMatchType(AppPreferences.matchType);
        tmxTM.setPrefixMatch(AppPreferences.prefixMatchMemory);
        if (AppPreferences.prefixMatchMemory) {
            tmxTM.setPrefixAccuracy(AppPreferences.memPrefixAccuracy);
        }
        // options
        if (isNew) {
            tmxTM.setNewlyAdded(true);
            tmxTM.setWorkflowMode(AppPreferences.workflowModeMemory);
            tmxTM.setSegmentsMode(AppPreferences.forSegmentsMemory);
            tmxTM.setTermsMode(AppPreferences.forTermsMemory);
            tmxTM.setTermsCheck(AppPreferences.termsCheckMemory);
            tmxTM.setReadOnly(AppPreferences.readonlyMemory);
            tmxTM.setPretranslateOnly(AppPreferences.pretranslateOnlyMemory);
            tmxTM.setDuplicatesMode(AppPreferences.duplicatesMemory);
            tmxTM.setWithTagPositions(AppPreferences.tagsPositionMemory);
            tmxTM.setPriority(AppPreferences.priorityMemory);
            tmxTM.setCaseMatch(AppPreferences.matchCaseMemory);
            tmxTM.setGreedyMatching(AppPreferences.exactGreedyMatchMemory);
        }
        return tmxTM;
    }

    /**
     * Same shared settings as createSegmentsMemory but from the database-specific preferences, and
     * marked as coming from the database. A stored priority of 3 is not a priority: it stops
     * auto-assembling instead, matching setTotalRecallMemoryDefaultOptions, which stores 3 when
     * auto-assembling is stopped.
     */
    public Memory createTotalRecallMemory(String name) {
        Memory dataBaseTM = new Memory("");
        dataBaseTM.setName(name);
        dataBaseTM.fromDatabase = true;
        dataBaseTM.setMainView(parent);
        dataBaseTM.setEncoding(AppPreferences.en);
        if (AppPreferences.userid.length() > 0) {
            dataBaseTM.setUserID(AppPreferences.userid);
        }
        dataBaseTM.setMatchType(AppPreferences.matchType);
        dataBaseTM.setPrefixMatch(AppPreferences.prefixMatchMemoryDB);
        if (AppPreferences.prefixMatchMemoryDB) {
            dataBaseTM.setPrefixAccuracy(AppPreferences.memPrefixAccuracy);
        }
        // options
        dataBaseTM.setWorkflowMode(AppPreferences.workflowModeMemory);
        dataBaseTM.setSegmentsMode(AppPreferences.forSegmentsMemoryDB);
        dataBaseTM.setTermsMode(AppPreferences.forTermsMemoryDB);
        dataBaseTM.setTermsCheck(AppPreferences.termsCheckMemoryDB);
        dataBaseTM.setReadOnly(AppPreferences.readonlyMemoryDB);
        dataBaseTM.setDuplicatesMode(AppPreferences.duplicatesMemoryDB);
        if (AppPreferences.priorityMemoryDB == 3) {
            dataBaseTM.stopAutoassembling(true);
        } else {
            dataBaseTM.setPriority(AppPreferences.priorityMemoryDB);
        }
        dataBaseTM.setCaseMatch(AppPreferences.matchCaseMemoryDB);
        dataBaseTM.setGreedyMatching(AppPreferences.exactGreedyMatchMemoryDB);
        return dataBaseTM;
    }

    public void setTotalRecallMemory(Memory m) {
        TotalRecallMemory = m;
    }

    public Memory getTotalRecallMemory() {
        return TotalRecallMemory;
    }

    /**
     * Creates an unconfigured memory and shows its start dialog; nothing else happens unless the
     * dialog allows loading. Then the memory is named, given a tab, created with capacity 1000,
     * its TU map's progress cancelled, the current memory's view advanced, and the memory added as
     * default. A writable memory is saved at once with a location prompt.
     */
    public void newMemory() {
        Memory ntr = new Memory("");
        ntr.setMainView(parent);
        ntr.showStartDialog(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW MEMORY"));

        if (ntr.canLoad()) {
            String name = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY");
            if (newmemories > 0) {
                name += newmemories;
            }
            // Counting only after the dialog succeeded means a cancelled dialog does not skip a
            // number.
            newmemories++; // only effective if allowed to continue 

            ntr.setName(name);
            createTranslationTab(name, ntr); // title, and tab

            ntr.newTM(1000);
            TMX tmx = ntr.getTMX();
            if (tmx != null) {
                tmx.getTUMap().cancelProgress();
            }
            next(); // update segments view in tab

            addLocalMemory(ntr);

            if (!ntr.isReadOnly()) {
                ntr.saveMemory(true);
            }
        }

    }

    /**
     * Same steps as newMemory() but on a memory already set up by the caller, e.g. with
     * createSegmentsMemory(true), so its options dialog starts from those values.
     */
    public void newMemory(Memory ntr) {
        ntr.setMainView(parent);
        ntr.showStartDialog(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW MEMORY"));

        if (ntr.canLoad()) {
            String name = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY");
            if (newmemories > 0) {
                name += newmemories;
            }
            newmemories++; // only effective if allowed to continue 

            ntr.setName(name);
            createTranslationTab(name, ntr); // title, and tab

            ntr.newTM(1000);
            TMX tmx = ntr.getTMX();
            if (tmx != null) {
                tmx.getTUMap().cancelProgress();
            }
            next(); // update segments view in tab

            addLocalMemory(ntr);

            if (!ntr.isReadOnly()) {
                ntr.saveMemory(true);
            }
        }
    }

    /**
     * Configures a memory from the project preferences with workflow mode 0 and tag positions
     * always on, named "ProjectTM". No tab is made and the memory is not added to the local list;
     * setProjectMemory does both.
     */
    public Memory newProjectMemory() {
        Memory projectTM = new Memory("");
        projectTM.setMainView(parent);
        projectTM.setEncoding(AppPreferences.en);
        if (AppPreferences.userid.length() > 0) {
            projectTM.setUserID(AppPreferences.userid);
        }
        projectTM.setMatchType(AppPreferences.matchType);
        projectTM.setPrefixMatch(AppPreferences.prefixMatchMemoryPR);
        if (AppPreferences.prefixMatchMemoryPR) {
            projectTM.setPrefixAccuracy(AppPreferences.memPrefixAccuracy);
        }
        // options
        projectTM.setWorkflowMode(0); // no pre match workflow
        projectTM.setSegmentsMode(AppPreferences.forSegmentsMemoryPR);
        projectTM.setTermsMode(AppPreferences.forTermsMemoryPR);
        projectTM.setTermsCheck(AppPreferences.termsCheckMemoryPR);
        projectTM.setWithTagPositions(true);
        projectTM.setDuplicatesMode(AppPreferences.duplicatesMemoryPR);
        projectTM.setPriority(AppPreferences.priorityMemoryPR);
        projectTM.setCaseMatch(AppPreferences.matchCaseMemoryPR);
        projectTM.setGreedyMatching(AppPreferences.exactGreedyMatchMemoryPR);
        projectTM.setName("ProjectTM");

        // not added to the local memories list here
        return projectTM;
    }

    public void setProjectMemory(Memory ntr) {
        // Languages come from the file language preferences, not from a dialog.
        ntr.setSourceLangCode(AppPreferences.fileSLang);
        ntr.setTargetLangCode(AppPreferences.fileTLang);
        createTranslationTab(ntr.getName(), ntr); // title, and tab

        // Same creation steps as for a new memory: capacity 1000, TU map progress cancelled, view
        // advanced, then added as default.
        ntr.newTM(1000);
        TMX tmx = ntr.getTMX();
        if (tmx != null) {
            tmx.getTUMap().cancelProgress();
        }
        next(); // update segments view in tab

        addLocalMemory(ntr);
    }

    /**
     * Lets the user pick a file or folder and passes it to openMemoryType with the mode. The
     * folder flag selects a directory chooser instead of a file chooser.
     */
    public void memoryOpen(final int mode, final boolean folder) {
        // mode: 0 -> open; 1 -> import into a memory; 2 -> memory to table; 3 -> SDL import; 4 -> tab delimited import; 5 -> pretranslation; 6 -> MultiTerm
        final boolean merge = folder;

        final String dir;
        // Start directory: the pretranslation folder for mode 5 when set, else the last memory
        // folder, else the user's Documents folder when operatingSystem is 0 and that folder
        // exists, else the user's home.
        if (mode == 5 && AppPreferences.pretranslationDir.length() > 0) {
            dir = AppPreferences.pretranslationDir;
        } else if (AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0) {
            dir = AppPreferences.memoryDirectory;
        } else if (AppPreferences.operatingSystem == 0) {
            String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
            File f = new File(wloc);
            if (f.exists()) {
                dir = wloc;
            } else {
                dir = System.getProperty("user.home");
            }
        } else {// Mac OS X Linux
            dir = System.getProperty("user.home");
        }

        // The JavaFX choosers must run on the FX thread, so the dialog is queued with
        // Platform.runLater and the result is handed back to the Swing thread with invokeLater.
        // Any exception is shown as a message on the Swing thread too.
        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        File file;
                        if (!merge) {
                            FileChooser fileChooser = new FileChooser();

                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MEMORY"));
                            if (dir != null && dir.length() > 0) {
                                File f = new File(dir);
                                // Only a readable directory is set as the initial directory;
                                // otherwise the chooser keeps its own default.
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            // A null owner means the chooser is not tied to a window; a cancelled
                            // chooser returns null and nothing happens.
                            file = fileChooser.showOpenDialog(null);
                        } else {
                            DirectoryChooser fileChooser = new DirectoryChooser();
                            if (dir != null && dir.length() > 0) {
                                File f = new File(dir);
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
                                    openMemoryType(file, mode);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(parent, s);
                            }
                        });
                    }
                }
            });
        } else {

            // Swing fallback: runs on the calling thread and allows files and folders whatever the
            // folder flag says.
            File f = new File(dir);

            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            String mem[] = {"Memories"};
            FileFilters filters = new FileFilters();
            filters.setFileFilters(mem, "Memories", jFileChooser);

            // An empty selected file clears any name left over in the chooser.
            jFileChooser.setSelectedFile(new File(""));
            jFileChooser.setCurrentDirectory(f);
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MEMORY"));
            jFileChooser.repaint();

            if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(parent)) {
                File file = jFileChooser.getSelectedFile();
                openMemoryType(file, mode);
            }
        }

    }

    /**
     * Accepts a folder or a name ending in one of the listed extensions, either all lower-case or
     * all upper-case; a mixed-case extension such as ".Tmx" or any other file is ignored with no
     * message. Before dispatching, the parent folder is stored as the pretranslation folder (mode
     * 5) or the memory folder.
     */
    private void openMemoryType(File file, int mode) {
        String name = file.getName();
        // folder, tmx, tab delimited or external memory file
        if (file.isDirectory() || name.endsWith(".tmx")
                || name.endsWith(".TMX")
                || name.endsWith(".txt")
                || name.endsWith(".TXT")
                || name.endsWith(".sdltm")
                || name.endsWith(".SDLTM")
                || name.endsWith(".sdltb")
                || name.endsWith(".SDLTB")
                || name.endsWith(".lg")
                || name.endsWith(".LG")
                || name.endsWith(".sdlppx")
                || name.endsWith(".SDLPPX")
                || name.endsWith(".xlsx")
                || name.endsWith(".XLSX")
                || name.endsWith(".xml")
                || name.endsWith(".XML")) {

            // store file path
            if (mode == 5) {
                AppPreferences.pretranslationDir = file.getParent();
            } else {
                AppPreferences.memoryDirectory = file.getParent();
            }

            String path = file.getPath();

            // Mode 0 opens the path directly with the resource loader.
            if (mode == 0 ) { // open tmx file              
                parent.getResourceLoader().startMemory(path, false);
            } else if (mode == 1) { // import tmx file
                // Mode 1 imports into the project memory or a chosen local memory.
                importMemoryToTMX(path);
            } else if (mode == 2) { // memory to table
                loadMemoryToTable(path);
            } else if (mode == 3 || mode == 4 || mode == 6) {  // external memory using converters
                // Modes 3, 4 and 6 hand the path and mode to the loader's external-memory
                // converter.
                parent.getResourceLoader().startExternalMemory(path, mode);
            } else if (mode == 5) { // pre translation memory
                // A pretranslation memory takes the stored new-memory options but is always forced
                // read-only.
                Memory ntr = createSegmentsMemory(true);
                ntr.setReadOnly(true);
                ntr.setPath(path);
                parent.getResourceLoader().startPretranslationMemory(ntr);

            }
        }

    }

    // pre translation dialog
    public void importPretranslationNew() {
        // Mode 5 uses the pretranslation folder as start directory and stores the chosen folder
        // there.
        memoryOpen(5, mergeMemories); // open single pre translation memory       
    }

    // pre translation dialog
    public void exportPretranslationNew() {
        // Collects the pretranslated units of every named local memory into one set and writes
        // them to a new TMX file at the chosen location. When no memory contributes a unit, no
        // file is written. The suggested name is "Pretranslation.tmx", and the chosen folder is
        // remembered.
        final String dir;
        if (AppPreferences.pretranslationDir != null && AppPreferences.pretranslationDir.length() > 0) {
            dir = AppPreferences.pretranslationDir;
        } else {
            dir = "";
        }

        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        FileChooser fileChooser = new FileChooser();

                        fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE PRELIMINARY MATCHING MEMORY"));
                        if (dir != null && dir.length() > 0) {
                            File f = new File(dir);
                            if (f.isDirectory() && f.canRead()) {
                                fileChooser.setInitialDirectory(f);
                            }
                        }
                        fileChooser.setInitialFileName("Pretranslation.tmx");
                        final File file = fileChooser.showSaveDialog(null);
                        if (file != null) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    AppPreferences.pretranslationDir = file.getParent();
                                    // A HashSet, so units equal to each other across memories are
                                    // written once.
                                    Set units = new HashSet(1000);
                                    List mems = getLocalMemories();
                                    Iterator it = mems.iterator();
                                    while (it.hasNext()) {
                                        Memory m = (Memory) it.next();
                                        String mn = m.getName();
                                        // Memories with a null or empty name contribute nothing.
                                        if (mn != null && mn.length() > 0) {
                                            m.collectPretranslatedTUs(units); // will put them into the final set
                                        }

                                    }
                                    if (!units.isEmpty()) {

                                        // The new memory is built from the chosen path with the
                                        // file source language; its body receives the whole set
                                        // before the single save.
                                        Memory m = new Memory(file.getPath());
                                        m.setMainView(parent);
                                        m.setUserID(AppPreferences.userid);
                                        m.setSourceLangCode(AppPreferences.fileSLang);
                                        m.newTMX();
                                        TMX tmx = m.getTMX();

                                        TMXBody body = tmx.getBody();
                                        body.setTUPretranslationSet(units);
                                        // save the memory file now
                                        m.saveMemory(false);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(parent, s);
                            }
                        });
                    }
                }
            });
        } else {

            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            String mem[] = {"Memories"};
            FileFilters filters = new FileFilters();
            filters.setFileFilters(mem, "Memories", jFileChooser);
            File f = new File(dir);
            if (f.exists()) {
                jFileChooser.setCurrentDirectory(f);
            } else {
                // A missing directory falls back to the chooser's default directory.
                jFileChooser.setCurrentDirectory(null); // default directory
            }

            jFileChooser.setSelectedFile(new File("Pretranslation.tmx"));
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE PRELIMINARY MATCHING MEMORY"));
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(parent)) {
                File file = jFileChooser.getSelectedFile();
                AppPreferences.pretranslationDir = file.getParent();

                Set units = new HashSet(1000);
                List mems = getLocalMemories();
                Iterator it = mems.iterator();
                while (it.hasNext()) {
                    Memory m = (Memory) it.next();
                    String mn = m.getName();
                    if (mn != null && mn.length() > 0) {
                        m.collectPretranslatedTUs(units); // will put them into the final set
                    }

                }
                if (!units.isEmpty()) {

                    Memory m = new Memory(file.getPath());
                    m.setMainView(parent);
                    m.setUserID(AppPreferences.userid);
                    m.setSourceLangCode(AppPreferences.fileSLang);
                    m.newTMX();
                    TMX tmx = m.getTMX();

                    TMXBody body = tmx.getBody();
                    body.setTUPretranslationSet(units);
                    // save the memory file now
                    m.saveMemory(false);
                }

            }

        }

    }

    // tbx only
    public void memoryTBXOpen(final boolean toTable) {

        // Like memoryOpen without the pretranslation folder. The choice between file and folder
        // chooser reads mergeMemories when the FX task runs, not when the method was called. The
        // chosen path goes to the loader's importMemory with mode 0, or into a database table when
        // toTable is true.
        final String dir;
        if (AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0) {
            dir = AppPreferences.memoryDirectory;
        } else if (AppPreferences.operatingSystem == 0) {
            String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
            File f = new File(wloc);
            if (f.exists()) {
                dir = wloc;
            } else {
                dir = System.getProperty("user.home");
            }
        } else {// Mac OS X Linux
            dir = System.getProperty("user.home");
        }

        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        File file;
                        if (!mergeMemories) {
                            FileChooser fileChooser = new FileChooser();

                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MEMORY"));
                            if (dir != null && dir.length() > 0) {
                                File f = new File(dir);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            file = fileChooser.showOpenDialog(null);
                        } else {
                            DirectoryChooser fileChooser = new DirectoryChooser();
                            if (dir != null && dir.length() > 0) {
                                File f = new File(dir);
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
                                    // store file path
                                    AppPreferences.memoryDirectory = file.getParent();
                                    String path = file.getPath();
                                    if (!toTable) {
                                        parent.getResourceLoader().importMemory(path, 0);
                                    } else {
                                        loadMemoryToTable(path);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(parent, s);
                            }
                        });
                    }
                }
            });
        } else {
            // Swing fallback: files and folders are both selectable, and the memory folder is
            // remembered the same way.
            JFileChooser jFileChooser = new JFileChooser();

            jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            File f = new File(dir);
            jFileChooser.setSelectedFile(new File(""));
            jFileChooser.setCurrentDirectory(f);
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN MEMORY"));
            jFileChooser.repaint();
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(parent)) {
                File file = jFileChooser.getSelectedFile();

                // store file path
                AppPreferences.memoryDirectory = file.getParent();

                String path = file.getPath();
                if (!toTable) {
                    parent.getResourceLoader().importMemory(path, 0);
                } else {
                    loadMemoryToTable(path);
                }
            }
        }

    }

    /**
     * Loads a memory file into a database table. With no tables, one is made first; if there is
     * still none, the method returns silently. The import dialog then picks the table, and loading
     * runs only when the dialog allows it and a table was chosen.
     */
    public void loadMemoryToTable(final String mpath) {
        DatabaseView dbview = parent.getDatabaseView();
        List list = dbview.getTableNames();
        // create a new table
        if (list.isEmpty()) {
            dbview.makeTable();
            list = dbview.getTableNames();
            // still no table
            if (list.isEmpty()) {
                return;
            }
        }
        // create a memory to use and a table to load to (choose)    
        Memory ntr = new Memory(mpath);
        ntr.setMainView(parent);
        ntr.toDatabase = true;
        // The dialog title is the text after the last path separator, e.g. "/data/tm/a.tmx" with
        // "/" gives "a.tmx"; with no separator the title stays null.
        int i = mpath.lastIndexOf(AppPreferences.fs);
        String title = null;
        if (i != -1) {
            title = mpath.substring(i + 1);
        }

        ntr.showImportDialog(title);

        if (ntr.canLoad()) {
            final TermBase base = ntr.getTable();

            if (base != null) {

                ntr.loadToTable();
            }

        }

    }

    /**
     * The project's memory takes precedence; only without one is the user asked to choose a
     * writable local memory, and with no local memories a message is shown.
     */
    public void importMemoryToTMX(String mpath) {

        Memory m = parent.getProjectView().getProject().getTMXMemory();
        if (m != null) {
            m.importTM(mpath);
        } else {
            List mems = getLocalMemories();
            if (mems.size() > 0) {
                startTaskForSingleTMDialog(mems, true);
                Memory memory = null;
                Iterator it = mems.iterator();
                while (it.hasNext()) {
                    Memory me = (Memory) it.next();
                    if (me.isTaskReady()) {
                        me.setTaskReady(false);
                        memory = me;
                        break;
                    }
                }
                if (memory != null) {
                    memory.importTM(mpath);
                }
            } else {
                JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A TRANSLATION MEMORY"));
            }
        }
    }

    /**
     * Builds the read-only HTML pane that shows a memory, wires it to that memory, wraps it in a
     * scroll pane and panel, and adds the panel as a tab keyed by the memory. Colours are applied
     * only when a background colour or a background image path is set, and the panel is named with
     * the memory's UID when it has one.
     */
    public void createTranslationTab(String name, Memory m) {
        JTextPane memoryTextPane = new JTextPane();
        memoryTextPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        memoryTextPane.putClientProperty("type", "memory");
        // The hyperlink listener is bound to this memory, so its links edit this memory's entries.
        MemoryHyperactive mh = new MemoryHyperactive();
        mh.setMemory(m);
        memoryTextPane.addHyperlinkListener(mh);
        memoryTextPane.setContentType("text/html");
        // getGraphics returns null while the pane is not yet displayable, in which case no
        // antialiasing hint is added.
        Graphics g = memoryTextPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON));
        }
        Color background = null;
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            Color foreground = new Color(AppPreferences.foreground);

            background = new Color(AppPreferences.background);
            Color selection = new Color(AppPreferences.selection);
            // alpha blending of the selection color over a grid or background image

            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
                // The selection colour gets alpha 127, so a grid or image behind the text shows
                // through it.
                selection = parent.toAlphaColor(selection, 127);
            }

            memoryTextPane.setCaretColor(foreground);
            memoryTextPane.setBackground(background);
            memoryTextPane.setForeground(foreground);
            memoryTextPane.setSelectionColor(selection);
            memoryTextPane.setSelectedTextColor(foreground);
        }
        memoryTextPane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));

        memoryTextPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                parent.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });

        memoryTextPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {

                // Releases with the platform shortcut key held are ignored entirely.
                boolean ctrl = UITools.isShortcutDown(evt);
                if (!ctrl) {

                    JTextPane memoryPane = (JTextPane) evt.getSource();
                    if (evt.getButton() == MouseEvent.BUTTON1) {
                        int cc = evt.getClickCount();
                        // A single-click selection is widened to whole words when smart selection
                        // is on and the target language separates words. The end is looked up from
                        // the last selected character, so a selection ending exactly at a word end
                        // does not reach into the next word: selecting "ell" in "hello world"
                        // gives "hello".
                        if (cc < 2) { // smart selection extends a single click selection to whole words
                            String sel = memoryPane.getSelectedText();
                            if (sel != null && AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage) {
                                try {
                                    int spos = Utilities.getWordStart(memoryPane, memoryPane.getSelectionStart());
                                    int epos = Utilities.getWordEnd(memoryPane, memoryPane.getSelectionEnd() - 1);
                                    memoryPane.setSelectionStart(spos);
                                    memoryPane.setSelectionEnd(epos);
                                } catch (BadLocationException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    String sel = memoryPane.getSelectedText();
                    // Any other selection is passed to the target view.
                    if (sel != null && !sel.endsWith("\u200B")) { // skip selections ending in a zero width space
                        TargetView pview = parent.getTargetView();
                        pview.grabSelection(sel);
                    }
                }
            }
        });
        memoryTextPane.addMouseMotionListener(new MouseMotionAdapter() {

            // Only the position is stored; the hover tip thread reads it when the tip is shown.
            public void mouseMoved(MouseEvent evt) {
                mouseX = evt.getX();
                mouseY = evt.getY();
            }

        });

        memoryTextPane.setEditable(false);

        // The "highlight" style uses the segment colour; highlightTU recreates it if the pane has
        // lost it.
        Style sstyle = memoryTextPane.addStyle("highlight", null);
        Color segment = new Color(AppPreferences.segment);
        StyleConstants.setForeground(sstyle, segment);

        // The memory keeps the pane, which is how highlightTU and the message methods reach its
        // document later.
        m.setMemoryPane(memoryTextPane);

        JScrollPane jScrollPane = new JScrollPane();

        if (background != null) {
            jScrollPane.setBackground(background);
        }
        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));

        // In grid mode the viewport and pane are made transparent so the grid behind them is
        // visible.
        if (AppPreferences.backGrid) {
            jScrollPane.getViewport().setOpaque(false);
            memoryTextPane.setBackground(new Color(0, 0, 0, 0));
            memoryTextPane.setOpaque(false);
        }
        jScrollPane.getViewport().add(memoryTextPane, null);
        // background image
        if (AppPreferences.alpha == -1) {

            // Only when alpha is -1 and the image file exists is the viewport replaced with a
            // watermark viewport. The pane's parent viewport is looked up here, so the pane must
            // already have been added to the scroll pane above. A bad URL is logged and the plain
            // viewport is kept.
            if (AppPreferences.pBackgroundIm.length() > 0) {

                File file = new File(AppPreferences.pBackgroundIm);
                if (file.exists()) {

                    JViewport vp = (JViewport) memoryTextPane.getParent();
                    JScrollPane scroll = (JScrollPane) vp.getParent();
                    ScrollPaneWatermark viewport = new ScrollPaneWatermark();

                    try {

                        URL url = file.toURI().toURL();
                        viewport.setView(memoryTextPane);
                        viewport.setOpaque(false);
                        scroll.setViewport(viewport);
                        parent.setBackgroudImage(url, viewport);
                    } catch (MalformedURLException ex) {
                        Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BorderLayout());
        panel.add(jScrollPane,
                BorderLayout.CENTER);
        String uid = m.getUID();
        if (uid != null) {
            panel.setName(uid);
        }

        tview.addTab(m, name, panel);
    }

    /**
     * Colours the text of TU number i in the current memory's pane. The number is looked for after
     * the last "TU" in the pane text; if it is not there, next() renders the following page and
     * the whole text is searched again from the start. Example: for i = 42, the first "42" after
     * the last "TU" gets the highlight style. Any exception is printed and ignored.
     */
    public void highlightTU(int i) {
        Memory ctm = getMemory();
        if (ctm != null) {
            try {
                StyledDocument doc = ctm.getMemoryDoc();
                JTextPane pane = ctm.getMemoryPane();

                Style style = pane.getStyle("highlight");
                if (style == null) {
                    style = pane.addStyle("highlight", null);
                    Color segment = new Color(AppPreferences.segment);
                    StyleConstants.setForeground(style, segment);
                }

                // parse text
                String text = doc.getText(0, doc.getLength());

                int tusection = text.lastIndexOf("TU");
                if (tusection != -1) {

                    String ii = Integer.toString(i);
                    int index = text.indexOf(ii, tusection);
                    if (index != -1) {
                        doc.setCharacterAttributes(index, ii.length(), style, false);
                    } else {
                        next();
                        text = doc.getText(0, doc.getLength());
                        index = text.indexOf(ii);
                        if (index != -1) {
                            doc.setCharacterAttributes(index, ii.length(), style, false);
                        }
                    }

                }

            } catch (Exception ble) {
                ble.printStackTrace();
            }
        }
    }

    /**
     * Both navigation methods act on the current tab's memory, or the default memory when no
     * memory tab is current, and do nothing when neither exists.
     */
    public void next() {
        Memory ctm = getMemory();
        if (ctm != null) {
            ctm.nextTUS();
        }
    }

    public void previous() {
        Memory ctm = getMemory();
        if (ctm != null) {
            ctm.previousTUS();
        }
    }

    /**
     * Cancels the threads of the last translate event and clears its auto matches; the event
     * itself stays in the field.
     */
    public void stopSearch() {
        if (event != null) {
            event.cancelAllThreads();
            event.clearAutoMatch();
        }
    }

    /**
     * Synchronized, so two searches never run over the memories at once. An empty query returns at
     * once. A null replacement means search only; read-only memories are searched but never given
     * a replacement. Focus then goes back to the focused text component.
     */
    public synchronized void searchMemories(String s, String r, int mode) {
        if (s.length() == 0) {
            return;
        }
        Iterator it = localMemories.iterator();

        while (it.hasNext()) {

            Object object = it.next();

            Memory m = (Memory) object;

            boolean ro = m.isReadOnly();
            if (!ro) {
                m.searchMemory(s, r, mode);
            } else if (r == null) {// no replace
                m.searchMemory(s, r, mode);
            }
        }
        parent.getFocusedTextComponent().requestFocus();

    }

    public void showTMMessage(Memory ctm, String mes) {
        HTMLDocument cmemoryDoc = ctm.getMemoryDoc();
        try {
            // The HTML message replaces the whole pane content; any exception is swallowed and the
            // old content stays.
            cmemoryDoc.setInnerHTML(cmemoryDoc.getDefaultRootElement(), mes);
        } catch (Exception e) {
        }
    }

    public void clearTMPane(Memory ctm) {
        HTMLDocument cmemoryDoc = ctm.getMemoryDoc();
        int len = cmemoryDoc.getLength();
        // Nothing is removed from an already empty document.
        if (len > 0) {
            try {
                cmemoryDoc.remove(0, len);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public TranslateEvent getTranslateEvent() {
        return event;
    }

    /**
     * The previous event's threads are cancelled before a new event replaces it in the field, so
     * only one translation search runs.
     */
    public void translateSegment(String queryTM, String queryGlossary, String queryAA, String queryTagged, boolean auto) {
        stopSearch();
        event = new TranslateEvent(parent);

        event.setTranslateText(queryTM, queryGlossary, queryAA, queryTagged);
        event.translateSegment(auto);
    }

    public String translateForExactMatches(String query, String processedQuery, XMLElement unit) {
        // Replaces the field event without calling stopSearch first.
        event = new TranslateEvent(parent);
        event.setTranslateText(query, null, null, null);
        String s = event.translateForExactMatches(processedQuery, unit);
        return s;
    }

    public boolean translateForTargetsDifferenceCheck(String query, XMLElement unit) {
        // A local event that shadows the field, so the stored event is not replaced.
        TranslateEvent event = new TranslateEvent(parent);
        event.setTranslateText(query, null, null, null);
        boolean b = event.translateForTargetsDifferenceCheck(unit);
        return b;
    }

    /**
     * Sends the pair to every remote memory not marked read-only and returns how many were
     * updated; 0 when no remote memory was ever connected.
     */
    public int addToRemoteMemory(String s[]) {
        int count = 0;
        if (remoteMemories != null) {
            Iterator it = remoteMemories.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                RemoteMemory rm = (RemoteMemory) object;
                if (!rm.readonly) {
                    rm.update(s);
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Adds the pair to every writable local memory in segments mode and returns how many were
     * updated. Tags are stripped from both sides first, and if either side is then empty nothing
     * is added. Memories that keep tag positions get positions computed from the raw value; when
     * it has none they get a plain update.
     */
    private int addToLocalMemory(String key, String value) {
        int count = 0;
        String nkey = XMLHelper.parseTags(key);
        String nvalue = XMLHelper.parseTags(value);
        if (nkey.length() > 0 && nvalue.length() > 0) {
            Iterator it = localMemories.iterator();

            while (it.hasNext()) {

                Object object = it.next();
                Memory m = (Memory) object;
                boolean ro = m.isReadOnly();
                boolean segs = m.getSegmentsMode();
                if (!ro && segs) {
                    boolean tp = m.hasTagPostions();
                    if (tp) {
                        int tags[] = XMLHelper.calculateTagsPosition(value);
                        if (tags.length > 0) {
                            m.updateMemoryWithTags(nkey, nvalue, tags);
                            count++;
                        } else {
                            m.updateMemory(nkey, nvalue, null, null);
                            count++;
                        }
                    } else {
                        m.updateMemory(nkey, nvalue, null, null);
                        count++;
                    }
                }
            }
        }
        return count;
    }

    //upload to web service
    public int addToWebService(String s, String t) {
        // Sends the pair only when both sides are non-empty and the web service object exists;
        // returns 1 when sent, else 0.
        int count = 0;
        if (s.length() > 0 && t.length() > 0) {
            TMTown tmtown = parent.getResourceView().getTMTownService();
            if (tmtown != null) {
                tmtown.addSegmentToWebService(s, t);
                count++;
            }
        }
        return count;
    }

    public void addToMemory() {
        // Adds the whole source and target pane texts as a segment to local memories, remote
        // memories and, when enabled, the web service. With hidden placeables matching on, both
        // texts are parsed first, with true for the source and false for the target.
        Document sdoc = sourceTextArea.getDocument();
        Document tdoc = targetTextArea.getDocument();
        int count = 0;
        try {
            String key = sdoc.getText(0, sdoc.getLength());
            String value = tdoc.getText(0, tdoc.getLength());

            if (AppPreferences.matchHiddenPlaceables) { // add quick placeables to the memory
                key = XMLHelper.parseHiddenTags(key, true);
                value = XMLHelper.parseHiddenTags(value, false);
            }

            // Local memories get the pair after tag stripping, while remote memories and the web
            // service get the key and value as they are here.
            count += addToLocalMemory(key, value);
            String s[] = new String[2];
            s[0] = key;
            s[1] = value;
            count += addToRemoteMemory(s);

            if (AppPreferences.tmTownAddSegments) {
                count += addToWebService(key, value);
            }

        } catch (BadLocationException ex) {
            Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void addPhraseDirectToMemory() {
        // Uses the selected text of each pane, or its whole text when nothing is selected there,
        // and adds the pair as a fragment only when both sides are non-empty.
        JTextPane sp = parent.getSourcePane();
        JTextPane tp = parent.getTargetPane();
        String key = sp.getSelectedText();
        String entry = tp.getSelectedText();
        // without a selection the whole text is used
        if (key == null) {
            key = sp.getText();
        }
        if (entry == null) {
            entry = tp.getText();
        }

        if (key != null && key.length() > 0 && entry != null && entry.length() > 0) {

            // Trimming applies the new-term start and end rules to both sides when enabled.
            if (AppPreferences.trimNewterm) {
                key = XMLHelper.trimNewTermStart(key);
                key = XMLHelper.trimNewTermEnd(key);
                entry = XMLHelper.trimNewTermStart(entry);
                entry = XMLHelper.trimNewTermEnd(entry);
            }

            addFragmentToMemory(key, entry, null, null);
            // Puts the new fragment on the match board of the last translate event, if there is
            // one.
            if (event != null) {
                event.addNewFragmentsToMatchBoard();
            }

            // Moving the caret to the selection end clears the selection without moving the view
            // away from it.
            int cp = sp.getSelectionEnd();
            if (cp != -1) {
                sp.setCaretPosition(cp);
            }
            cp = tp.getSelectionEnd();
            if (cp != -1) {
                tp.setCaretPosition(cp);
            }
        }

    }

    /**
     * Unlike the overload above, both panes must have a selection; nothing is added from whole
     * pane texts. The fragment goes only into the given memory, not into the project or remote
     * memories.
     */
    public void addPhraseDirectToMemory(Memory memory) {
        JTextPane sp = parent.getSourcePane();
        JTextPane tp = parent.getTargetPane();
        String key = sp.getSelectedText();

        String entry = tp.getSelectedText();

        if (key != null && key.length() > 0 && entry != null && entry.length() > 0) {
            if (AppPreferences.trimNewterm) {
                key = XMLHelper.trimNewTermStart(key);
                key = XMLHelper.trimNewTermEnd(key);
                entry = XMLHelper.trimNewTermStart(entry);
                entry = XMLHelper.trimNewTermEnd(entry);
            }
            addFragmentToMemory(memory, key, entry, null, null);

            if (event != null) {
                event.addNewFragmentsToMatchBoard();
            }

            int cp = sp.getSelectionEnd();
            if (cp != -1) {
                sp.setCaretPosition(cp);
            }
            cp = tp.getSelectionEnd();
            if (cp != -1) {
                tp.setCaretPosition(cp);
            }
        }
    }

    /**
     * Adds a fragment pair to the last event's matches, to every writable, unblocked local memory
     * in terms mode, and to the project memory when it is writable and unblocked, in terms mode or
     * not. Each updated memory refreshes its view. Remote memories get the raw key and value, tags
     * included.
     */
    public void addFragmentToMemory(String key, String value, String note, Map map) {
        String nkey = XMLHelper.parseTags(key);
        String nvalue = XMLHelper.parseTags(value);
        FragmentMatch fmatch = new FragmentMatch(nkey, nkey, nvalue, "New", false, 1, 1, 0, 0, 0);
        if (event != null) {
            event.addFragmentMatch(fmatch);
        }

        // A segment pattern gets a leading "?" unless it already starts with "?" or "|": key "ABC"
        // becomes "?ABC", while "|ABC" is kept as it is. An empty side stays empty.
        if (AssembleParser.isSegmentPattern(nkey)) {
            if (nkey.length() > 0 && nkey.charAt(0) != '?' && nkey.charAt(0) != '|') {
                nkey = '?' + nkey;
            }
            if (nvalue.length() > 0 && nvalue.charAt(0) != '?' && nvalue.charAt(0) != '|') {
                nvalue = '?' + nvalue;
            }
        }

        Iterator it = localMemories.iterator();

        while (it.hasNext()) {
            Object object = it.next();
            Memory m = (Memory) object;
            // don't replace in readonly or blocked memories or memories without terms mode
            boolean terms = m.getTermsMode();
            boolean ro = m.isReadOnly();
            boolean bl = m.isBlocked();
            if (!ro && !bl && terms) {
                m.updateMemory(nkey, nvalue, note, map);
                m.getTMX().getView().refreshView();
            }
        }
        Project p = parent.getProjectView().getProject();
        if (p != null) {
            Memory m = p.getTMXMemory();
            if (m != null) {
                boolean ro = m.isReadOnly();
                boolean bl = m.isBlocked();
                if (!bl && !ro) {
                    m.updateMemory(nkey, nvalue, note, map);
                    m.getTMX().getView().refreshView();
                }
            }
        }

        // update remote memories with the raw segment
        String s[] = new String[2];
        // The raw strings are used, not the tag-stripped ones.
        s[0] = key;
        s[1] = value;

        addToRemoteMemory(s);

    }

    public void addFragmentToMemory(Memory m, String key, String value, String note, Map map) {
        // Same steps as the overload above but for one memory: no project memory, no remote
        // memories, and the same write checks.
        String nkey = XMLHelper.parseTags(key);
        String nvalue = XMLHelper.parseTags(value);
        FragmentMatch fmatch = new FragmentMatch(nkey, nkey, nvalue, "New", false, 1, 1, 0, 0, 0);

        if (event != null) {
            event.addFragmentMatch(fmatch);
        }

        if (AssembleParser.isSegmentPattern(nkey)) {
            if (nkey.length() > 0 && nkey.charAt(0) != '?' && nkey.charAt(0) != '|') {
                nkey = '?' + nkey;
            }
            if (nvalue.length() > 0 && nvalue.charAt(0) != '?' && nvalue.charAt(0) != '|') {
                nvalue = '?' + nvalue;
            }
        }

        // don't replace in readonly or blocked memories or memories without terms mode
        boolean terms = m.getTermsMode();
        boolean ro = m.isReadOnly();
        boolean bl = m.isBlocked();
        if (!ro && !bl && terms) {
            m.updateMemory(nkey, nvalue, note, map);
            m.getTMX().getView().refreshView();
        }
    }

    /**
     * True when at least one local memory is writable and in terms mode; the blocked flag is not
     * checked here.
     */
    public boolean hasFragmentsTM() {
        List li = getLocalMemories();

        if (li != null) {
            Iterator it = li.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                Memory m = (Memory) object;
                boolean ro = m.isReadOnly();
                boolean terms = m.getTermsMode();
                if (!ro && terms) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when at least one connected remote memory is not read-only.
     */
    public boolean hasRemoteTM() {
        List li = getRemoteMemories();
        if (li != null && li.size() > 0) {
            Iterator it = li.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                RemoteMemory rm = (RemoteMemory) object;
                if (!rm.readonly) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when a project is open, its memory exists and is writable, and the project has a name.
     */
    public boolean hasProjectTM() {
        Project p = parent.getProjectView().getProject();
        if (p != null) {
            Memory m = p.getTMXMemory();
            if (m != null) {
                boolean ro = m.isReadOnly();

                if (!ro) {
                    String name = p.getName();
                    if (name != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens the new-entry editor filled with the selected source and target text, or empty strings
     * when nothing is selected. It needs at least one writable fragments, project or remote
     * memory, otherwise only a message is shown. A visible editor is refilled instead of making a
     * second one.
     */
    public void newMemoryEntry() {
        if (!hasFragmentsTM() && !hasProjectTM() && !hasRemoteTM()) {

            JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FRAGMENTS MEMORY IS NOT OPEN."));
            return;
        }
        String key = sourceTextArea.getSelectedText();

        if (key == null) {
            key = "";
        } else {
            // Moving the caret to the selection end clears the selection.
            sourceTextArea.setCaretPosition(sourceTextArea.getSelectionEnd());
        }

        String entry = targetTextArea.getSelectedText();
        if (entry == null) {
            entry = "";
        } else {
            targetTextArea.setCaretPosition(targetTextArea.getSelectionEnd());
        }

        if (memoryNewEntryEditor != null && memoryNewEntryEditor.isVisible()) {
            memoryNewEntryEditor.setKey(key);
            memoryNewEntryEditor.setEntry(entry);
            return;
        }

        memoryNewEntryEditor = new TMXNewEntryEditor(parent);
        memoryNewEntryEditor.setKey(key);
        memoryNewEntryEditor.setEntry(entry);

        Dimension dlgSize;
        // A saved size is used only when both sides exceed 50, and a saved position only when both
        // coordinates are at least 0. Otherwise the editor is centred on the main window, and
        // getLocationOnScreen needs that window to be showing.
        if (AppPreferences.newEntryDialogWidth > 50 && AppPreferences.newEntryDialogHeight > 50) {
            dlgSize = new Dimension(AppPreferences.newEntryDialogWidth, AppPreferences.newEntryDialogHeight);
            memoryNewEntryEditor.setSize(dlgSize);
        } else {
            dlgSize = memoryNewEntryEditor.getPreferredSize();
        }

        if (AppPreferences.newEntryDialogPosX > -1 && AppPreferences.newEntryDialogPosY > -1) {
            memoryNewEntryEditor.setLocation(AppPreferences.newEntryDialogPosX, AppPreferences.newEntryDialogPosY);
        } else {
            Dimension frmSize = parent.getSize();
            Point loc = parent.getLocationOnScreen();
            memoryNewEntryEditor.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        }

        memoryNewEntryEditor.setVisible(true);
    }

    /**
     * Same as newMemoryEntry() but with given texts; a null key or entry leaves that field as the
     * editor has it, and the panes' selections are not touched.
     */
    public void newMemoryEntry(String key, String entry) {
        if (!hasFragmentsTM() && !hasProjectTM() && !hasRemoteTM()) {

            JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FRAGMENTS MEMORY IS NOT OPEN."));
            return;
        }
        if (memoryNewEntryEditor != null && memoryNewEntryEditor.isVisible()) {
            if (key != null) {
                memoryNewEntryEditor.setKey(key);
            }
            if (entry != null) {
                memoryNewEntryEditor.setEntry(entry);
            }
            return;
        }

        memoryNewEntryEditor = new TMXNewEntryEditor(parent);
        if (key != null) {
            memoryNewEntryEditor.setKey(key);
        }
        if (entry != null) {
            memoryNewEntryEditor.setEntry(entry);
        }

        Dimension dlgSize;
        if (AppPreferences.newEntryDialogWidth > 50 && AppPreferences.newEntryDialogHeight > 50) {
            dlgSize = new Dimension(AppPreferences.newEntryDialogWidth, AppPreferences.newEntryDialogHeight);
            memoryNewEntryEditor.setSize(dlgSize);
        } else {
            dlgSize = memoryNewEntryEditor.getPreferredSize();
        }

        if (AppPreferences.newEntryDialogPosX > -1 && AppPreferences.newEntryDialogPosY > -1) {
            memoryNewEntryEditor.setLocation(AppPreferences.newEntryDialogPosX, AppPreferences.newEntryDialogPosY);
        } else {
            Dimension frmSize = parent.getSize();
            Point loc = parent.getLocationOnScreen();
            memoryNewEntryEditor.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        }

        memoryNewEntryEditor.setVisible(true);
    }

    public TMXNewEntryEditor getMemoryNewEntryEditor() {
        return memoryNewEntryEditor;
    }

    /**
     * Returns the first local memory whose name equals the given one, or null; remote memories are
     * not searched.
     */
    public Memory getMemory(String name) {
        Memory m = null;
        Iterator iterator = localMemories.iterator();
        while (iterator.hasNext()) {
            Memory next = (Memory) iterator.next();
            String n = next.getName();
            if (n != null && n.equals(name)) {
                m = next;
                break;
            }
        }
        return m;
    }

    /**
     * The current tab's memory wins; the default memory is used only when no memory tab is
     * current, and the result is null when neither exists.
     */
    public Memory getMemory() {

        Memory tm = tview.getCurrentMemory();
        if (tm != null) {
            return tm;
        }
        return defaultMemory; // last opened
    }

    /**
     * Replaces the target selection with s, or inserts s at the caret when nothing is selected.
     */
    public void insertMatch(String s) {
        try {
            int pos = targetTextArea.getCaretPosition();
            Document doc = targetTextArea.getDocument();
            String sel = targetTextArea.getSelectedText();
            if (sel != null) {
                pos = targetTextArea.getSelectionStart();
                doc.remove(pos, sel.length());
            }
            doc.insertString(pos, s, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(TMXView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Prepares a match for the current segment and writes it through the workflow. Numbers are
     * transferred when auto numbers is on and the match is below 100, tags only when auto tags is
     * on and a translate event exists, and hidden non-translatables always. If reading the source
     * fails, the target continues with whatever steps were already applied.
     */
    public void setBestMatch(String target, int percent, int type) {

        try {
            Document sdoc = sourceTextArea.getDocument();

            String source = sdoc.getText(0, sdoc.getLength());

            if (AppPreferences.autonumbers && percent < 100) {

                target = NumbersHelper.autoTransfer(source, target);
            }

            TranslateEvent transEvent = getTranslateEvent();
            if (AppPreferences.autotags && transEvent != null) {

                target = parent.getMatchBoard().transferSegmentTags(source, target, transEvent);
            }

            target = parent.getMatchBoard().matchHiddenNontranslatables(target);

        } catch (BadLocationException ex) {
            Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
        }
        Workflow w = parent.getWorkflowView().getWorkflowManager().getWorkflow();
        // Without a workflow nothing is written at all.
        if (w != null) {
            w.setTarget(target);

            XLIFF xliff = parent.getProjectView().getProject().getXLIFF();
            if (xliff != null) {

                // The unit's old match is removed before the new percent and type are set; the
                // match is stored in the unit only when the XLIFF's isCafeTranXLIFF flag is set.
                XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit(); // get the unit being translated
                if (tu != null) {
                    parent.getTargetView().setEdited(false);
                    tu.removeMatch(false);
                    boolean storeMatch = false;
                    if (xliff.isCafeTranXLIFF) {
                        storeMatch = true;
                    }
                    tu.setMatch(percent, type, storeMatch);
                }
            }
        }
    }

    // inserts the best translation into an empty target pane
    public void insertBestAutoMatch(TranslateEvent transEvent) {

        // Inserts the event's best translation only when the target pane is empty; a null best
        // translation means only fuzzy matches without a translation, and nothing happens.
        String bestTranslation = transEvent.getBestTranslation();

        if (bestTranslation == null) {//fuzzy matches without translation
            return;
        }

        try {
            Document tdoc = targetTextArea.getDocument();
            String ot = tdoc.getText(0, tdoc.getLength());
            Document sdoc = sourceTextArea.getDocument();
            String source = sdoc.getText(0, sdoc.getLength());

            if (ot == null || ot.length() == 0) {

                int bestAccuracy = transEvent.getBestAccuracy();
                int contextAccuracy = transEvent.getContextAccuracy();

                boolean isBestFuzzyMatch = transEvent.isBestFuzzyMatch();

                boolean hasTagsTransferred = transEvent.hasTagsTransferred();
                if (AppPreferences.autonumbers && bestAccuracy < 100) {
                    bestTranslation = NumbersHelper.autoTransfer(source, bestTranslation);
                }

                // Tags are transferred here only when the event did not transfer them already.
                if (AppPreferences.autotags && !hasTagsTransferred) {
                    bestTranslation = parent.getMatchBoard().transferSegmentTags(source, bestTranslation, transEvent);
                }

                bestTranslation = parent.getMatchBoard().matchHiddenNontranslatables(bestTranslation);

                Workflow w = parent.getWorkflowView().getWorkflowManager().getWorkflow();
                if (w != null) {
                    w.setTarget(bestTranslation);
                    parent.getTargetView().setEdited(false);

                    XLIFF xliff = parent.getProjectView().getProject().getXLIFF();
                    if (xliff != null) {

                        XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit(); // get the unit being translated
                        if (tu != null) {
                            tu.removeMatch(false);
                            boolean storeMatch = false;
                            if (xliff.isCafeTranXLIFF) {
                                storeMatch = true;
                            }
                            // Match type and percent: above 100 it is type 1 with 102 or 101 taken
                            // from the context accuracy, else 100; a fuzzy best match is type 2
                            // with its accuracy, anything else type 3. Example: accuracy 105 with
                            // context 101 records 101, type 1.
                            if (bestAccuracy > 100) {
                                if (contextAccuracy == 102) {
                                    tu.setMatch(102, 1, storeMatch);
                                } else if (contextAccuracy == 101) {
                                    tu.setMatch(101, 1, storeMatch);
                                } else {
                                    tu.setMatch(100, 1, storeMatch);
                                }
                            } else if (isBestFuzzyMatch) {
                                tu.setMatch(bestAccuracy, 2, storeMatch);
                            } else {
                                tu.setMatch(bestAccuracy, 3, storeMatch);
                            }
                        }
                    }
                }

                // The length of the final text after all transfers, used to select exactly the
                // inserted text.
                int alen = bestTranslation.length();

                Project project = parent.getProjectView().getProject();

                boolean isQA = project.isQAFilterWorkflow();

                // A perfect 101 match with skipping on, outside a QA workflow, suspends autosave
                // and moves to the next segment. Skipping auto matches also suspends the QA tags
                // check. Otherwise the inserted text is left selected for review.
                if (AppPreferences.skipPerfectMatches && bestAccuracy == 101 && !isQA) {
                    WorkflowManager.suspendAutosave = true;
                    parent.getWorkflowView().autoNext();
                } else if (AppPreferences.skipAutoMatches && !isQA) {
                    WorkflowManager.suspendAutosave = true;
                    WorkflowManager.suspendQATagsCheck = true;
                    parent.getWorkflowView().autoNext();
                } else {

                    targetTextArea.setSelectionStart(0);
                    targetTextArea.setSelectionEnd(alen);
                }

            }
        } catch (BadLocationException ex) {
            Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * True only when the target pane has text that differs from match; an empty pane or a failed
     * read gives false.
     */
    private boolean exactTargetsDifferent(String match) {
        boolean differ = false;
        JTextPane tpane = parent.getTargetPane();
        Document doc = tpane.getDocument();
        int len = doc.getLength();
        if (len > 0) {
            String target = null;
            try {
                target = doc.getText(0, len);
            } catch (BadLocationException ex) {
                Logger.getLogger(MemoryView.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (target == null) {
                return differ;
            }
            if (!target.equals(match)) {
                differ = true;
            }
        }

        return differ;
    }

    /**
     * Moves a popup position so a label of its preferred size stays on one screen. Headless
     * environments return the point unchanged.
     */
    Point adjustPopupLocationToFitScreen(JLabel label, int xposition, int yposition) {
        Point p = new Point(xposition, yposition);
        if (GraphicsEnvironment.isHeadless()) {
            return p;
        }

        Toolkit toolkit = Toolkit.getDefaultToolkit();

        GraphicsConfiguration gc = null;
        // Check which screen the contents will fit on and get its configuration
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The screen is the first raster screen whose bounds contain the point; otherwise the main
        // window's configuration is used, and failing that the toolkit screen size.
        GraphicsDevice[] gd = ge.getScreenDevices();
        for (int i = 0; i < gd.length; i++) {
            if (gd[i].getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
                GraphicsConfiguration dgc
                        = gd[i].getDefaultConfiguration();
                if (dgc.getBounds().contains(p)) {
                    gc = dgc;
                    break;
                }
            }
        }
        if (gc == null) {
            gc = parent.getGraphicsConfiguration();
        }

        Rectangle screenBounds;

        // Get screen size
        if (gc != null) {
            screenBounds = gc.getBounds();
        } else {
            screenBounds = new Rectangle(toolkit.getScreenSize());
        }

        // Calculate the size to see if the popup will fit
        Dimension size = label.getPreferredSize();
        // The sums are widened to long so a position near the int limit cannot overflow.
        long pw = (long) p.x + size.width;
        long ph = (long) p.y + size.height;

        // Reposition horizontally if the popup is too wide
        if (pw > screenBounds.x + screenBounds.width) {
            // Example: a screen spanning 0 to 1920 with x = 1800 and a 300-wide label gives 2100 >
            // 1920, so x moves to 1620. Vertically the label is moved up by a further 33 pixels.
            p.x = (screenBounds.x + screenBounds.width) - size.width;
        }

        // Reposition vertically if the popup is too tall
        if (ph > screenBounds.y + screenBounds.height) {
            p.y = (screenBounds.y + screenBounds.height) - size.height - 33;
        }

        // Check left and top
        if (p.x < screenBounds.x) {
            // After moving left or up, the point is clamped so it never starts above or left of
            // the screen.
            p.x = screenBounds.x;
        }
        if (p.y < screenBounds.y) {
            p.y = screenBounds.y;
        }

        return p;
    }

    /**
     * True when the project's segment attribute under key is non-empty and equals value ignoring
     * case; a missing map, missing key or empty stored value gives false.
     */
    public boolean fieldsMatch(String key, String value) {
        boolean match = false;
        Map map = parent.getProjectView().getProject().getSegmentAttributes();
        if (map != null) {
            Object o = map.get(key);
            if (o != null) {
                String v = o.toString();
                if (v.length() > 0 && v.equalsIgnoreCase(value)) {
                    match = true;
                }
            }
        }
        return match;
    }

    /**
     * Hyperlink handling for one memory pane. Entering a link starts one delayed-tip thread;
     * leaving it cancels the tip; activating it either shows the next page for "next" or edits the
     * entry the link names.
     */
    class MemoryHyperactive implements HyperlinkListener {

        private Memory memory;
        private Thread th;
        /**
         * Read on the event thread inside the queued runnable and cleared on exit or click, so a
         * tip whose delay has run out is not shown after the mouse has left.
         */
        private boolean act = true;

        public void setMemory(Memory m) {
            memory = m;
        }

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                if (th != null) {
                    act = false;
                    if (th.isAlive()) {
                        // An interrupted sleep still queues the runnable, but act is already
                        // false, so no tip appears.
                        th.interrupt();
                    }
                    th = null;
                }
                memoryTip.hideInfo();
            } else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                // At most one tip thread per listener: a new one starts only after the previous
                // exit has cleared th.
                if (th == null) {
                    act = true;
                    final String s = e.getDescription();
                    final Component comp = (Component) e.getSource();
                    th = new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.currentThread();
                                // 750 ms of hovering passes before the tip is shown.
                                Thread.sleep(750);
                            } catch (InterruptedException e) {
                            }
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    if (act) {
                                        // The tip appears 20 pixels right of and below the last
                                        // mouse position in the pane.
                                        memoryTip.showInfo(memory.getTMX(), s, comp, mouseX + 20, mouseY + 20);
                                    }
                                }
                            });
                        }
                    };
                    th.setPriority(Thread.MIN_PRIORITY);
                    th.start();
                }
            } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // Clearing act stops a pending tip from appearing after the click.
                act = false;
                JEditorPane pane = (JEditorPane) e.getSource();

                HTMLDocument doc = (HTMLDocument) pane.getDocument();
                if (e instanceof HTMLFrameHyperlinkEvent) {
                    HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
                    // Frame events are passed to the HTML document.
                    doc.processHTMLFrameHyperlinkEvent(evt);

                } else {

                    try {
                        memoryTip.hideInfo();
                        String description = e.getDescription();
                        // The link description "next" pages on; any other description is passed to
                        // the memory as the entry to edit. Any Throwable is printed and ignored.
                        if (description.equals("next")) {
                            next();
                        } else {
                            memory.edit(description);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Every local memory is saved to its existing location, read-only ones included.
     */
    public void saveMemories() {
        Iterator it = localMemories.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            Memory m = (Memory) object;
            m.saveMemory(false);
        }
    }

    /**
     * Set to false by a right-button press on an alternative, so the next choice replaces the word
     * without adding it to the super glossary; that choice sets the flag back to true.
     */
    boolean replaceWithTopPriority = true;

    /**
     * Adds the alternative translations of a target word, taken from the auto
     * matches, to the popup menu.
     *
     * @param popUp
     * @param word
     * @param ws
     */
    public void showTargetWordAlternatives(final JPopupMenu popUp, String word, int ws) {
        // Without a translate event there are no auto matches, so nothing is added.
        if (event == null) {
            return;
        }
        Map allAutoMatchesMap = event.getAutoMatchesMap();
        if (allAutoMatchesMap != null && !allAutoMatchesMap.isEmpty()) {

            // create the alternative map first and discard if empty
            TreeMap<String, String> map = new TreeMap<>();

            // For every auto-match key whose set has a target equal to word (ignoring case), every
            // other target in that set becomes an alternative. The TreeMap sorts alternatives
            // alphabetically and keeps one entry per text, mapped to the last key that supplied
            // it.
            Iterator it = allAutoMatchesMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                Set set = (Set) entry.getValue();
                boolean hasWord = false;

                Iterator setIterator = set.iterator();
                while (setIterator.hasNext()) {
                    FragmentMatch fmatch = (FragmentMatch) setIterator.next();
                    String s = fmatch.getTarget();
                    if (s.equalsIgnoreCase(word)) {
                        hasWord = true;
                        break;
                    }
                }

                if (hasWord) {
                    Iterator wordIterator = set.iterator();

                    while (wordIterator.hasNext()) {
                        FragmentMatch fmatch = (FragmentMatch) wordIterator.next();
                        String s = fmatch.getTarget();
                        if (!s.equalsIgnoreCase(word)) {
                            map.put(s, key);
                        }
                    }
                }
            }

            if (!map.isEmpty()) {

                // Digit shortcuts: the first nine items get 1 to 9, the tenth gets 0, later ones
                // none.
                int accel = 1;

                Font f = parent.getTargetPane().getFont();
                // The font size starts at 14 and only grows to the largest item font size seen so
                // far, so items are at least 14 points in the target pane's font.
                float fs = 14;

                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getValue();
                    String alternative = entry.getKey();
                    if (alternative != null && alternative.length() != 0) {
                        JMenuItem item = new JMenuItem(alternative);
                        item.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mousePressed(MouseEvent e) {
                                if (e.getButton() == MouseEvent.BUTTON3) {
                                    replaceWithTopPriority = false;
                                }
                            }
                        });
                        item.setActionCommand(alternative);
                        item.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                JMenuItem item = (JMenuItem) e.getSource();

                                // The key comes from the item's client property, set after the
                                // listener is added but before the item can be clicked.
                                String key = (String) item.getClientProperty("key");
                                String alternative = e.getActionCommand();

                                if (replaceWithTopPriority) {
                                    AssembleParser.addToSuperGlossary(key, alternative);
                                } else {
                                    replaceWithTopPriority = true;
                                }

                                // match the case of the first letter of the replaced word
                                char wc = alternative.charAt(0);
                                // Matches the case of the first letter of the replaced word.
                                // Replacing "house" with "Home" gives "home", but the whole string
                                // is lower-cased, so "New York" would become "new york". Replacing
                                // "House" with "home" gives "Home".
                                char wc2 = word.charAt(0);
                                if (Character.isLowerCase(wc2) && Character.isUpperCase(wc)) {
                                    alternative = alternative.toLowerCase();
                                } else if (Character.isUpperCase(wc2) && Character.isLowerCase(wc)) {
                                    char[] arr = alternative.toCharArray();
                                    wc = Character.toUpperCase(wc);
                                    arr[0] = wc;
                                    alternative = String.valueOf(arr);
                                }
                                try {
                                    DefaultStyledDocument doc = (DefaultStyledDocument) parent.getTargetPane().getStyledDocument();

                                    // Replaces exactly the word's length at offset ws in the
                                    // target document, then hides the popup.
                                    doc.replace(ws, word.length(), alternative, null);
                                    popUp.setVisible(false);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }

                        });
                        item.putClientProperty("key", key);
                        if (accel < 10) {
                            char sh = Character.forDigit(accel, 10);
                            item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                        } else if (accel == 10) {
                            char sh = Character.forDigit(0, 10);
                            item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                        }

                        accel++;
                        float fsize = item.getFont().getSize2D();
                        if (fs < fsize) {
                            fs = fsize;
                        }

                        item.setFont(f.deriveFont(fs));

                        popUp.add(item);
                    }
                }
            }
        }
    }

    public void showAutoMatchesPopUp() {

        // The popup is placed a quarter of the window width in from the left and halfway down:
        // width 1200 gives w = 600 and x = 300 + loc.x.
        Dimension frmSize = parent.getSize();
        Point loc = parent.getLocation();

        int w = frmSize.width / 2;
        int x = w - w / 2 + loc.x;
        int y = frmSize.height / 2 + loc.y;

        parent.getTargetView().showMatchesPopUp(parent, x, y, null);
    }

    public void showAutoTranslationPopUp() {

        // Shown only when a translate event with a translation result exists, at the same
        // quarter-width position as the matches popup.
        if (event != null) {
            TranslationResult translationResult = event.getTranslationResult();

            if (translationResult != null) {
                Dimension frmSize = parent.getSize();
                Point loc = parent.getLocation();

                int w = frmSize.width / 2;
                int x = w - w / 2 + loc.x;
                int y = frmSize.height / 2 + loc.y;

                parent.getTargetView().showAutoTranslationPopUp(parent, x, y, event);
            }
        }
    }

    public void insertFuzzyMatchOne() {
        if (event != null) {
            // Each fuzzy result entry is an Object array with the percent at index 0 and the
            // target text at index 2; it is inserted as match type 2.
            Object[] totalBest = event.getTranslationResult().getFuzzyResult();
            Object object = totalBest[0];
            if (object != null) {
                Object arr[] = (Object[]) object;
                int p = (int) arr[0];

                String fuzzyEntry = (String) arr[2];

                setBestMatch(fuzzyEntry, p, 2);
            }
        }
    }

    public void insertFuzzyMatchTwo() {
        if (event != null) {
            Object[] totalBest = event.getTranslationResult().getFuzzyResult();

            // The second and third fuzzy entries are used only when the result array is long
            // enough and the entry is not null.
            if (totalBest.length > 1) {
                Object object = totalBest[1];
                if (object != null) {
                    Object arr[] = (Object[]) object;
                    int p = (int) arr[0];

                    String fuzzyEntry = (String) arr[2];

                    setBestMatch(fuzzyEntry, p, 2);
                }
            }
        }
    }

    public void insertFuzzyMatchThree() {
        if (event != null) {
            Object[] totalBest = event.getTranslationResult().getFuzzyResult();

            if (totalBest.length > 2) {
                Object object = totalBest[2];
                if (object != null) {
                    Object arr[] = (Object[]) object;
                    int p = (int) arr[0];

                    String fuzzyEntry = (String) arr[2];

                    setBestMatch(fuzzyEntry, p, 2);
                }
            }

        }
    }

    public void insertAutotranslation() {
        if (event != null) {
            TranslationResult translationResult = event.getTranslationResult();
            if (translationResult != null) {
                if (translationResult != null) {
                    // The auto-assembled text is at index 1. A context accuracy above 99 is
                    // recorded as type 1 with that accuracy; otherwise the assembly accuracy is
                    // recorded as type 3.
                    String mt[] = translationResult.getAAResult();
                    if (mt != null) {
                        int percent = translationResult.getAAAccuracy();
                        int contextaccuracy = translationResult.getContextAccuracy();

                        String s = mt[1];
                        if (s != null) {
                            if (contextaccuracy > 99) {
                                setBestMatch(s, contextaccuracy, 1);
                            } else {
                                setBestMatch(s, percent, 3);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the options dialog for a database memory and stores its choices as the database
     * defaults. Returns null, storing nothing, when either language code is missing. A stopped
     * auto-assembler is stored as priority 3, which createTotalRecallMemory turns back into
     * stopAutoassembling.
     */
    public Memory setTotalRecallMemoryDefaultOptions(Memory dataBaseTM) {

        dataBaseTM.showStartDialog("Total Recall Options");
        String sourceLanguage = dataBaseTM.getSourceLangCode();
        String targetLanguage = dataBaseTM.getTargetLangCode();
        if (sourceLanguage == null || targetLanguage == null) {

            return null;
        }

        // options
        AppPreferences.forSegmentsMemoryDB = dataBaseTM.getSegmentsMode();
        AppPreferences.forTermsMemoryDB = dataBaseTM.getTermsMode();
        AppPreferences.termsCheckMemoryDB = dataBaseTM.getTermsCheck();

        AppPreferences.readonlyMemoryDB = dataBaseTM.isReadOnly();
        AppPreferences.duplicatesMemoryDB = dataBaseTM.getDuplicatesMode();
        if (dataBaseTM.isAutoAssemblingStopped()) {
            AppPreferences.priorityMemoryDB = 3;
        } else {
            AppPreferences.priorityMemoryDB = dataBaseTM.getPriority();
        }
        AppPreferences.matchCaseMemoryDB = dataBaseTM.getCaseMatch();
        AppPreferences.exactGreedyMatchMemoryDB = dataBaseTM.isGreedyMatching();

        AppPreferences.workflowModeMemory = dataBaseTM.getWorkflowMode();
        AppPreferences.prefixMatchMemoryDB = dataBaseTM.getPrefixMatch();

        return dataBaseTM;
    }

    /**
     * Shows the options dialog for a new memory and stores its choices as the new-memory defaults,
     * including the file languages. Returns null, storing nothing, when either language code is
     * missing.
     */
    public Memory setMemoryDefaultOptions() {

        Memory tmxTM;
        tmxTM = createSegmentsMemory(true);
        tmxTM.showStartDialog(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TMX MEMORY"));
        String sourceLanguage = tmxTM.getSourceLangCode();
        String targetLanguage = tmxTM.getTargetLangCode();
        if (sourceLanguage == null || targetLanguage == null) {

            return null;
        }

        // options
        AppPreferences.workflowModeMemory = tmxTM.getWorkflowMode();
        AppPreferences.forSegmentsMemory = tmxTM.getSegmentsMode();
        AppPreferences.forTermsMemory = tmxTM.getTermsMode();
        AppPreferences.termsCheckMemory = tmxTM.getTermsCheck();

        AppPreferences.readonlyMemory = tmxTM.isReadOnly();
        AppPreferences.pretranslateOnlyMemory = tmxTM.isPretranslateOnly();
        AppPreferences.duplicatesMemory = tmxTM.getDuplicatesMode();
        AppPreferences.priorityMemory = tmxTM.getPriority();
        AppPreferences.tagsPositionMemory = tmxTM.hasTagPostions();
        AppPreferences.matchCaseMemory = tmxTM.getCaseMatch();
        AppPreferences.exactGreedyMatchMemory = tmxTM.isGreedyMatching();
        AppPreferences.prefixMatchMemory = tmxTM.getPrefixMatch();

        AppPreferences.fileSLang = sourceLanguage;
        AppPreferences.fileTLang = targetLanguage;

        return tmxTM;
    }

    /**
     * Modal dialog with one checkbox per memory for preliminary matching. Memories in workflow
     * mode 2 are left out, and those in mode 1 start checked. Each toggle sets mode 1 or 0 at
     * once, so changes also stay when the dialog is closed by the window; the start button only
     * closes the dialog.
     */
    public void startPretranslationDialog(List memories) {
        final JDialog dialog = new JDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES"));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

        dialog.setResizable(false);
        GridPanel panel = new GridPanel();

        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));

        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);

        // More than 20 memories give the scroll pane a fixed 500 by 500 size, so the list scrolls
        // instead of growing.
        if (memories.size() > 20) {
            scroll.setPreferredSize(new Dimension(500, 500));
        }

        dialog.add(scroll);

        // main button
        JButton menuFileItem = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("START PRELIMINARY MEMORY MATCHING")) {
            @Override
            public void actionPerformed(ActionEvent a) {
                dialog.setVisible(false);
                dialog.dispose();

            }
        });
        menuFileItem.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(menuFileItem);
        // add the memory checkboxes
        Iterator i = memories.iterator();
        while (i.hasNext()) {
            Memory m = (Memory) i.next();
            int w = m.getWorkflowMode();
            if (w == 2) {
                continue;
            }
            JCheckBox menuMemoryItem = new JCheckBox(m.getName());
            // the memory modes
            if (w == 1) {
                menuMemoryItem.setSelected(true);
            }

            menuMemoryItem.putClientProperty("memory", m);

            menuMemoryItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JCheckBox box = (JCheckBox) e.getSource();
                    boolean state = box.isSelected();
                    Memory m = (Memory) box.getClientProperty("memory");
                    if (state) {
                        m.setWorkflowMode(1);
                    } else {
                        m.setWorkflowMode(0);
                    }
                }
            });

            menuMemoryItem.setFocusPainted(false);
            menuMemoryItem.setOpaque(false);

            menuMemoryItem.setFont(menuMemoryItem.getFont().deriveFont(Font.BOLD));

            panel.add(menuMemoryItem);
        }

        // The position is worked out from the preferred size before pack.
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = parent.getSize();
        Point loc = parent.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Modal dialog with one checkbox per memory, each bound directly to that memory's task-ready
     * flag; the start button only closes the dialog.
     */
    public void startTaskDialog(List memories) {
        final JDialog dialog = new JDialog(parent, "TMs");
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

        dialog.setResizable(false);
        GridPanel panel = new GridPanel();

        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));

        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);

        if (memories.size() > 20) {
            scroll.setPreferredSize(new Dimension(500, 500));
        }

        dialog.add(scroll);

        // main button
        JButton menuFileItem = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("START TASK")) {
            @Override
            public void actionPerformed(ActionEvent a) {
                dialog.setVisible(false);
                dialog.dispose();

            }
        });
        menuFileItem.setPreferredSize(new Dimension(150, menuFileItem.getPreferredSize().height));
        menuFileItem.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(menuFileItem);
        // add the memory checkboxes
        Iterator i = memories.iterator();
        while (i.hasNext()) {
            Memory m = (Memory) i.next();
            boolean w = m.isTaskReady();
            JCheckBox menuMemoryItem = new JCheckBox(m.getName());
            menuMemoryItem.setSelected(w);

            menuMemoryItem.putClientProperty("memory", m);

            menuMemoryItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JCheckBox box = (JCheckBox) e.getSource();
                    boolean state = box.isSelected();
                    Memory m = (Memory) box.getClientProperty("memory");
                    m.setTaskReady(state);
                }
            });

            menuMemoryItem.setFocusPainted(false);
            menuMemoryItem.setOpaque(false);

            menuMemoryItem.setFont(menuMemoryItem.getFont().deriveFont(Font.BOLD));

            panel.add(menuMemoryItem);
        }

        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = parent.getSize();
        Point loc = parent.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Modal chooser with one button per memory, writable ones only when importTM is true. Each
     * offered memory's flag is cleared first, and pressing a button sets that memory's flag and
     * closes the dialog; closing by the window leaves all offered flags false. Read-only memories
     * left out keep whatever flag they had. When nothing can be offered, the dialog is disposed
     * without being shown.
     */
    public void startTaskForSingleTMDialog(List memories, boolean importTM) {
        final JDialog dialog = new JDialog(parent, "TMs");

        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

        dialog.setResizable(false);
        GridPanel panel = new GridPanel();

        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));

        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        if (memories.size() > 20) {
            scroll.setPreferredSize(new Dimension(500, 500));
        }

        dialog.add(scroll);

        boolean taskReady = false;
        // one button per selectable memory
        Iterator i = memories.iterator();
        while (i.hasNext()) {
            Memory m = (Memory) i.next();
            if (importTM && m.isReadOnly()) {
                continue;
            }
            taskReady = true;
            m.setTaskReady(false);
            // the memory names
            String n = m.getName();

            JButton menuMemoryItem = new JButton(n);

            menuMemoryItem.putClientProperty("memory", m);

            menuMemoryItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JButton button = (JButton) e.getSource();
                    Memory m = (Memory) button.getClientProperty("memory");
                    m.setTaskReady(true);
                    dialog.setVisible(false);
                    dialog.dispose();

                }
            });

            panel.add(menuMemoryItem);
        }

        if (taskReady) {
            Dimension dlgSize = dialog.getPreferredSize();
            Dimension frmSize = parent.getSize();
            Point loc = parent.getLocation();
            dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
            dialog.pack();
            dialog.setVisible(true);
        } else {
            // exit the action
            dialog.dispose();
        }
    }

    /**
     * Clears the maps held by AssembleParser; the local memory list it was given stays shared.
     */
    public void resetAssembleParser() {
        AssembleParser.clearMaps();
    }

}
