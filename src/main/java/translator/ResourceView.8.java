package translator;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import translator.ai.CTLinguist;
import translator.browser.Browser;
import translator.browser.WebResourceFX;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.translatables.TextDocument;
import translator.ui.GridPanel;
import translator.ui.GridPopupMenu;
import translator.web.AmazonTTS;
import translator.web.Proz;
import translator.web.TMTown;

/** 
 *  ResourceView class manages resources
 */
public class ResourceView {
    
    private MainView topui;
    private TabView tview;
    
    private GlossaryResource glossary;
    private List glossaries;
   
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
    private Terminal  terminal;
     /**
      * Null while the clipboard feature is off. Otherwise it holds the newest entries first, at
      * most ten.
      */
     private List clipboadList;

    
    private GridPopupMenu pop;
    
    private int AutoClipboardLimit;
    
/** Is used to guide the search to desktop programs
     *  outside the app for a user-entered search term
     * 
     *  @param query The search term put in place of {} in the configured command
     * 
     */
    public void searchDesktop(String query) {
        
        String com = AppPreferences.desktopSearchTool;
        // An empty configured command disables desktop search.
        if (com.length() == 0)
            return;
        
        List list = new ArrayList();
        // Tokens are either a double-quoted run, kept whole with its quotes, or a run of non-space
        // characters. For example, a "b c" d gives a, "b c" and d.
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
                // For a /bin/sh command the rest of the configured line, from the third token on,
                // becomes one script argument instead of being split further. For example, /bin/sh
                // -c "grep -ri {} ~/notes" yields /bin/sh, -c, grep -ri "$1" ~/notes, sh and the
                // query.
                s = com.substring(m.start());
                
                if (s.startsWith("\"") && s.endsWith("\"")) 
                    s = s.substring(1, s.length() -1);
                 
                //the search term is handed to the shell script as its first
                //positional parameter, so it is never parsed as shell syntax
                s = s.replace("\"{}\"", "{}").replace("'{}'", "{}").replace("{}", "\"$1\"");
                
                list.add(s);
                // With sh -c, the word after the script becomes $0 and the next one becomes $1, so
                // "sh" must come before the query for "$1" in the script to be the search term.
                list.add("sh");
                list.add(query);
                break;

            } 
            
            // Outside the shell case the query is pasted into every token that holds {}, including
            // the program token.
            s = s.replace("{}", query);
            
            list.add(s);
            j++;
        }
        
        String[] command = new String[list.size()];
        
        for (int i = 0; i < list.size(); i++) {
            
            Object object = list.get(i);
            command[i] = object.toString();
            
        }
      
        // The array is run directly by the runtime, with no shell unless the command itself names
        // one.
        if (!AppPreferences.terminalTool) {
            try {
                //system commands to run as program from outside the app
                Runtime.getRuntime().exec(command); 
            } catch (IOException io) {
                io.printStackTrace();
            }
        } 
        else {
            // When the terminal is already open, its DST tab is selected instead of opening
            // another one.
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
        
        // A null or empty result set leaves every tab unchanged.
        if (extractedResults != null && extractedResults.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = extractedResults.iterator();
            while (it.hasNext()) {
                sb.append(it.next()).append('\n');
            }
            
            // The caller's set is emptied after its entries are copied.
            extractedResults.clear();
            
            Resource res;
            
            boolean b = tview.tabExists(name);
           
            // An existing tab with this name is reused and its whole text is replaced. Only
            // TextDocument resources are written.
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
        
        // With no glossaries no dialog is shown, which also guarantees the panel has a first
        // button.
        if (glossaries == null || glossaries.isEmpty()) return;
         final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("GLOSSARIES"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The dialog is modal, so this method returns only after a button is pressed or the dialog
        // is closed.
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        JScrollPane scroll = new JScrollPane(panel); 
        scroll.getVerticalScrollBar().setUnitIncrement(10); 
        scroll.setOpaque(false); 
        scroll.getViewport().setOpaque(false);
        // More than 20 glossaries fixes the view at 500 by 500 and scrolls the list.
        if (glossaries.size() > 20) scroll.setPreferredSize(new Dimension(500, 500));
        
        dialog.add(scroll);
        Iterator i = glossaries.iterator();
        while (i.hasNext()) {
            GlossaryResource g = (GlossaryResource) i.next();
            JButton button = new JButton(g.getName());
            // Read-only glossaries are listed but cannot be chosen.
            if (g.isReadOnly()) button.setEnabled(false);
            button.putClientProperty("glossary", g);
            button.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    JButton button = (JButton) e.getSource();
                    // Choosing a glossary sets the active glossary. Cancel or closing the window
                    // leaves it unchanged.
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
        JButton button = (JButton) panel.getComponent(0);
        button.requestFocusInWindow();

        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        // Centers the dialog over the main window. For a 1000 by 800 frame at (100, 50) and a 300
        // by 200 dialog, the location is (450, 350).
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
       pop = new GridPopupMenu();   
       pop.setBorder(BorderFactory.createRaisedBevelBorder());

       pop.setGrid(AppPreferences.backGrid); 
       pop.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
                // Items are removed whenever the popup closes, so every showing rebuilds them from
                // the current history.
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
        
        if (pop == null) 
            setPopup();

        int no = 0;

        Font f = topui.getSourcePane().getFont(); 
        float fs = 12.0f;

        // With the clipboard feature off the history is null, and no popup is shown.
        if (clipboadList != null) {

            for (Iterator it = clipboadList.iterator(); it.hasNext();) {
                no += 1;

                String key = it.next().toString();

                JMenuItem item = new JMenuItem(new AbstractAction(key){
                    public void actionPerformed(ActionEvent a) {
                        //send the chosen clipboard entry to the
                        //target set in the preferences
                        String com = a.getActionCommand();
                        
                        // Targets 0 to 4 map to the lookup box, memory lookup, target view, source
                        // word list and target view again. Any other value does nothing.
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

                // Items 1 to 9 get keys 1 to 9 and the tenth gets 0. The history never holds more
                // than ten entries, so each digit is used at most once.
                if (no == 10) {
                    no = 0;
                }

                char sh = Character.forDigit(no, 10);
                item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                
                // The action command keeps the full entry, so the chosen action gets the
                // untruncated text even when the label is cut at 400 characters.
                item.setActionCommand(key);
               
                // The label is cut to 400 characters plus "..." and newlines become spaces. The
                // body width of 800 wraps long lines.
                int max = 400;
                if (key.length() > max)
                    key = key.substring(0, max) + "...";

                //replace all newline characters in the clipboard text for display as menu items
                key = key.replaceAll("\n", " ");

                item.setText("<html><body width=800>" + key + "</body></html>");

                item.setFont (f.deriveFont(fs));
              
                pop.add(item);
            }
            // An empty history shows no popup.
            if (pop.getComponentCount() > 0)
                pop.show(comp, x, y);
        }

    }

/** 
 * Adds to a list of most recent clipboard entries
 * @see ClipboardHandler
 */
    public void addToClipboardHistory(String key) {
        
        // When the clipboard feature is off the list is null and entries are ignored.
        if (clipboadList != null) {

            // The newest entry goes first, so it gets accelerator key 1 in the popup.
            clipboadList.add(0, key);

            // Entries are added one at a time, so the list can reach at most 11 and the oldest
            // entry at index 10 is dropped. Duplicates are kept.
            if (clipboadList.size() == 11 ) {
                clipboadList.remove(10);
            }
        }
    }

/** 
 * Imports the text in the system clipboard into a new source text document.
 */
    public void importClipboardText() {
        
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
        // Any running bind script is stopped first, whichever binding is chosen and whether it is
        // turned on or off.
        Browser.stopBindScript();
        if (state) {
            if (AppPreferences.editorBinding.equals("Clipboard binding")) {
                AppPreferences.clipboardSourceSegment = false;
                //Clear old clipboard contents  
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                StringSelection ss = new StringSelection("");
                clipboardHandler = getClipboardHandler();
                // The clipboard is emptied with the handler as owner, so the next external copy
                // reaches it.
                clipboard.setContents(ss, clipboardHandler);
            } else if (AppPreferences.editorBinding.equals("DeepL")) {
                WebResourceFX wr = getMTWebResource("https://www.deepl.com/translator");
                if (wr != null)
                    wr.bindWebpageEditor();
                // Web page bindings return here, so the target view binding below runs only for
                // the clipboard binding or when turning binding off.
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
        
        Toolkit tk = null;
        tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard  = tk.getSystemClipboard(); 
        
        if (state) {
            StringSelection ss = new StringSelection("");
            clipboardHandler = getClipboardHandler();
            clipboard.setContents(ss, clipboardHandler);
        

            // Taking clipboard ownership with an empty string lets the handler see the next copy
            // made in another program.
            clipboadList = new ArrayList(10);
            setPopup();

        } else {
            StringSelection ss = new StringSelection("");
            clipboard.setContents(ss, null);

            // A null history also disables addToClipboardHistory and the popup.
            clipboadList = null;
            pop = null;
            
        }
    }
    
    /**
     * Counts every automatic clipboard copy request in this session, including refused ones.
     */
    int clipboardCount = 0;
    boolean clipboardTrialMessageShown = false;
    
/** Automatic copy of the target text to the clipboard
*/
    
    public void addTargetToClipboard(String target) {
        
        // The count grows before the limit check, so refused attempts are counted too. With a
        // limit of 50, calls 1 to 49 copy and every call from the 50th on is refused.
        clipboardCount++;
        
        if (reachedTrialVersionClipboardLimit())
            return;

        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard  = tk.getSystemClipboard(); 
        StringSelection ss = new StringSelection(target);
        // The current handler is flagged before the clipboard write, so it can tell this change
        // comes from outgoing target text.
        if (clipboardHandler != null)
            clipboardHandler.setTargetOut(true);

        clipboardHandler = getClipboardHandler();

        // The handler is passed as the clipboard owner, so it is told when another program next
        // replaces this content.
        clipboard.setContents(ss, clipboardHandler);
    }

/** Automatic copy of the target text as HTML to the clipboard
*  
*/
    public void addHTMLTargetToClipboard(String target) {
        
        clipboardCount++;
        
        if (reachedTrialVersionClipboardLimit())
            return;
        
        // The target is wrapped in html tags before it is offered as HTML.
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
         * Counts toward the trial limit like the target copies.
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

        // With a null owner, no callback is made when this content is replaced.
        clipboard.setContents(ss, null);
    }
        
    public String getClipboardContext() {
     
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clip = tk.getSystemClipboard();
        String imp = null;
        
        try {
                Transferable cntnts = clip.getContents(null);

                if (cntnts == null) return null;

                // The text is read and then the clipboard is emptied, so a second call returns
                // null until something new is copied.
                if (cntnts.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    imp = (String)cntnts.getTransferData(DataFlavor.stringFlavor);
                    StringSelection ss = new StringSelection("");
                     if (clipboardHandler != null)
                        clipboardHandler.setStringOut(true);
                   clip.setContents(ss, null);
                }
                
            } catch(Exception ex) {}
        
        // Blank or whitespace-only text counts as no context.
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
        Transferable ss = new Transferable() {

            // Only the HTML flavor with a String representation is accepted. getTransferData
            // returns the text whatever flavor is asked for.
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
        // A new handler is not stored here. Callers assign the result to clipboardHandler, so
        // repeated calls return the same handler from then on.
        if (clipboardHandler != null)
            return clipboardHandler;
        
        return new ClipboardHandler(topui);
    }
    
/** Change fonts of resource window components
* 
* @param font The font to set
*/
    public void setResourcesFont(Font font) {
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

        // Machine translation resources and panes that were never created are skipped.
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
           
        // A value of -1 turns speech off, 0 selects amazonTTS and 1 selects the linguist. If the
        // chosen engine is null, nothing is spoken.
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
        
        String s = topui.getSourceView().getSelectedWords();
        
        // The text falls back in this order: selected words in the source view, the selection in
        // the focused pane, the whole focused pane, then the source pane.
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
       
            // Text that is empty after parseTags is not spoken.
            if (q.length() > 0) {
                // The setting of -1 is not checked here. Any value other than 0 with amazonTTS
                // present uses the linguist.
                if (amazonTTS != null && AppPreferences.chatGPTSpeak == 0) {
                    amazonTTS.talk(q);

                } else if (linguist != null) {
                    linguist.talk(q);
                }
             }
        }  
    }
    
   private void showTrialVersionLimitMessage(String message) {
        String s = "Trial Version Limit";
        String buy = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("PURCHASE LICENSE");
        String cont = "Continue to use free version, with limits";
        Object[] options = {buy, cont};
        int i = JOptionPane.showOptionDialog(topui, message, s, JOptionPane.YES_NO_OPTION, 
                JOptionPane.INFORMATION_MESSAGE, null, options, buy);
        // Only the first option, buying, opens the purchase page. Continuing or closing the dialog
        // does nothing more.
        if (i == 0) {
            try {
                URI uri = new URI(AppPreferences.purchase_url);
                topui.getResourceView().browse(uri);

            } catch (URISyntaxException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
   }
   
   
     boolean reachedTrialVersionClipboardLimit() {
         // The message is shown once per session, but every later call still returns true while
         // the trial limit holds.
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
