/*
 * Provides a Swing text-editing resource that builds a JTextPane inside a scroll pane, adds it as
 * a tab of the main view, and loads, edits and saves plain text, HTML statistics and project
 * document notes. Flags such as paragraphView, statistics and edit must be set before a tab is
 * created, because createEditorTextComponent reads them once to choose the editor kit, the content
 * type and whether the pane is editable. setDocumentProperties stores per-document properties:
 * "state" is the unsaved-changes flag, raised by the insert and remove listeners and cleared by
 * the save paths; "save" permits saving; "undohandler" holds the undo handler. Saving writes to a
 * temporary file in the target directory, deletes the old file, then renames the temporary file
 * into place. Search runs a regular expression over the whole document text on the event thread
 * and can replace one match or all matches.
 */
package translator;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;

import translator.text.ParagraphEditorKit;
import translator.text.ParagraphStyledDocument;
import translator.xliff.XLIFF;
import translator.xliff.XliffFile;

/** A resource which opens, edits and saves text documents. */

public class TextResource extends DefaultResource {
  /**
   * Main window given through setMainView; tabs, status bar, dialogs and project lookups all go
   * through it, so it must be set before any tab is created.
   */
  public MainView topui;
 
  /**
   * Replaced by createEditorTextComponent each time a tab is built; getDocument, the search and
   * the font methods dereference it and fail before a tab exists.
   */
  private JTextPane textPane;
  /**
   * When false, createEditorTextComponent makes the pane read-only; createEditorTab and openFile
   * set it to true first.
   */
  private boolean edit = false;
  /**
   * Assigned only by openFile; the other methods read the document from the pane.
   */
  private ParagraphStyledDocument doc = null;
  /**
   * Charset name that saveFile(File, Document) writes with; openFile sets it to the charset used
   * for reading, so a save writes back in the same encoding.
   */
  private String encoding = "UTF-8";
  /**
   * True installs ParagraphEditorKit; false instead gives the pane margins of 16 pixels top and
   * bottom and 32 pixels left and right.
   */
  private boolean paragraphView = true;
  /**
   * When set, saveResource and okToAbandon store the text through saveDocumentNote instead of
   * writing a file.
   */
  boolean fileNote = false;
  boolean nontranslatables = false;
  /**
   * When set, the pane gets HTML content, search does nothing, and closeResource also closes the
   * statistics viewer.
   */
  boolean statistics = false;
  public String name;


  /**
   * Interrupted by stopSearch when non-null.
   */
  private MySwingWorker worker;
  /**
   * Reassigned by setDocumentProperties for each new document and by next/previousResource from
   * the document property; the ctrl-Z and ctrl-Y actions read this field at the moment the key is
   * pressed.
   */
  protected MyUndoListener undoHandler;


  /** Set the Analysis Statistics view */
  public void setStatisticsView() {
    // Must be called before newHTMLDocument: createEditorTextComponent then sets the pane to
    // text/html, and edit is false, so the pane is read-only.
    edit = false;
    paragraphView = false;
    statistics = true;
  }

  /** Show statistics */
  public void showStatistics(String s) {
    // The cast holds only for a pane built while statistics was set, because
    // setContentType("text/html") installs an HTMLDocument.
    HTMLDocument hdoc = (HTMLDocument) textPane.getDocument();
    try {
      // Replaces everything under the root element with the given HTML; moving the caret to 0
      // brings the view back to the top.
      hdoc.setInnerHTML(hdoc.getDefaultRootElement(), s);
      textPane.setCaretPosition(0);
    } catch (Exception e) { e.printStackTrace(); }
  }

  /** Edit document note */
  public void editDocumentNote(String note) {
    paragraphView = false;
    fileNote = true;
    // Without a pane, newDocument creates the tab, and that path also attaches the change
    // listeners through setDocumentProperties.
    if (textPane == null) {
      newDocument(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT NOTE")); }
    if (note != null) {
      Document doc = getDocument();
      try {
	// Clearing before inserting makes the note replace any earlier text rather than prepend to it.
	if (doc.getLength() > 0) doc.remove(0, doc.getLength());
	doc.insertString(0, note, null);
	// The remove and insert above fired the listeners and raised "state"; resetting it makes a
	// freshly loaded note count as unchanged, so closing does not ask to save.
	Boolean state = Boolean.valueOf(false);
	doc.putProperty("state", state);
      } catch (BadLocationException ex) {
	Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

  /** Is document note */
  public boolean isDocumentNote() { return fileNote; }

  /** Edit project non-translatables */
  public void editNonTranslatables() {
    nontranslatables = true;
  }

  /** Is edit non-translatable. */
  public boolean isEditNonTranslatables() { return nontranslatables; }
  public boolean isShowingStatistics() {
    return statistics;
  }

  public void setParagraphView(boolean view) {
    paragraphView = view;
  }

  /** Set the top-level user interface object */
  @Override
  public void setMainView(MainView topui) {
    this.topui = topui;
  }

  private void createHTMLEditorTab(String name) {
    // Passes a null document so the pane keeps its own; no state, save flag or undo handler is
    // attached, and okToAbandon lets such a pane close only because it is read-only.
    this.name = name;
    JScrollPane scroll = createEditorTextComponent(null);
    TabView tview = topui.getTabView();
    tview.addTab(this, name, scroll);
  }

  private void createEditorTab(String name) {
    this.name = name;
    edit = true;
    StyledDocument doc = new ParagraphStyledDocument();
    doc.putProperty("name", name);
    // Attaches change tracking and undo before the pane displays the document, so every later edit
    // is recorded.
    setDocumentProperties(doc);
    JScrollPane scroll = createEditorTextComponent(doc);
    TabView tview = topui.getTabView();
    tview.addTab(this, name, scroll);
  }

  private JScrollPane createEditorTextComponent(StyledDocument doc) {
    textPane = new JTextPane();
    // Order matters: setContentType replaces the kit and the document, and a non-null doc passed
    // in then replaces that document.
    if (paragraphView) { textPane.setEditorKit(new ParagraphEditorKit()); }
    if (statistics) { textPane.setContentType("text/html"); }
    if (doc != null) textPane.setDocument(doc);
    if (edit == false) { textPane.setEditable(false); }
    // Component.getGraphics returns null for a component that is not yet displayable, in which
    // case no rendering hint is added here.
    Graphics g = textPane.getGraphics();
    Graphics2D g2d = null;
    if (g instanceof Graphics2D) {
      g2d = (Graphics2D) g;
      g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
    }

    Color background = null;
    // Colours are applied only when a background colour is set or a background image path is
    // given; with an image and background 0, new Color(0) yields opaque black.
    if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
      background = new Color(AppPreferences.background);
      Color foreground = new Color(AppPreferences.foreground);
      Color selection  = new Color(AppPreferences.selection);
      if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
	// Alpha 127 makes the selection about half transparent, so a grid or background image stays
	// visible under selected text.
	selection = topui.toAlphaColor(selection, 127);
      }
      textPane.setCaretColor(foreground);
      textPane.setBackground(background);
      textPane.setForeground(foreground);
      textPane.setSelectedTextColor(foreground);
      textPane.setSelectionColor(selection);
    }
    textPane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));
    if (!paragraphView) {
      textPane.setMargin(new Insets(16, 32, 16, 32));
    }
    textPane.addFocusListener(new FocusAdapter() {
	@Override
	public void focusGained(FocusEvent e) {
	  // Records which text component has focus so the main view can direct later commands to it.
	  topui.setFocusedTextComponent((JTextComponent) e.getComponent());
	}
      });
    textPane.addCaretListener(new CaretListener() {
	@Override
	public void caretUpdate(CaretEvent e) {
	  try {
	    int dot = e.getDot();
	    JTextComponent textP = (JTextComponent) e.getSource();
	    // Scroll policy, traced with a visible height h of 600 and a view top y of 1000: a caret
	    // at y0 1580 gives 1580-1000+40 = 620 >= 600, so a focused pane scrolls to y0-120 = 1460
	    // and the caret sits a fifth of the way down.
	    Rectangle2D r0 = textP.modelToView2D(dot);
	    if (r0 == null) return;
	    Rectangle r = textP.getVisibleRect();
	    int w = (int) r.getWidth();
	    int h = (int) r.getHeight();
	    int x = (int) r.getX();
	    int y = (int) r.getY();
	    int y0 = (int) r0.getY();
	    // Without focus, for example when the caret is moved by search, the caret line is centred:
	    // the rectangle starts at y0 - h/2.
	    if (!textP.isFocusOwner()) {
	      r = new Rectangle(x, y0 - h / 2, w, h);
	      textP.scrollRectToVisible(r);
	    } else if (y0 - y + 40 >= h) {
	      r = new Rectangle(x, y0 - h / 5, w, h);
	      textP.scrollRectToVisible(r);
	    } else if (y0 < 40) {
	      r = new Rectangle(0, 0, w, h);
	      textP.scrollRectToVisible(r);
	    }
	  } catch (Exception ex) { ex.printStackTrace(); }
	}
      });
    // Looks up undoHandler when invoked, so it acts on whichever handler the field holds at that
    // time, not the one present when the tab was built.
    textPane.getActionMap().put("Undo", new AbstractAction("Undo") {
	@Override
	public void actionPerformed(ActionEvent evt) {
	  undoHandler.undoAction();
	}
      });
    textPane.getActionMap().put("Redo", new AbstractAction("Redo") {
	@Override
	public void actionPerformed(ActionEvent evt) {
	  undoHandler.redoAction();
	}
      });
    textPane.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
    textPane.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
    JScrollPane jScrollPane = new JScrollPane(textPane);
    if (background != null) jScrollPane.setBackground(background);
    // A transparent scroll pane lets the main window background show around the text.
    jScrollPane.setOpaque(false);
    jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
    // With the grid option, viewport and pane are made fully transparent so whatever is painted
    // behind them shows through.
    if (AppPreferences.backGrid) {
      jScrollPane.getViewport().setOpaque(false);
      textPane.setOpaque(false);
      textPane.setBackground(new Color(0,0,0,0));
    }
    if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
      File file = new File(AppPreferences.pBackgroundIm);
      if (file.exists()) {
	// The pane's parent is the viewport created by the JScrollPane constructor, and its parent is
	// jScrollPane; that viewport is replaced by a ScrollPaneWatermark holding the pane, which
	// receives the image.
	JViewport vp = (JViewport) textPane.getParent();
	JScrollPane scroll = (JScrollPane) vp.getParent();
	ScrollPaneWatermark viewport = new ScrollPaneWatermark();
	try {
	  URL url = file.toURI().toURL();
	  viewport.setView(textPane);
	  viewport.setOpaque(false);
	  scroll.setViewport(viewport);
	  topui.setBackgroudImage(url, viewport);
	} catch (MalformedURLException ex) { ex.printStackTrace(); }
      }
    }

    return jScrollPane;
  }

  /** Set document properties */
  public void setDocumentProperties(Document doc) {
    // "state" false means no unsaved edits; the listeners below set it to true on the first insert
    // or removal.
    Boolean state = Boolean.valueOf(false);
    doc.putProperty("state", state);
    undoHandler = new MyUndoListener();
    // Passes 100 to the handler as its limit.
    undoHandler.setLimit(100);
    doc.addUndoableEditListener(undoHandler);
    // Stored on the document so next/previousResource can recover the handler for whatever
    // document the pane shows.
    doc.putProperty("undohandler", undoHandler);
    Boolean save = Boolean.valueOf(true);
    // Both saveFile() and saveAsFile() refuse to write unless this is true.
    doc.putProperty("save", save);
    doc.addDocumentListener(new DocumentListener() {
	@Override
	public void changedUpdate(DocumentEvent e) {
	}
	@Override
	public void insertUpdate(DocumentEvent e) {
	  doc_insertUpdate(e);
	}
	@Override
	public void removeUpdate(DocumentEvent e) {
	  doc_removeUpdate(e);
	}
      });
  }
  private void doc_changedUpdate(DocumentEvent e) {
    Document doc = e.getDocument();
    Boolean state = (Boolean) doc.getProperty("state");
    if (state.booleanValue() == false) {
      state = Boolean.valueOf(true);
      doc.putProperty("state", state);
    }
  }
  private void doc_insertUpdate(DocumentEvent e) {
    // Writes the property only on the false-to-true transition, so later edits leave it alone
    // until a save clears it.
    StyledDocument doc = (StyledDocument) e.getDocument();
    Boolean state = (Boolean) doc.getProperty("state");
    if (state.booleanValue() == false) {
      state = Boolean.valueOf(true);
      doc.putProperty("state", state);
    }
  }
  private void doc_removeUpdate(DocumentEvent e) {
    Document doc = e.getDocument();
    Boolean state = (Boolean) doc.getProperty("state");
    if (state.booleanValue() == false) {
      state = Boolean.valueOf(true);
      doc.putProperty("state", state);
    }
  }

  public void openEditorTab(StyledDocument doc) {
    // The "name" property becomes both the tab title and the name field that closeResource later
    // uses to remove the tab.
    String fname = (String) doc.getProperty("name");
    name = fname;
    JScrollPane scroll = createEditorTextComponent(doc);
    TabView tview = topui.getTabView();
    tview.addTab(this, fname, scroll);
  }
  /** Loads a text file assuming it is in the selected encoding */
  public String loadTextFile(File file, String encoding) {
    FileInputStream fis = null;
    try {
      Charset charset;
      // An unsupported charset name falls back to UTF-8 rather than failing.
      if (Charset.isSupported(encoding)) {
	charset = Charset.forName(encoding);
      } else {
	charset = Charset.forName("UTF-8");
      }
      CharsetDecoder decoder = charset.newDecoder();
      // With REPLACE, bytes that cannot be decoded become replacement characters instead of
      // throwing, so loading never fails on bad input.
      decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
      decoder.onMalformedInput(CodingErrorAction.REPLACE);
      fis = new FileInputStream(file);
      FileChannel fc = fis.getChannel();
      // The whole file is read into one buffer whose capacity is the file length cast to int.
      int sz = (int) fc.size();
      ByteBuffer bb = ByteBuffer.allocateDirect(sz);
      fc.read(bb);
      Buffer buffer = bb;
      // flip sets the limit to the bytes read and the position to 0, so decode sees exactly the
      // file contents.
      buffer.flip();
      CharBuffer cb = decoder.decode(bb);
      fc.close();
      return cb.toString();
    } catch (IOException ex) {
      Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
      JLabel statusBar = topui.getMainStatusBar();
      statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
    } finally {
      try {
	if (fis != null) fis.close();
      } catch (IOException ex) {
	Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    return null;
  }
  /** Opens a text file */
  public void openFile(File file, String encoding) {
    final StringBuffer texts = new StringBuffer();
    String outString = loadTextFile(file,encoding);
    texts.append(outString);
    edit = true;
    this.encoding = encoding;
    // Gap buffer capacity is sized to the loaded text, so the later insert needs no regrowth.
    GapContent gap = new GapContent(texts.length());
    doc = new ParagraphStyledDocument(gap, new StyleContext());
    String path = file.getPath();
    String name = file.getName();
    doc.putProperty("file", file);
    doc.putProperty("path", path);
    doc.putProperty("name", name);
    // The loader list records open paths; the path is added only if absent, so reopening does not
    // duplicate it.
    List docs = topui.getResourceLoader().getDocumentLoaderList();
    if (!docs.contains(path)) docs.add(path);
    openEditorTab(doc);
    // The tab is shown with an empty document first; the text is inserted later on the event
    // thread, and setDocumentProperties runs only after the insert, so loading is neither undoable
    // nor counted as a change.
    SwingUtilities.invokeLater(new Runnable(){
	@Override
	public void run(){
	  try {
	    doc.insertString(0, texts.toString(), null);
	    // Releases the buffered copy once the document holds the text.
	    texts.setLength(0);
	    doc.setContents();
	  } catch (BadLocationException ex) {
	    Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
	  }
	  setDocumentProperties(doc);
	  getTextPane().requestFocusInWindow();	
	}
      });
  }

  protected boolean saveFile() {

    Document doc = null;
    doc = getDocument();
    // "state" false means nothing changed since load or last save, so nothing is written and false
    // is returned.
    Boolean state = (Boolean) doc.getProperty("state");
    if (state.booleanValue() == false) return false;
    String path = (String) doc.getProperty("path");
    // A document never saved has no path, so the user is asked for one.
    if (path == null) 
      return saveAsFile();
    // An empty path blocks saving.
    if (path.length() == 0) return false;
    Boolean save = (Boolean) doc.getProperty("save");
    if (save != null && save.booleanValue()) {
      File file = new File(path);
      return saveFile(file, doc);
    }
    return false;
  }

  protected boolean saveAsFile() {
    Document doc = getDocument();
    Boolean save = (Boolean) doc.getProperty("save");
    if (save != null && save.booleanValue()) {
      JFileChooser jFileChooser = new JFileChooser();
      FileFilters filters=new FileFilters();
      String filterName = AppPreferences.format;
      filters.setFileFilters(FormatChooser.formatType, filterName, jFileChooser);
      jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE DOCUMENT"));
      jFileChooser.setCurrentDirectory(new File(AppPreferences.fileDirectory));
      // Suggested name: with path /docs/a.txt and target language de it becomes /docs/a_de.txt;
      // without a dot, readme becomes readmede.
      String fs = (String) doc.getProperty("path");
      String tlang = (String) doc.getProperty("target-lang");
      if (fs == null) fs = "";
      if (tlang != null) {
	int ind = fs.lastIndexOf(".");
	if (ind != -1) {
	  String ext = fs.substring(ind);
	  fs = fs.substring(0, ind);
	  fs = fs + "_" + tlang + ext;
	} else { fs = fs + tlang; }
      }
      jFileChooser.setSelectedFile(new File(fs));
      jFileChooser.repaint();
      int returnVal = jFileChooser.showSaveDialog(topui);
      if(returnVal == JFileChooser.APPROVE_OPTION) {
	File newFile = jFileChooser.getSelectedFile();
	// Remembers the chosen folder as the starting directory for later dialogs.
	AppPreferences.fileDirectory = newFile.getParent();
	String oldpath = (String) doc.getProperty("path");
	String path = newFile.getPath();
	doc.putProperty("path", path);
	doc.putProperty("file", newFile);
	List docs = topui.getResourceLoader().getDocumentLoaderList();
	// Swaps the old path for the new one in the open-documents list.
	if (oldpath != null) docs.remove(oldpath);
	docs.add(path);
	String oname = (String) doc.getProperty("name");
	String name = newFile.getName();
	TabView tview = topui.getTabView();
	JTabbedPane tabpane = tview.getTabbedPane();
	if (oname != null) {
	  // The tab is found by its old title and renamed to the new file name.
	  int i = tabpane.indexOfTab(oname);
	  if (i != -1) tabpane.setTitleAt(i, name);
	}
	doc.putProperty("name", name);
	return saveFile(newFile, doc);
      }
    } else {
      return false;
    }
    return false;
  }

  public static String loadAsText(File file, String encoding) {
    // Reads into a char buffer that starts at 4096 and doubles when full, for example to 8192 once
    // 4096 characters are read, copying what is already read.
    int bufferSize = 4096;
    FileInputStream fis = null;
    InputStreamReader reader = null;

    try {
      fis = new FileInputStream(file);
      reader = new InputStreamReader(fis, encoding);
      char[] buffer = new char[bufferSize];
      int offset = 0;
      while (true) {
	int remain = buffer.length-offset;
	if (remain <= 0) {
	  char[] newBuffer = new char[buffer.length*2];
	  System.arraycopy(buffer, 0, newBuffer, 0, offset);
	  buffer = newBuffer;
	  remain = buffer.length-offset;
	}
	int numRead = reader.read(buffer, offset, remain);
	// End of stream returns exactly the offset characters read so far.
	if (numRead == -1) {
	  String s = new String(buffer, 0, offset);
	  return s;
	}
	offset += numRead;
      }
    } catch (IOException ex) {
      Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
      try {
	if (fis != null) fis.close();
      } catch (IOException ex) {
	Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
      }
      try {
	if (reader != null) reader.close();
      } catch (IOException ex) {
	Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    return null;
  }

  public static void storeAsText(File tempFile, String text, String enc) {
    try {
      FileOutputStream out = new FileOutputStream(tempFile);
      // Uses the encoding name directly; an unsupported name throws UnsupportedEncodingException,
      // an IOException, which is logged and nothing is written.
      BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(out, enc));
      awriter.write(text);
      awriter.close();
    } catch (IOException ex) {
      Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public void storeFile(File tempFile, String text, String enc) {
    try {
      writeFile(tempFile, text, enc);
    } catch (IOException ex) {
      Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  private void writeFile(File tempFile, String text, String enc) throws IOException {
    Charset charset;
    // Like loadTextFile, falls back to UTF-8 for an unsupported name and replaces characters the
    // charset cannot encode.
    if (Charset.isSupported(enc)) {
      charset = Charset.forName(enc);
    } else {
      charset = Charset.forName("UTF-8");
    }
    CharsetEncoder encoder = charset.newEncoder();
    encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    encoder.onMalformedInput(CodingErrorAction.REPLACE);
    FileOutputStream fos = new FileOutputStream(tempFile);
    try {
      FileChannel fc = fos.getChannel();
      CharBuffer cb = CharBuffer.wrap(text.toCharArray());
      // Encodes the whole text in memory, then writes the bytes through the file channel.
      ByteBuffer bb = encoder.encode(cb);
      fc.write(bb);
    } finally {
      fos.close();
    }
  }

  public void saveText(File file, String text, String enc) {
    try {
      // The temporary file is created in the target's own directory, named with the prefix and the
      // target name, then renamed over the deleted original.
      File tempFile = File.createTempFile("Exp", file.getName(), file.getParentFile());
      writeFile(tempFile, text, enc);
      if (file.exists()) file.delete();
      boolean renamed = tempFile.renameTo(file);
      if (!renamed) {
      }
    } catch (IOException ex) {
      Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public boolean saveFile(File file, Document doc) {
    try {
      String[] texts = null;
      // Takes the full plain text, so any styling in the document is not saved.
      String text = doc.getText(0, doc.getLength());
      File tempFile =
	File.createTempFile("Backup", file.getName(), file.getParentFile());
      // Written in the encoding the file was opened with, UTF-8 by default.
      writeFile(tempFile, text, encoding);
      if (file.exists()) file.delete();
      boolean renamed = tempFile.renameTo(file);
      if (!renamed) {
	JLabel statusBar = topui.getMainStatusBar();
	statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANNOT RENAME FILE"));
	return true;
      }
      // Reached only after a successful rename; clearing "state" makes the next save and
      // okToAbandon treat the document as unchanged.
      Boolean state = Boolean.valueOf(false);
      doc.putProperty("state", state);
      return true;
    } catch(IOException e) {
      e.printStackTrace();
      JLabel statusBar = topui.getMainStatusBar();
      statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR SAVING FILE"));
    } catch(BadLocationException e) {
      e.printStackTrace();
      JLabel statusBar = topui.getMainStatusBar();
      statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR SAVING FILE"));
    }
    return false;
  }

  private boolean okToAbandon() {
    // Read-only panes, such as statistics and HTML tabs, close without asking.
    if (textPane != null && !textPane.isEditable()) return true;
    Document doc = getDocument();
    Boolean state = (Boolean) doc.getProperty("state");
    if (state.booleanValue() == false) return true;
    int value;
    String title = name;
    // Falls back to a fixed title when the resource has no name.
    if (title == null || title.length() == 0) title = "CafeTran document";
    value = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE DOCUMENT?"), title, JOptionPane.YES_NO_CANCEL_OPTION);
    switch(value) {
    case JOptionPane.YES_OPTION:
      if (isDocumentNote()) {
	saveDocumentNote();
	// A note counts as saved only if saveDocumentNote cleared "state"; an empty note or a project
	// without a suitable XLIFF leaves it set, so the close is cancelled.
	return !((Boolean) doc.getProperty("state")).booleanValue();
      } else return saveFile();
    case JOptionPane.NO_OPTION:
      return true;
    // Cancel or a closed dialog keeps the resource open.
    default:
      return false;
    }
  }

  public Document getDocument() {
    // Throws NullPointerException if no tab has been built yet.
    Document doc = textPane.getDocument();
    return doc;
  }

  public JTextPane getTextPane() {
    return textPane;
  }

  public void newDocument(String name) {
    createEditorTab(name);   
  }

  public void newHTMLDocument(String name) {
    createHTMLEditorTab(name);   
  }

  /** Create a new resource */
  @Override
  public void newResource() {
    createEditorTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW"));   
  }

  /** Open an existing resource */
  @Override
  public void openResource() {
  }

  /** Save document note */
  public void saveDocumentNote() {
    Document doc = getDocument();
    Boolean state = (Boolean) doc.getProperty("state");
    if (state.booleanValue() == false) return;
    String s = null;
    try {
      s = doc.getText(0, doc.getLength());
    } catch (BadLocationException ex) {
      Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
    }
    // Empty text is not stored, and "state" stays true.
    if (s != null && s.length() > 0) {
      Project p = topui.getProjectView().getProject();
      if (p != null) {
	XLIFF xliff = p.getXLIFF();
	// The note goes into the header of the first file of the project's XLIFF, and only when that
	// XLIFF is flagged as this application's own.
	if (xliff != null && xliff.isCafeTranXLIFF) {
	  XliffFile xliffFile = xliff.getFile(0);
	  if (xliffFile != null) {
	    xliffFile.setHeaderNote(s);
	    state = Boolean.valueOf(false);
	    doc.putProperty("state", state);
	    // A closed project is briefly marked open so saveProject can write it, then marked closed
	    // again.
	    if (p.isClosed()) {
	      p.setClosed(false);
	      p.saveProject(false);
	      p.setClosed(true);
	    }
	  }
	}
      }
    }
  }

  /** Save the current resource as */
  @Override
  public void saveAsResource() {
    // Deferred to the event thread, after the current event has finished.
    SwingUtilities.invokeLater(new Runnable(){
	@Override
	public void run(){
	  saveAsFile();
	}
      });
  }

  /** Saves the current resource */
  @Override
  public void saveResource() {
    SwingUtilities.invokeLater(new Runnable(){
	@Override
	public void run(){
	  if (isDocumentNote())
	    saveDocumentNote();
	  else
	    saveFile();
	}
      });
  }

  /** Close the current resource */
  @Override
  public void closeResource() {
    // Save if necessary
    if (!okToAbandon()) return;
    // Removes the document's path, if any, from the open-documents list before the tab goes away.
    Object o = getDocument().getProperty("path");
    if (o != null) {
      String path = o.toString();
      List docs = topui.getResourceLoader().getDocumentLoaderList();
      docs.remove(path);
    }
    if (textPane != null) textPane.setVisible(false);
    if (statistics) {
      StatisticsView sv = topui.getStatisticsView();
      sv.closeHTMLViewer();
    }
    TabView tview = topui.getTabView();
    // Removes the tab by the name field, which createEditorTab, openEditorTab and
    // createHTMLEditorTab set.
    tview.removeTab(name);
  }

  /** Print the current resource */
  @Override
  public void printResource() {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.PRINT)) {
      Document doc = getDocument();
      File file = (File) doc.getProperty("file");
      // Hands the file to the system print action only when its path contains a dot anywhere;
      // otherwise, or if that fails, the main view prints the text component.
      if (file != null && file.toString().indexOf('.') != -1) {
	Desktop desktop = Desktop.getDesktop();
	try {
	  desktop.print(file);
	} catch (IOException ex) {
	  topui.printTextComponent();
	}
      } else {
	topui.printTextComponent();
      }
    } else {
      JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT PRINT ACTION IS NOT SUPPORTED ON YOUR SYSTEM."), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
      topui.printTextComponent();
    }
  }

  /** Redo */
  @Override
  public void nextResource() {
    Document doc = getDocument();
    // Recovers the handler stored on the current document and keeps it in the field, so the ctrl-Y
    // binding then uses the same handler.
    undoHandler = (MyUndoListener) doc.getProperty("undohandler");
    if (undoHandler != null) { undoHandler.redoAction(); }
  }

  /** Undo */
  @Override
  public void previousResource() {
    Document doc = getDocument();
    undoHandler = (MyUndoListener) doc.getProperty("undohandler");
    if (undoHandler != null) { undoHandler.undoAction(); }
  }


  /** Increase font size */
  @Override
  public void plusResource() {
    Font font = textPane.getFont();
    // The point size goes up by one, for example 12 to 13, on the pane font and on every character
    // of the document.
    float size = font.getSize()+((float) 1);
    font = font.deriveFont(size);
    textPane.setFont(font);
    MutableAttributeSet attr = textPane.getInputAttributes();
    StyleConstants.setFontFamily(attr, font.getFamily());
    StyleConstants.setFontSize(attr, font.getSize());
    StyledDocument doc = textPane.getStyledDocument();
    // With replace false, family and size are merged into each run's existing attributes, so other
    // styling such as bold is kept.
    doc.setCharacterAttributes(0, doc.getLength(), attr, false);
  }

  /** Decrease font size */
  @Override
  public void minusResource() {
    Font font = textPane.getFont();
    float size = font.getSize()-((float) 1);
    font = font.deriveFont(size);
    textPane.setFont(font);
    MutableAttributeSet attr = textPane.getInputAttributes();
    StyleConstants.setFontFamily(attr, font.getFamily());
    StyleConstants.setFontSize(attr, font.getSize());
    StyledDocument doc = textPane.getStyledDocument();
    doc.setCharacterAttributes(0, doc.getLength(), attr, false);
  }

  /** Search in the currently open resource */
  @Override
  public void search(String m, String r) {
    // Statistics views are not searched.
    if (!statistics) {
      // Prepare patterns
      m = topui.getResourceView().prepareSearchString(m);
      // Passing -1 starts the search at the caret.
      lookUpText(m, r, -1);
    }
  }

  /** Stop search */
  @Override
  public void stopSearch() {
    if (worker != null) { worker.interrupt(); }
  }

  private void lookUpText(final String m, final String r, final int pos) {
    SwingUtilities.invokeLater(new Runnable(){
	@Override
	public void run(){
	  JTextComponent jt = textPane;
	  if (jt != null) {
	    Document doc = jt.getDocument();
	    String text = null;
	    try {
	      text = doc.getText(0, doc.getLength());
	    } catch (Exception e) {}
	    try {
	      Pattern p;
	      // The preference decides whether matching is case-sensitive.
	      if (AppPreferences.searchCase) {
		p = Pattern.compile(m);
	      } else {
		p = Pattern.compile(m, Pattern.CASE_INSENSITIVE);
	      }
	      Matcher ma = p.matcher(text);
	      int i;
	      if (pos != -1)
		i = pos;
	      else
		i = jt.getCaretPosition();
	      // find(i) resets the matcher and looks for the first match starting at index i.
	      if (ma.find(i)) {
		if (r != null) {
		  int o = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE ALL?"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AND REPLACE"), JOptionPane.YES_NO_OPTION);
		  if (o == JOptionPane.YES_OPTION) {
		    StringBuffer sb = new StringBuffer();
		    do {
		      // Replace all starts with the match found at i and continues with find();
		      // appendReplacement copies the text before each match, including everything before
		      // i, and treats $n and backslashes in r as group references and escapes.
		      ma.appendReplacement(sb, r);
		    } while (ma.find());
		    if (sb.length() > 0) {
		      ma.appendTail(sb);
		      jt.setText(sb.toString());
		      jt.setCaretPosition(i);
		      jt.requestFocus();
		    }
		  } else {
		    jt.setRequestFocusEnabled(false);
		    jt.setSelectionStart(ma.start());
		    jt.setSelectionEnd(ma.end());
		    // Single replacement inserts r literally, then selects the inserted text from the
		    // match start to start plus r's length.
		    jt.replaceSelection(r);
		    jt.setSelectionStart(ma.start());
		    jt.setSelectionEnd(ma.start()+r.length());
		    jt.setRequestFocusEnabled(true);
		    jt.requestFocus();
		  }
		} else {
		  jt.setRequestFocusEnabled(false);
		  // Find only: selects the match; turning request focus off and on around the selection
		  // keeps the pane from taking focus until requestFocus is called.
		  jt.setSelectionStart(ma.start());
		  jt.setSelectionEnd(ma.end());
		  jt.setRequestFocusEnabled(true);
		  jt.requestFocus();
		}
	      } else {
		int o = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOT FOUND. CONTINUE FROM THE START?"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AND REPLACE"), JOptionPane.YES_NO_OPTION);
		if (o == JOptionPane.YES_OPTION) {
		  // Not found: on confirmation the search restarts from index 0, which shows the dialog
		  // again if there is still no match.
		  lookUpText(m, r, 0);
		  jt.repaint();
		}
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    // Usage of pattern and format parameters
	    if (m.startsWith(">")) {
	      // A pattern starting with ">fca=" also stores the text after "=" as a preference, with
	      // each "newline" turned into a line break; for example ">fca=anewlineb" stores "a", a
	      // line break and "b".
	      if (m.startsWith(">fca=")) {
		AppPreferences.fca = m.substring(m.indexOf("=")+1);
		if (AppPreferences.fca.indexOf("newline") != -1)
		  AppPreferences.fca = AppPreferences.fca.replaceAll("newline", "\n");
	      }
	    }
	  }
	}
      });
  }
  /** Get resource location */
  @Override
  public String getLocation() {
    String href = null;
    if (textPane != null) {
      Document doc = textPane.getDocument();
      // The location is the "path" property, or null for an unsaved document or when no pane
      // exists.
      href = (String) doc.getProperty("path");
    }
    return href;
  }

}
