/*
 * Adds Hunspell spell checking to the editor's target segment pane, with an optional second "user"
 * dictionary for each language. The constructor scans the spellchecker resource directory for .dic
 * files. setMainView installs Edit-menu items and captures the target pane, so it must run before
 * setTargetLanguageDictionary, which loads the dictionaries and attaches the key, mouse and
 * document listeners. Those listeners record the offset of the last edit in fromcopy and a
 * pending-check flag in spell, then schedule checkSpell on the event thread; checkSpell styles
 * each word as "Spellcheck" or "Normal" and records flagged words. Popup and menu actions offer
 * suggestions, add words to the user dictionary (then reload it) or ignore them for the project,
 * while globalCheckSpell and getMispelledWords check arbitrary text.
 */
package translator.hunspell;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Style;

import dk.dren.hunspell.Hunspell;
import dk.dren.hunspell.Hunspell.Dictionary;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.KeyPreferences;
import translator.MainView;
import translator.Placeables;
import translator.Project;
import translator.Prompter;
import translator.ResourceView;
import translator.Spellcheckable;
import translator.TextResource;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;

/**
 * The listeners, menu actions and scanning methods share a small amount of mutable state: the
 * spell flag, the fromcopy offset and the mWord/mWordIndex/alternatives cycle used by correctWord.
 * Everything here is driven from Swing callbacks, so these fields are only touched on the event
 * thread.
 */
public class HunSpellChecker extends TextResource implements Spellcheckable
{    
    /**
     * The document of the pane being checked; checkSpell looks up the styles named "Spellcheck"
     * and "Normal" from it and applies them in place.
     */
    private DefaultStyledDocument targetSegmentDocument;
    private JTextPane targetSegmentPane;

    /**
     * Holds the row of word buttons built by showMistakes; setMistakesPane creates it lazily in a
     * new resource tab the first time, and clears it on later calls while that pane is visible.
     */
    private ParagraphStyledDocument mistakesDocument;
    private JTextPane mistakesPane;
    
    /**
     * True when an edit has happened but no check has run yet: a one-character insert or any
     * removal sets it. A mouse move or the release of an action key then runs the check and clears
     * the flag, so each pending edit triggers at most one check.
     */
    boolean spell = false;
    /**
     * Offset of the most recent insert or removal; pending checks cover fromcopy to fromcopy + 1.
     * Starting at -1 makes checkSpell treat the first check as beginning at offset 0.
     */
    int fromcopy = -1;
    /**
     * State for correctWord: mWord is the text currently being cycled, mWordIndex is the index in
     * alternatives of the next replacement, and alternatives caches the suggestions for it.
     * keyPressed resets the index and the cache for any key pressed without Ctrl.
     */
    private String mWord = null;
    private int mWordIndex = 0;
    private List alternatives = null;
    
    /**
     * Primary dictionary for the target language and the optional user dictionary; a word counts
     * as valid if either of them accepts it.
     */
    private Dictionary dictionaryTarget;
    private Dictionary dictionary2Target;
    
    /**
     * Source-language counterparts, used only by getStems and set by setSourceLanguageDictionary.
     */
    private Dictionary dictionarySource;
    private Dictionary dictionary2Source;
    
    /**
     * Base names of every .dic file found at construction, for example "de_DE.dic" becomes
     * "de_DE". User dictionaries such as "user-de_DE" appear here too. The set stays null when the
     * directory holds no files, and it is not refreshed afterwards.
     */
    private HashSet languages;
    /**
     * Ends with a file separator, so a language name can be appended directly to form a dictionary
     * base path.
     */
    private String dictDirectory;
    private String currentLanguageTarget;
    private String currentLanguageSource;
    
    /**
     * User dictionaries are looked up first as "user-<lang>" and, failing that, as plain "user";
     * the chosen path plus ".dic" is kept so addWord and editUserDictionary can rewrite or open
     * the file.
     */
    private String dictionary2Name = "user";
    private String dictionary2TargetPath;
    private String dictionary2SourcePath;
    
    public JMenuItem spellShowItem;
    public JMenuItem spellReplaceItem;

    /**
     * Every word checkSpell has flagged. correctWord only starts a new cycle for a selected or
     * caret word found in this set, and clearMisspelledWords empties it while also removing each
     * word from the source view's prompter.
     */
    public Set misspelledWords = new HashSet();
    /**
     * Pieces of the placeables in the current segment, split on space and no-break space.
     * checkSpell and addPopUpMenu never flag these; the two text-scanning methods build their own
     * set instead.
     */
    public Set placeableWords = new HashSet();
    /**
     * Words to skip for the current project, filled from the project's user.dic by
     * loadIgnoredWords and extended by the popup's Ignore action.
     */
    public Set ignoredWords = new HashSet();
    
    /**
     * One word iterator shared by every scanning method. Each method calls setText before walking,
     * so a scan must finish before another starts. It uses the default locale until
     * setBreakIterator replaces it.
     */
    private BreakIterator breakIterator = BreakIterator.getWordInstance();
  
    /**
     * Kept so setTargetLanguageDictionary attaches each listener at most once and can detach it
     * when no dictionary exists for the chosen language.
     */
    private HunspellKeyListener hkeyListener;
    private HunspellDocumentListener hdocListener;
    private HunspellMouseAdapter hmouseAdapter;
    
    /**
     * The Runnable is invoked directly with run(), so the directory scan happens synchronously on
     * the constructing thread. Any exception is printed, and it leaves languages null.
     */
    public HunSpellChecker()
    {
        Runnable r = new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
                dictDirectory = AppPreferences.packagePath + "resources" + 
                                AppPreferences.fs + "spellchecker" + 
                                AppPreferences.fs;
                
                // mkdir creates only the last directory level; if it fails, e is false and no scan
                // takes place.
                File f = new File(dictDirectory);
                boolean e = true;
                if(!f.exists())
                    e = f.mkdir();
                
                if(e)
                {
                    File[] files = f.listFiles();
                    if(files.length > 0)
                    {
                        // The set is only created when the directory has at least one entry, so an
                        // empty directory leaves languages null. setTargetLanguageDictionary and
                        // setSourceLanguageDictionary check for that.
                        languages = new HashSet();
                        for(int i = 0; i < files.length; i++)
                        {
                            String name = files[i].getName();
                            if(name.endsWith(".dic"))
                            {
                                // The text from the last ".dic" onward is dropped: "en_US.dic"
                                // gives "en_US". Files with other extensions, such as .aff files,
                                // are skipped.
                                name = name.substring(0, name.lastIndexOf(".dic"));
                                languages.add(name);
                            }
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
          }
        };
        r.run();
    }
    /**
     * Adds four Edit-menu items, a spell-checker dialog, an edit-user-dictionary item,
     * show-alternatives and replace-with-alternative, and then captures the main target pane and
     * its document. Later calls that attach listeners depend on that pane and document.
     */
    @Override
    public void setMainView(MainView parent)
    {
        topui = parent;
   
        setParagraphView(false);
        
        JMenuBar menuBar = topui.getMainMenubar();
        // The items go into the second menu of the main menu bar.
        JMenu editMenu = menuBar.getMenu(1);
        JMenuItem spell = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPELLCHECKER"));
        spell.setName("MenuEditSpellChecker");
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_SPELLCHECK, spell.getFont().getSize(), spell.getForeground());
        spell.setIcon(ficon);
        spell.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SpellChooser dlg = new SpellChooser(topui,
                                                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPELLCHECKER"),
                                                    HunSpellChecker.this);
                Dimension dlgSize = dlg.getPreferredSize();
                Dimension frmSize = topui.getSize();
                Point loc = topui.getLocationOnScreen();
                // Centres the dialog on the main frame. For a 1000x800 frame at (100, 50) and a
                // 400x300 dialog, the position is (300 + 100, 250 + 50) = (400, 300).
                dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                                (frmSize.height - dlgSize.height) / 2 + loc.y);

                dlg.setVisible(true);
            }
        });
        
        JMenuItem spellEdit = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT USER'S SPELLING DICTIONARY"));
        spellEdit.setName("MenuEditEditUserSpellingDictionary");
        spellEdit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editUserDictionary();
            }
        });
        
        spellShowItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW ALTERNATIVE SPELLING"));
        spellShowItem.setName("MenuEditShowAlternativeSpelling");
        // Accelerators come from the user's key preferences and are set only when a stroke is
        // mapped; otherwise the item has no shortcut.
        KeyStroke ks = KeyPreferences.getKeyStroke("k67");
        if(ks != null)
            spellShowItem.setAccelerator(ks);

        spellShowItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                topui.getTargetView().showToolsPopup(targetSegmentPane, -1, -1, true);
            }
        });
        
        spellReplaceItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE WITH ALTERNATIVE SPELLING"));
        spellReplaceItem.setName("MenuEditReplaceWithAlternative");
        ks = KeyPreferences.getKeyStroke("k62");
        if(ks != null)
            spellReplaceItem.setAccelerator(ks);

        spellReplaceItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The replacement is deferred until after the current event, and dictionaryTarget
                // is checked when the code runs, so nothing happens if no target language is
                // loaded.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        if(dictionaryTarget != null)
                            correctWord();
                    }
                });
            }
        });
        
        // The count is taken before any insert, so the four items and the separator land just
        // before the menu's former last component. With 10 components, the new items take
        // positions 9 to 13 and the old last item moves to 14.
        int count = editMenu.getMenuComponentCount();
        
        editMenu.insert(spell, count - 1);
        editMenu.insert(spellEdit, count);
        editMenu.insert(spellShowItem, count + 1);
        editMenu.insert(spellReplaceItem, count + 2);
        editMenu.insertSeparator(count + 3);
        
        targetSegmentPane = topui.getTargetPane();
        targetSegmentDocument = (DefaultStyledDocument)targetSegmentPane.getDocument();
    }
    /**
     * Only switches panes while a target language is loaded. When addListeners is true, fresh
     * listeners are attached on every call; they are not stored in the hkeyListener, hmouseAdapter
     * or hdocListener fields that setTargetLanguageDictionary removes.
     */
    public void setTextPane(JTextPane pane, boolean addListeners)
    {
        if(currentLanguageTarget != null)
        {
            targetSegmentPane = pane;
            targetSegmentDocument = (DefaultStyledDocument)targetSegmentPane.getDocument();
        
            if(addListeners)
            {
                HunspellKeyListener hlistener = new HunspellKeyListener();
                targetSegmentPane.addKeyListener(hlistener);
                HunspellMouseAdapter hadapter = new HunspellMouseAdapter();
                targetSegmentPane.addMouseMotionListener(hadapter);
                HunspellDocumentListener dlistener = new HunspellDocumentListener();
                targetSegmentDocument.addDocumentListener(dlistener);
            }
        }
    }
    /**
     * True once setTargetLanguageDictionary has loaded a dictionary for an available language.
     */
    public boolean hasTargetDictionary()
    {
        if(dictionaryTarget != null)
            return true;
        
        return false;
    }
    
    public boolean hasSourceDictionary()
    {
        if(dictionarySource != null)
            return true;
        
        return false;
    }
    /**
     * Opens the user dictionary of the current target language in this text resource, reading it
     * as UTF-8. It does nothing when there is no user dictionary or its file does not exist.
     */
    public void editUserDictionary()
    {
        if(dictionary2TargetPath != null)
        {
            File file = new File(dictionary2TargetPath);
            if(file.exists())
                openFile(file, "UTF-8");
        }
    }
    /**
     * The word is ignored in memory at once. It is also saved, but only when a project with a
     * directory is open: it is appended to <project>/resources/spellchecker/user.dic, and the
     * directory and file are created if missing.
     */
    private void addIgnoredWord(String word)
    {
        ignoredWords.add(word);
        
        Project project = topui.getProjectView().getProject();
        if(project != null)
        {
            String projectDirectory = project.getProjectDirectory();
            if(projectDirectory != null)
            {
                String sdir = projectDirectory + AppPreferences.fs + "resources" + AppPreferences.fs + "spellchecker";
                File dir = new File(sdir);
                dir.mkdirs();
                File file = new File(sdir + AppPreferences.fs + "user.dic");
                if(!file.exists())
                {
                    try
                    {
                        file.createNewFile();
                    }
                    catch(IOException ex)
                    {
                        Logger.getLogger(HunSpellChecker.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                
                saveIgnoredWord(word, file);
            }
        }
    }
    
    /**
     * Opens the file in append mode and writes the word followed by the platform line separator,
     * encoded as UTF-8, so earlier entries are kept.
     */
    private void saveIgnoredWord(String word, File file)
    {
        word = word + AppPreferences.ls;
        try
        {
            Charset charset = Charset.forName("UTF-8");
            CharsetEncoder encoder = charset.newEncoder();
            FileOutputStream foss = new FileOutputStream(file, true);                    
            FileChannel fc = foss.getChannel();

            CharBuffer cb = CharBuffer.wrap(word);
            ByteBuffer bb = encoder.encode(cb);
            
            fc.write(bb);
            foss.close();
            fc.close();
        }
        catch(IOException ex)
        {
            Logger.getLogger(HunSpellChecker.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Replaces ignoredWords with the lines of the file, read as UTF-8. Lines starting with '#' are
     * skipped, and anything from a later '#' onward is cut: "colour # UK" becomes "colour ",
     * keeping the space, because nothing is trimmed. If reading fails partway, the words read so
     * far stay in the set.
     */
    public void loadIgnoredWords(File file)
    {
        ignoredWords.clear();
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis   , "UTF-8"));
            String eline;
            while( (eline = r.readLine()) != null)
            {
                int hash = eline.indexOf('#');
                if(hash != -1)
                {
                    if(eline.charAt(0) == '#')
                        continue;
                    
                    eline = eline.substring(0, hash);
                }
                if(eline.length() > 0)
                    ignoredWords.add(eline);
            }
        }
        catch (IOException e)
        {
            Logger.getLogger(HunSpellChecker.class.getName()).log(Level.SEVERE, null, e);
            System.out.println(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE") + " " + file.getPath());
        }
        finally
        {
            try
            {
                if(fis != null)
                    fis.close();
            }
            catch(IOException ex)
            {
                Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
            }
        }        
    }
    /**
     * Splits on space and no-break space and drops empty pieces, so "New  York" adds only "New"
     * and "York".
     */
    public void addPlaceableWord(String word)
    {
        String[] s = word.split("[ \u00A0]");
        for(int i = 0; i < s.length; i++)
        {
            String string = s[i];
            if(string.length() > 0)
                placeableWords.add(string);
        }
    }
    public void clearPlaceableWords()
    {
        placeableWords.clear();
    }
    /**
     * Rewrites the user dictionary with its first line, the Hunspell word count, raised by one and
     * the new word appended at the end. For example, "2\nfoo\nbar\n" becomes "3\nfoo\nbar\nbaz". A
     * count that does not parse is written as 1. reload then reads the file again so the word is
     * accepted straight away.
     */
    public void addWord(String word)
    {
        if(dictionary2TargetPath != null)
        {
            File file = new File(dictionary2TargetPath);
            if(file.exists())
            {
                String r = loadTextFile(file, "UTF-8");
                if(r != null)
                {
                    // the first line of the dictionary holds the word count
                    int n = 1;
                    int nl = r.indexOf('\n');
                    if(nl != -1)
                    {
                        String num = r.substring(0, nl).trim();
                        r = r.substring(nl + 1).trim();
                        try
                        {
                            n = Integer.parseInt(num);
                            n++;
                        }
                        catch(NumberFormatException ex)
                        {
                            n = 1;
                        }
                    }
                    StringBuilder sb = new StringBuilder(r.length() + 32);
                    sb.append(n);
                    sb.append('\n');
                    sb.append(r);
                    sb.append('\n');
                    sb.append(word);
                    
                    saveText(file, sb.toString(), "UTF-8");
                    reload();
                }
            }
        }
    }
    /**
     * Replaces the selected word, or the word at the caret, with its next suggestion. After each
     * replacement mWord becomes the replacement, which is in alternatives, so repeated calls keep
     * the cache and step through the suggestions. For example, "teh" becomes alternatives[0], then
     * alternatives[1], and so on, wrapping back to the first.
     */
    private void correctWord()
    {    
        String s = targetSegmentPane.getSelectedText();
        
        if(s == null)
            s = topui.getResourceView().getWordAtCaretPosition(targetSegmentPane, false);
        
        if(s != null && s.length() > 0 && misspelledWords.contains(s))
        {
            // A new misspelled word that is not one of the cached suggestions starts a fresh cycle
            // from index 0.
            if(alternatives != null && !alternatives.contains(s))
            {
                alternatives = null;
                mWordIndex = 0;
            }
            mWord = s;
        }
        
        if(mWord != null)
        {
            if(alternatives == null)
                alternatives =  wordAlternatives(mWord);
            
            if(alternatives != null && alternatives.size() > 0)
            {
                if(mWordIndex >= alternatives.size())
                    mWordIndex = 0;
                
                try
                {
                    // Searches only the text up to the caret plus the word length, clamped to the
                    // document length, and takes the last occurrence in that window. With the
                    // caret at 10, the 3-character word "teh" and a 50-character document, the
                    // window is 0 to 13, so the occurrence nearest the caret is the one replaced.
                    int len = targetSegmentDocument.getLength();
                    int cpos = targetSegmentPane.getCaretPosition();
                    if((cpos + mWord.length()) < len)
                        cpos += mWord.length();
                    else
                        cpos = len;
                    
                    String text = targetSegmentDocument.getText(0, cpos);
                    
                    int i = text.lastIndexOf(mWord);
                    if(i != -1)
                    {
                        String rep = (String)alternatives.get(mWordIndex);
                        if(rep != null)
                        {
                            targetSegmentDocument.replace(i, mWord.length(), rep, null);
                            mWordIndex++;
                            mWord = rep;
                        }
                        else
                            mWordIndex = 0;
                    }
                }
                catch(BadLocationException ex){ex.printStackTrace();}
            }
        }
    }
    /**
     * Fills the popup for a word at document offset ws and returns false, adding nothing, when
     * there is no target dictionary or the word is valid, a placeable or ignored. Suggestions come
     * first with keys 1 to 9 and 0 for the tenth, while further ones get no key. An
     * add-to-dictionary item and an Ignore item follow.
     */
    public boolean addPopUpMenu(final JPopupMenu popUp, final String word, final int ws)
    {
        if(dictionaryTarget == null)        
            return false;
        
        if(wordValid(word) || placeableWords.contains(word) || ignoreSpellCheck(word))
            return false;
        
        int accel = 1;
        JMenuItem item;
        Font f = targetSegmentPane.getFont();
        float fs = 14;
        
        List alt = wordAlternatives(word);
        if(alt != null && alt.size() > 0)
        {
            for(int i = 0; i < alt.size(); i++)
            {
                Object object = alt.get(i);
                item = new JMenuItem(new AbstractAction(object.toString())
                {
                    public void actionPerformed(ActionEvent a)
                    {
                        String com = a.getActionCommand();
                        try
                        {
                            // The action command defaults to the item's text, which is the
                            // suggestion, so the word's span at ws is replaced by it.
                            targetSegmentDocument.replace(ws, word.length(), com, null);
                            popUp.setVisible(false);
                        }
                        catch(Exception ex){ex.printStackTrace();}
                    }
                });
                // fs only grows: it starts at 14 and takes the largest menu font size seen so far,
                // so every item uses at least 14 points in the pane's font family.
                float fsize = item.getFont().getSize2D();
                if(fs < fsize)
                    fs = fsize;
                item.setFont(f.deriveFont(fs));
                if(accel < 10)
                {
                    char sh = Character.forDigit(accel, 10);
                    item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                }
                else if(accel == 10)
                {
                    char sh = Character.forDigit(0, 10);
                    item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));                            
                }
                accel++;
                popUp.add(item);
            }
        }
        String menuText;
        // Long words are shortened in the label: a 25-character word shows its first 20 characters
        // and "...". The action still uses the full word.
        if(word.length() > 20)
            menuText = word.substring(0, 20) + "...";
        else
            menuText = word;
        
        // Adds the trimmed word to the user dictionary and then rechecks every place it occurs in
        // the segment, so its error styling goes away.
        item = new JMenuItem(new AbstractAction(menuText)
        {
            public void actionPerformed(ActionEvent a)
            {
                String s = word;
                if(s != null)
                {
                    s = s.trim();
                    if(s.length() > 0)
                    {
                        addWord(s);
                        checkSpellCurrentTarget(s);
                    }
                }
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke('s'));
        item.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD TO SPELLCHECKER"));
        float fsize = item.getFont().getSize2D();
        if(fs < fsize)
            fs = fsize;
        item.setFont(f.deriveFont(fs));
                            
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_SPELLCHECK,  item.getFont().getSize(), item.getForeground());
        item.setIcon(ficon);
        // The separator only appears when at least one suggestion was added, since accel starts at
        // 1 and grows once per suggestion.
        if(accel > 1)
            popUp.addSeparator();
        popUp.add(item);        
        
        // Ignores the word for the project instead of adding it to a dictionary, then rechecks its
        // occurrences in the segment.
        JMenuItem ignoreItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IGNORE"))
        {
            @Override
            public void actionPerformed(ActionEvent a)
            {
                String s = word;
                if(s != null)
                {
                    s = s.trim();
                    if(s.length() > 0)
                    {
                        addIgnoredWord(s);
                        checkSpellCurrentTarget(s);
                    }
                }
            }
        });
        ignoreItem.setAccelerator(KeyStroke.getKeyStroke('i'));
        ignoreItem.setToolTipText(ResourceBundle.getBundle("translator/Bundle", 
                                  AppPreferences.getUserLocale()).getString("IGNORE THIS SPELLING MISTAKE FOR THE CURRENT PROJECT"));
        fsize = ignoreItem.getFont().getSize2D();
        if(fs < fsize)
            fs = fsize;

        ignoreItem.setFont(f.deriveFont(fs));
        popUp.add(ignoreItem);
        
        return true;
    }
    /**
     * Returns true as soon as one word in the text is misspelled. Words that belong to placeables
     * found in this text are excluded first. Plain placeable entries count only if they occur in
     * the text. Entries starting with '|' are regular expressions: "|ab+c" compiles "ab+c", and
     * each match such as "abbc" is split into words and excluded.
     */
    @Override
    public boolean globalCheckSpell(String text)
    {
        boolean mistake = false;
        int ws = 0;
        int tlength = text.length();
        
        Set placeablesSet = new HashSet();
        Set set = Placeables.getPlaceablesSet();
        Iterator it = set.iterator();
        while(it.hasNext())
        {
            String place = it.next().toString();
            if(place.charAt(0) != '|')
            {
                int start = text.indexOf(place);
                if(start != -1)
                {
                    String[] s = place.split("[ \u00A0]");
                    for(int i = 0; i < s.length; i++)
                    {
                        String string = s[i];
                        if(string.length() > 0)
                            placeablesSet.add(string);
                    }
                }
            }
            else
            {
                place = place.substring(1);
                Pattern ppattern = Pattern.compile(place);                        
                Matcher m = ppattern.matcher(text);
                while(m.find())
                {
                    place = m.group();
                    String[] s = place.split("[ \u00A0]");
                    for(int i = 0; i < s.length; i++)
                    {
                        String string = s[i];
                        if(string.length() > 0)
                            placeablesSet.add(string);
                    }
                }
            }
        }
        
        // The hidden placeables are handled exactly like the visible ones, with the same
        // plain-versus-'|' rule.
        set = Placeables.getPlaceablesSetHidden();
        Iterator it1 = set.iterator();
        while(it1.hasNext())
        {
            String place = it1.next().toString();
            if(place.charAt(0) != '|')
            {
                int start = text.indexOf(place);
                if(start != -1)
                {
                    String[] s = place.split("[ \u00A0]");
                    for(int i = 0; i < s.length; i++)
                    {
                        String string = s[i];
                        if(string.length() > 0)
                            placeablesSet.add(string);
                    }
                }
            }
            else
            {
                place = place.substring(1);
                Pattern ppattern = Pattern.compile(place);                        
                Matcher m = ppattern.matcher(text);
                while(m.find())
                {
                    place = m.group();
                    String[] s = place.split("[ \u00A0]");
                    for(int i = 0; i < s.length; i++)
                    {
                        String string = s[i];
                        if(string.length() > 0)
                            placeablesSet.add(string);
                    }
                }
            }
        }
        
        // Walks the word boundaries from the start. A right single quotation mark (U+2019) right
        // after a word and followed by a letter joins both parts. In "don’t go", the boundary
        // before '’' is extended to the one after "t", and "don’t" is looked up as "don't" with an
        // ASCII apostrophe.
        breakIterator.setText(text);
        while(ws < tlength)
        {
            int we = breakIterator.following(ws);
            if(we == BreakIterator.DONE)
                break;
 
            boolean replace = false;
            // The join is only tried when the quote is not one of the last two characters of the
            // text.
            if((we + 2) < tlength)
            {
                char ch = text.charAt(we);
                if(ch == '\u2019')
                {
                    char next = text.charAt(we + 1);
                    if(Character.isLetter(next))
                    {
                        we = breakIterator.following(we + 1);
                        // If no boundary follows the joined part, the scan ends and reports what
                        // it has found so far.
                        if(we == BreakIterator.DONE)
                            return mistake;
                        
                        replace = true;
                    }
                }
            }
            
            String word = text.substring(ws, we);
            // Tokens of one character or less after trimming, such as spaces, punctuation and
            // single letters, are never checked.
            int length = word.trim().length();
            if(length > 1)
            {
                if(replace)
                    word = word.replace('\u2019', '\'');
                
                if(!wordValid(word) && !placeablesSet.contains(word) && !ignoreSpellCheck(word))
                {
                    mistake = true;
                    return mistake;
                }
            }            
            ws = we;
        }
        
        return mistake;
    }
    /**
     * Same scan and exclusions as globalCheckSpell, but it collects every misspelled word in text
     * order instead of stopping at the first. A word that occurs twice is listed twice.
     */
    public List getMispelledWords(String text)
    {
        List list = new ArrayList(4);
        
        int ws = 0;
        int tlength = text.length();
        
        Set placeablesSet = new HashSet();
        Set set = Placeables.getPlaceablesSet();
        Iterator it = set.iterator();
        while(it.hasNext())
        {
            String place = it.next().toString();
            if(place.charAt(0) != '|')
            {
                int start = text.indexOf(place);
                if(start != -1)
                {
                    String[] s = place.split("[ \u00A0]");
                    for(int i = 0; i < s.length; i++)
                    {
                        String string = s[i];
                        if(string.length() > 0)
                            placeablesSet.add(string);
                    }
                }
            }
            else
            {
                place = place.substring(1);
                Pattern ppattern = Pattern.compile(place);                        
                Matcher m = ppattern.matcher(text);
                while(m.find())
                {
                    place = m.group();
                    String[] s = place.split("[ \u00A0]");
                    for(int i = 0; i < s.length; i++)
                    {
                        String string = s[i];
                        if(string.length() > 0)
                            placeablesSet.add(string);
                    }
                }
            }
        }
        
        set = Placeables.getPlaceablesSetHidden();
        Iterator it1 = set.iterator();
        while(it1.hasNext())
        {
            String place = it1.next().toString();
            if(place.charAt(0) != '|')
            {
                int start = text.indexOf(place);
                if(start != -1)
                {
                    String[] s = place.split("[ \u00A0]");
                    for(int i = 0; i < s.length; i++)
                    {
                        String string = s[i];
                        if(string.length() > 0)
                            placeablesSet.add(string);
                    }
                }
            }
            else
            {
                place = place.substring(1);
                Pattern ppattern = Pattern.compile(place);                        
                Matcher m = ppattern.matcher(text);
                while(m.find())
                {
                    place = m.group();
                    String[] s = place.split("[ \u00A0]");
                    for(int i = 0; i < s.length; i++)
                    {
                        String string = s[i];
                        if(string.length() > 0)
                            placeablesSet.add(string);
                    }
                }
            }
        }

        breakIterator.setText(text);
        while(ws < tlength)
        {
            int we = breakIterator.following(ws);
            if(we == BreakIterator.DONE)
                break;
 
            boolean replace = false;
            if((we + 2) < tlength)
            {
                char ch = text.charAt(we);
                if(ch == '\u2019')
                {
                    char next = text.charAt(we + 1);
                    if(Character.isLetter(next))
                    {
                        we = breakIterator.following(we + 1);
                        if(we == BreakIterator.DONE)
                            return list;
                        
                        replace = true;
                    }
                }
            }
            
            String word = text.substring(ws, we);
            int length = word.trim().length();
            if(length > 1)
            {
                if(replace)
                    word = word.replace('\u2019', '\'');
                
                if(!wordValid(word) && !placeablesSet.contains(word) && !ignoreSpellCheck(word))
                    list.add(word);
            }            
            ws = we;
        }
        
        return list;
    }
    /**
     * Stems come from the source-language dictionary, so setSourceLanguageDictionary must have
     * loaded one first. Any stems from the source user dictionary are appended after them.
     */
    public List getStems(String word)
    {
        List<String> stems = dictionarySource.stem(word);
        if(dictionary2Source != null)
        {
            List<String> stems2 = dictionary2Source.stem(word);
            if(stems2 != null && !stems2.isEmpty())
                stems.addAll(stems2);
        }
        
        return stems;
    }
    /**
     * Rechecks each occurrence of s in the target segment, matching substrings and not only whole
     * words. For "colour" in "colour and colours", checks run around offsets 0 and 11.
     */
    private void checkSpellCurrentTarget(String s)
    {
        int tlength = targetSegmentDocument.getLength();
        if(tlength > 0)
        {
            String text = null;
            try
            {
                text = targetSegmentDocument.getText(0, tlength);
            }
            catch(BadLocationException ex)
            {
                Logger.getLogger(HunSpellChecker.class.getName()).log(Level.SEVERE, null, ex);
            }
            if(text != null)
            {
                int k = 0;
                int i = text.indexOf(s, k);
                while(i != -1)
                {
                    k = i + s.length();
                    checkSpell(i, k);
                    i = text.indexOf(s, k);
                }
            }
        }
    }
    /**
     * Restyles every word that overlaps the range from to to. The start moves back to the
     * beginning of the word containing from, then each word is marked "Spellcheck" and added to
     * misspelledWords, or reset to "Normal". Any exception stops the pass and is printed.
     */
    private void checkSpell(int from, int to)
    {
        try
        {
            int tlength = targetSegmentDocument.getLength();
            // A start beyond the end of the text means there is nothing to check, which can happen
            // after a removal.
            if(from > tlength)
                return;
            
            String text = targetSegmentDocument.getText(0, tlength);
            Style error = targetSegmentDocument.getStyle("Spellcheck");
            Style normal = targetSegmentDocument.getStyle("Normal");
            breakIterator.setText(text);
            
            int ws;
            // from is -1 before any edit and 0 at the start; both begin the scan at offset 0.
            if(from > 0)
            {
                ws = breakIterator.preceding(from);
                // If the previous word ends in '’', the scan steps back one more word so a
                // contraction such as "don’t" is rechecked as a whole.
                if(ws > 1)
                {
                    char c = text.charAt(ws - 1);
                    if(c == '\u2019')
                        ws = breakIterator.preceding(ws - 1);
                }
            }
            else
                ws = 0;

            // Stops once a word starts past to or the text ends, so only the edited neighbourhood
            // is restyled, not the whole segment.
            while(ws <= to && ws < tlength)
            {
                int we = breakIterator.following(ws);
                if(we == BreakIterator.DONE)
                    break;
                
                boolean replace = false;
                if((we + 2) < tlength)
                {
                    char ch = text.charAt(we);
                    if(ch == '\u2019')
                    {
                        char next = text.charAt(we + 1);
                        if(Character.isLetter(next))
                        {
                            we = breakIterator.following(we + 1);
                            if(we == BreakIterator.DONE)
                                break;

                            replace = true;
                        }                    
                    }
                }                
                
                String word = targetSegmentDocument.getText(ws, we - ws);
                int length = word.trim().length();
                if(length > 1)
                {
                    if(replace)
                        word = word.replace('\u2019', '\'');
                    
                    // The styled length is the trimmed length, so only the word's characters take
                    // the error style; mWord is also set so correctWord can act on the last
                    // flagged word.
                    if(!wordValid(word) && !placeableWords.contains(word) && !ignoreSpellCheck(word))
                    {
                        targetSegmentDocument.setCharacterAttributes(ws, length, error, true);
                        
                        mWord = word;
                        misspelledWords.add(word);
                    }
                    else
                        targetSegmentDocument.setCharacterAttributes(ws, length, normal, true);
                }
                else
                {
                    char c = word.charAt(0);
                    if(c == '>')
                    {
                        ws = we;
                        continue;
                    }
                    else if(c == '<')
                    {
                        int i = text.indexOf('>', ws);
                        if(i != -1)
                            break;
                    }

                    targetSegmentDocument.setCharacterAttributes(ws, word.length(), normal, true);
                }
                ws = we;
            }
            // With no selection, this sets the pane's input attributes, so text typed next starts
            // as Normal instead of taking on the error style of an adjacent word.
            targetSegmentPane.setCharacterAttributes(normal, true);
        }
        catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Returns the primary dictionary's suggestions followed by the user dictionary's. When the
     * primary list is empty, the user list alone is returned. Callers only reach it with a target
     * dictionary loaded.
     */
    private List wordAlternatives(String word)
    {
        List<String> suggestions = dictionaryTarget.suggest(word);
        if(dictionary2Target != null)
        {
            List<String> suggestions2 = dictionary2Target.suggest(word);
            if(suggestions2 != null && !suggestions2.isEmpty())
            {
                if(suggestions == null || suggestions.isEmpty())
                    return suggestions2;
                else
                    suggestions.addAll(suggestions2);
            }
        }
            
        return suggestions;
    }
    
    /**
     * A word is invalid only when the primary dictionary rejects it and there is either no user
     * dictionary or the user dictionary rejects it too. With no target dictionary, every word
     * passes.
     */
    private boolean wordValid(String word)
    {
        if(dictionaryTarget != null && dictionaryTarget.misspelled(word))
        {
            if(dictionary2Target != null)
                return !dictionary2Target.misspelled(word);
            else
                return false;
       }
        
        return true;
    }
    /**
     * A word is skipped if it is in ignoredWords or contains any digit, as in "A4" or "2nd". With
     * the acronym option on, a word no longer than the configured length is also skipped when its
     * second character is upper case: with a limit of 4, "NATO" is skipped but "Nato" is not.
     */
    private boolean ignoreSpellCheck(String word)
    {
        if(ignoredWords.contains(word))
            return true;

        char[] arr = word.toCharArray();
        int len = arr.length;
        for(int i = 0; i < len; i++)
        {
            char c = arr[i];
            if(Character.isDigit(c))
                return true;

            else if(AppPreferences.qaSpellCheckIgnoreAcronyms)
            {
                if(len <= AppPreferences.qaSpellCheckAcronymsLength)
                {
                    if(i == 1 && Character.isUpperCase(c))
                        return true;
                }
            }
        }
            
        return false;
    }
    /**
     * Removing through the iterator empties the set while walking it without a
     * ConcurrentModificationException; each word is also removed from the source view's prompter
     * when one exists.
     */
    public void clearMisspelledWords()
    {
        if(!misspelledWords.isEmpty())
        {
            Prompter ac = topui.getSourceView().getPrompter();
            for(Iterator iterator = misspelledWords.iterator(); iterator.hasNext();)
            {
                String next = (String)iterator.next();
                if(ac != null)
                    ac.removeMispelledWord(next);
                
                iterator.remove();
            }
        }
    }
    /**
     * May be null when the dictionary directory was empty or could not be created.
     */
    public Set getLanguages()
    {
        return languages;
    }
    public String getCurrentLanguage()
    {
        return currentLanguageTarget;
    }
    /**
     * Replaces the shared iterator so word boundaries follow the rules of the given locale in all
     * later scans.
     */
    public void setBreakIterator(Locale locale)
    {
        breakIterator = BreakIterator.getWordInstance(locale);
    }
    /**
     * Nothing happens without a dictionary directory or when lang is already loaded. For an
     * available language, the listeners are attached once, the primary dictionary is loaded and a
     * user dictionary is chosen. Otherwise, the target dictionaries are cleared and the tracked
     * listeners detached. Load failures are only logged.
     */
    public void setTargetLanguageDictionary(String lang)
    {
        if(dictDirectory != null )
        {
            if((currentLanguageTarget != null && currentLanguageTarget.equals(lang)))
                return;
            try
            {
                if(languages != null && languages.contains(lang))
                {
                    if(hkeyListener == null)
                    {
                        hkeyListener = new HunspellKeyListener();
                        targetSegmentPane.addKeyListener(hkeyListener);
                    }
                    if(hmouseAdapter == null)
                    {
                        hmouseAdapter = new HunspellMouseAdapter();
                        targetSegmentPane.addMouseMotionListener(hmouseAdapter);
                    }
                    if(hdocListener == null)
                    {
                        hdocListener = new HunspellDocumentListener();
                        targetSegmentDocument.addDocumentListener(hdocListener);
                    }
                    Hunspell hunspell = Hunspell.getInstance();
                    // getDictionary takes the base path without an extension; ".dic" is added only
                    // to the stored user dictionary path.
                    dictionaryTarget = hunspell.getDictionary(dictDirectory + lang);

                    currentLanguageTarget = lang;
                    // The language-specific "user-<lang>" takes precedence over the shared "user";
                    // with neither, the user dictionary and its path are cleared.
                    String userDict = dictionary2Name + "-" + lang;
                    if(languages.contains(userDict))
                    {
                        String path = dictDirectory + userDict;
                        dictionary2Target = hunspell.getDictionary(path);
                        dictionary2TargetPath = path + ".dic";
                    } 
                    else if(languages.contains(dictionary2Name))
                    {
                        String path = dictDirectory + dictionary2Name;
                        dictionary2Target = hunspell.getDictionary(path);
                        dictionary2TargetPath = path + ".dic";
                    }
                    else
                    {
                        dictionary2Target = null;
                        dictionary2TargetPath = null;
                    }
                }
                else
                {
                    currentLanguageTarget = null;
                    dictionaryTarget = null;
                    dictionary2Target = null;
                    
                    if(hkeyListener != null)
                    {
                        targetSegmentPane.removeKeyListener(hkeyListener);
                        hkeyListener = null;
                    }
                    if(hmouseAdapter != null)
                    {
                        targetSegmentPane.removeMouseMotionListener(hmouseAdapter);
                        hmouseAdapter = null;
                    }
                    if(hdocListener != null)
                    {
                        targetSegmentDocument.removeDocumentListener(hdocListener);
                        hdocListener = null;
                    }                    
                }
            }
            catch(FileNotFoundException ex)
            {
                Logger.getLogger(HunSpellChecker.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch(UnsupportedEncodingException ex)
            {
                Logger.getLogger(HunSpellChecker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }      
    }
    /**
     * Like setTargetLanguageDictionary but without listeners. An unknown language leaves the
     * previous source dictionaries in place instead of clearing them.
     */
    public void setSourceLanguageDictionary(String lang)
    {
        if(dictDirectory != null )
        {
            if((currentLanguageSource != null && currentLanguageSource.equals(lang)))
                return;
            try
            {
                if(languages != null && languages.contains(lang))
                {
                    Hunspell hunspell = Hunspell.getInstance();
                    dictionarySource = hunspell.getDictionary(dictDirectory + lang);
                    currentLanguageSource = lang;
                    
                    String userDict = dictionary2Name + "-" + lang;
                    if(languages.contains(userDict))
                    {
                        String path = dictDirectory + userDict;
                        dictionary2Source = hunspell.getDictionary(path);
                        dictionary2SourcePath = path + ".dic";
                    }
                    else if(languages.contains(dictionary2Name))
                    {
                        String path = dictDirectory + dictionary2Name;
                        dictionary2Source = hunspell.getDictionary(path);
                        dictionary2SourcePath = path + ".dic";
                    }
                    else
                    {
                        dictionary2Source = null;
                        dictionary2SourcePath = null;
                    }
                }
            }
            catch(FileNotFoundException ex)
            {
                Logger.getLogger(HunSpellChecker.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch(UnsupportedEncodingException ex)
            {
                Logger.getLogger(HunSpellChecker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }         
    }
    /**
     * Reloads the target user dictionary after its file has been rewritten, choosing "user-<lang>"
     * or "user" by the same rule as loading. It relies on currentLanguageTarget and languages
     * already being set.
     */
    private void reload()
    {
        String userDict = dictionary2Name + "-" + currentLanguageTarget;
        Hunspell hunspell = Hunspell.getInstance();
        
        try
        {
            String path = null;
            if(languages.contains(userDict))
                path = dictDirectory + userDict;
            else if(languages.contains(dictionary2Name))
                path = dictDirectory + dictionary2Name;
        
            if(path != null)
            {
                // Drops the instance already loaded for this path so the next getDictionary reads
                // the rewritten file from disk.
                hunspell.destroyDictionary(path);

                dictionary2Target = hunspell.getDictionary(path);
                dictionary2TargetPath = path + ".dic";
                // When the source side uses the same user file, it shares the fresh instance so
                // both sides see the added word.
                if(dictionary2TargetPath.equals(dictionary2SourcePath))
                    dictionary2Source = dictionary2Target;
            }
        }
        catch(FileNotFoundException ex)
        {
            Logger.getLogger(HunSpellChecker.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch(UnsupportedEncodingException ex)
        {
            Logger.getLogger(HunSpellChecker.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Lists each word of scanSet as a button in the mistakes pane. A click disables the button,
     * adds the word to the user dictionary and rechecks it in the segment. A Ctrl-click searches
     * the project for the word instead.
     */
    public void showMistakes(final Set scanSet)
    {
        setMistakesPane();
        try
        {
            String toolTip = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK TO ADD TO THE SPELL CHECK DICTIONARY. HOLD CTRL KEY TO SEARCH IN THE PROJECT.");

            boolean isMacLF = false;
            if(AppPreferences.laf.equals("Mac OS"))
                isMacLF = true;

            Iterator it = scanSet.iterator();
            while(it.hasNext())
            {
                String abb = (String)it.next();
                final JButton buttonAdd = new JButton(abb);
                if(!isMacLF)
                    buttonAdd.setOpaque(false);
                else
                {
                    buttonAdd.setOpaque(true);
                    buttonAdd.setBorder(BorderFactory.createRaisedSoftBevelBorder());
                }
                buttonAdd.setHorizontalAlignment(SwingConstants.LEFT);
                buttonAdd.setActionCommand(abb);
                buttonAdd.setToolTipText(toolTip);
                buttonAdd.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        int mod = e.getModifiers();
                        JButton button = (JButton)e.getSource();
                        String key = e.getActionCommand();
                        key = key.trim();
                        if(key.length() > 0)
                        {
                            if((mod & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK)
                            {
                                ResourceView rv = topui.getResourceView();
                                key = XMLHelper.parseTags(key);
                                rv.getLookUpBox().setSelectedItem(key);
                                // Whole-word search is forced on and find mode 5 is used just for
                                // this lookup; both previous values are restored right after.
                                boolean ww = AppPreferences.searchWholewords;
                                if(!ww)
                                    AppPreferences.searchWholewords = true;

                                int m = rv.getFindMode();
                                rv.setFindMode(5);
                                rv.lookUpResource(key, null, null);
                                rv.setFindMode(m);
                                AppPreferences.searchWholewords = ww;
                            }
                            else
                            {
                                button.setEnabled(false);
                                addWord(key);
                                checkSpellCurrentTarget(key);
                            }
                        }
                    }
                });
                mistakesPane.insertComponent(buttonAdd);
                // A space after each button separates them, and moving the caret to the end makes
                // the next insertComponent append after it.
                mistakesDocument.insertString(mistakesDocument.getLength(), " ", null);
                mistakesPane.setCaretPosition(mistakesDocument.getLength());
            }
            mistakesPane.validate();
            // The caret returns to the start so the pane shows the first words.
            if(mistakesDocument.getLength() > 0)
                mistakesPane.setCaretPosition(0);
        }
        catch(BadLocationException ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * A visible mistakes pane is reused and emptied; otherwise a new resource titled with the
     * unknown-spelling text is opened, and its pane is made read-only.
     */
    private void setMistakesPane()
    {
        if(mistakesPane != null && mistakesPane.isVisible() )
        {
            try
            {
                mistakesDocument.remove(0, mistakesDocument.getLength());
            }
            catch(BadLocationException ex)
            {
                Logger.getLogger(HunSpellChecker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else
        {
            ResourceView rv = topui.getResourceView();
            TextResource res = rv.newTextResource(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNKNOWN SPELLING"));
            mistakesPane = res.getTextPane();
            mistakesPane.setEditable(false);
            mistakesDocument = (ParagraphStyledDocument)mistakesPane.getDocument();
            mistakesDocument.putProperty("path", "");
        }
    }
    /**
     * Deferred to the event queue: saves this resource's text, which is where editUserDictionary
     * opens the user dictionary, then reloads the user dictionary so manual edits take effect.
     */
    @Override
    public void saveResource()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                saveFile();
                reload();
            }
        });
    }    
    /**
     * Runs a pending check when the mouse moves after typing. The flag is cleared before
     * scheduling, so one edit causes only one check, and fromcopy is read when the check runs.
     */
    private class HunspellMouseAdapter extends  MouseMotionAdapter
    {
        @Override
        public void mouseMoved(MouseEvent me)
        {
            if(dictionaryTarget == null)
                return;
            
            if(spell)
            {
                spell = false;
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkSpell(fromcopy, fromcopy + 1);
                    }
                });
            }
        }
    }
    /**
     * Typing whitespace or a character of the OTHER_PUNCTUATION category, such as '.', ',', '!' or
     * '?', checks the word just finished. The deferred check reads fromcopy when it runs, not when
     * it is scheduled.
     */
    private class HunspellKeyListener implements KeyListener
    {
        @Override
        public void keyTyped(KeyEvent e)
        {
            if(dictionaryTarget == null)
                return;
            
            char c = e.getKeyChar();
            int type = Character.getType(c);
            if(Character.isWhitespace(c) || type == Character.OTHER_PUNCTUATION)
            {
                spell = false;
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkSpell(fromcopy, fromcopy + 1);
                    }
                });
            }
        }
        @Override
        public void keyPressed(KeyEvent e)
        {
            // Any key pressed without Ctrl ends the correctWord cycle, so the next replacement
            // starts again from the first suggestion; keys held with Ctrl keep the cycle.
            if(!e.isControlDown())
            {
                if(mWordIndex > 0)
                {
                    mWordIndex = 0;
                    alternatives = null;
                }
            }
        }
        @Override
        public void keyReleased(KeyEvent e)
        {
            if(dictionaryTarget == null)
                return;
            
            // Releasing an action key such as Home, End or an arrow runs a pending check. Keys
            // whose focused input-map binding prints as "UP" or "DOWN" leave it pending.
            if(spell)
            {
                if(e.isActionKey())
                {
                    Object o = targetSegmentPane.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke(e.getKeyCode(), 0));
                    if(o != null)
                    {
                        String s = o.toString();
                        if(s.equals("UP") || s.equals("DOWN"))
                            return;
                    }
                    
                    spell = false;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            checkSpell(fromcopy, fromcopy + 1);
                        }
                    });
                }
            }
        }
    }
    /**
     * A one-character insert only marks a check as pending. Longer inserts, such as pastes and
     * replacements, are checked at once over the inserted range. The check is skipped while the
     * pane's "content" client property is non-null.
     */
    private class HunspellDocumentListener implements DocumentListener
    {
        @Override
        public void changedUpdate(DocumentEvent e)
        {
        }
        @Override
        public void insertUpdate(DocumentEvent e)
        {
            if(dictionaryTarget == null)
                return;
            
            final int len = e.getLength();
            final int off = e.getOffset();
            if(len > 1)
            {
                try
                {
                    Document doc = e.getDocument();
                    String text = doc.getText(0, doc.getLength());
                    String s = text.substring(off, off + len);
                    // Text inserted as a single tag, starting with '<' and ending with '>', is not
                    // checked and leaves fromcopy unchanged.
                    if(s.charAt(0) == '<' && s.charAt(len - 1) == '>')
                    {
                        spell = false;
                        return;
                    }
                }
                catch(Exception e1){}
                
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(targetSegmentPane.getClientProperty("content") == null)
                            checkSpell(off, off + len);
                    }
                });                
            }
            else
                spell = true;

            fromcopy = off;
        }
        /**
         * Every removal marks a check as pending at the removal offset. Removals of more than one
         * character are also checked straight away; the range may then run past the shortened
         * text, and checkSpell's loop stops at the document end.
         */
        @Override
        public void removeUpdate(DocumentEvent e)
        {
            final int off = e.getOffset();
            final int len = e.getLength();
            fromcopy = off;
            spell = true;
            if(len > 1 && targetSegmentDocument.getLength() > 0)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(targetSegmentPane.getClientProperty("content") == null)
                            checkSpell(off, off + len);
                    }
                });
            }
        }
    }
}
