package translator.translatables;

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
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.PlainDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.EncodingValidator;
import translator.FileFilters;
import translator.FormatChooser;
import translator.MainView;
import translator.MyHighlightPainter;
import translator.MySwingWorker;
import translator.MyUndoListener;
import translator.Project;
import translator.ScrollPaneWatermark;
import translator.TabView;
import translator.Translatable;
import translator.XMLHelper;
import translator.text.ParagraphEditorKit;
import translator.text.ParagraphStyledDocument;
import translator.ui.Colors;

/**
 * Besides loading and saving, it serves the translation workflow: getSourceContent hands out the
 * text and locks the pane, highlightSegment marks the segment being worked on, and
 * setTargetContent swaps in the translated text and saves it.
 */
public class TextDocument extends DefaultResource implements Translatable {
    
    /**
     * These three are filled by setMainView; createEditorTab, openFile, the save and close paths,
     * dialogs and search all reach the main view through topui, so they depend on setMainView
     * having run.
     */
    MainView topui;
    TabView tview;
    JLabel statusBar;

    /**
     * Stays null until createEditorTextComponent runs; loadFile builds a document without a pane,
     * which is why the font, search, highlight and editability methods check for null first.
     */
    private JTextPane textPane;

    /**
     * Both stay -1 until getSourceContent sets them to the whole document or to the current
     * selection bounds; they are only read back through getStartPosition and getEndPosition.
     */
    private int startPosition = -1;
    private int endPosition = -1;
    /**
     * Becomes true once setSegmentStyle has built the two painters, so highlightSegment creates
     * them lazily on first use.
     */
    private boolean hasHighlighter = false;
    /**
     * Painter for segment highlights in the segment color preference; myHighlightPainter2 uses the
     * selection color for highlights requested without segment text.
     */
    private Highlighter.HighlightPainter myHighlightPainter;
    private Highlighter.HighlightPainter myHighlightPainter2;
    /**
     * Handles returned by Highlighter.addHighlight for the two painters; highlightSegment moves an
     * existing handle with changeHighlight instead of adding another, and cancelSegmentStyle or
     * setSegmentStyle reset them to null.
     */
    private Object taghighlight1;
    private Object taghighlight2;
    /**
     * Maps each placeholder string built by getContent to its integer style code (2 bold, 4
     * italic, 8 underline and their sums, 16 and above for other styles); insertStringTags looks
     * the placeholder up to style the text that follows it. Nothing here removes entries, and a
     * later load producing the same placeholder string replaces the earlier code.
     */
    HashMap styles = new HashMap();
    /**
     * Null unless setCustomFormatMap recognized the format name; while null, insertContent leaves
     * escaped inline tags in the text instead of calling applyCustomFormat.
     */
    protected Map customFormatMap; 
    
    /**
     * Tab title; closeResource removes the tab by this title, and openEditorTab refreshes it from
     * the document's name property.
     */
    public String name;

    /**
     * When true, insertStringTags also treats digit markers of the form <12} and {12> as tags, and
     * translate, preview and preview2 take the unclean project paths.
     */
    boolean isUncleaned = false;

    public void setMainView(MainView ui) {
        topui = ui;
        tview = topui.getTabView();
        statusBar = topui.getMainStatusBar();
    }

    /**
     * Read when the pane is built: true installs ParagraphEditorKit, false keeps the default kit
     * and adds fixed margins instead, so it has to be set before createEditorTab or openEditorTab.
     */
    private boolean paragraphView = true;

    public void setParagraphView(boolean view) {
        paragraphView = view;
    }

    /**
     * The document currently shown or loaded; replaced by createEditorTab, openFile and loadFile
     * and set to null by closeResource, after which getDocument returns null.
     */
    ParagraphStyledDocument doc = null;

    /**
     * edit is set before the pane is built so that createEditorTextComponent leaves it editable,
     * and setDocumentProperties runs on the still empty document so every later keystroke is
     * tracked for undo and for the modified flag.
     */
    private void createEditorTab(String name) {

        this.name = name;
        edit = true;

        JScrollPane scroll = null;
        doc = new ParagraphStyledDocument();
        doc.putProperty("name", name);
        setDocumentProperties(doc);
        scroll = createEditorTextComponent(doc);
        tview = topui.getTabView();
        tview.addTab(this, name, scroll);

    }

    /**
     * Builds the pane for doc, applies colors, font and margins from AppPreferences, wires focus,
     * caret and undo handling, and returns the scroll pane that becomes the tab content.
     */
    private JScrollPane createEditorTextComponent(StyledDocument doc) {

        textPane = new JTextPane();
        if (paragraphView) {
            textPane.setEditorKit(new ParagraphEditorKit());
        }

        textPane.setDocument(doc);
        // edit stays false for files loaded with a skeleton, which makes their pane read-only so
        // the placeholders cannot be typed over.
        if (!edit) {
            textPane.setEditable(false);
        }

        Graphics g = textPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }

        Color background = null;
        // Custom colors apply only when a non-zero background color or a background image path is
        // configured; otherwise the look-and-feel colors remain. With a grid or an image the
        // selection color is passed to toAlphaColor with 127 before use.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);

            if (AppPreferences.backGrid || AppPreferences.pBackgroundIm.length() > 0) {
                selection = topui.toAlphaColor(selection, 127);
            }

            textPane.setCaretColor(foreground);
            textPane.setBackground(background);
            textPane.setForeground(foreground);
            textPane.setSelectedTextColor(foreground);
            textPane.setSelectionColor(selection);

        }

        // Family, style and size come straight from the preferences; plusResource and
        // minusResource change the size later.
        textPane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));

        if (!paragraphView) {
            textPane.setMargin(new Insets(16, 32, 16, 32));
        }

        // Reports this pane to the main view whenever it gains focus, so the main view knows which
        // text component is focused.
        textPane.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });

        // Keeps the caret in view by scrolling to a rectangle built from the visible area (x, y,
        // w, h) and the caret top y0. Without focus, as when highlightSegment moves the caret, the
        // caret is centred: h = 600 and y0 = 1000 give a target starting at 700. With focus, once
        // the caret is within 40 pixels of the bottom it is placed a fifth down: y = 0, y0 = 570
        // gives 570 + 40 >= 600 and a target at 450. Near the top (y0 < 40) it jumps to the
        // origin. Location errors are ignored.
        textPane.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                try {
                    int dot = e.getDot();
                    JTextComponent textP = (JTextComponent) e.getSource();
                    Rectangle r = textP.getVisibleRect();
                    Rectangle2D r0 = textP.modelToView2D(dot);
                    int w = (int) r.getWidth();
                    int h = (int) r.getHeight();
                    int x = (int) r.getX();
                    int y = (int) r.getY();
                    int y0 = (int) r0.getY();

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

                } catch (Exception BadLocationException) {
                }
            }
        });

        // Both actions read the undoHandler field when triggered rather than capturing a handler,
        // so they follow whichever handler setDocumentProperties, nextResource or previousResource
        // stored last.
        textPane.getActionMap().put("Undo", new AbstractAction("Undo") {
            public void actionPerformed(ActionEvent evt) {
                undoHandler.undoAction();
            }
        });
        textPane.getActionMap().put("Redo", new AbstractAction("Redo") {
            public void actionPerformed(ActionEvent evt) {
                undoHandler.redoAction();
            }
        });
        // Binds the keystrokes in the pane's default input map to the two actions above.
        textPane.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
        textPane.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");

        // The scroll pane itself is non-opaque and borderless; its background is only set when a
        // custom background color was computed above.
        JScrollPane jScrollPane = new JScrollPane(textPane);
        if (background != null) {
            jScrollPane.setBackground(background);
        }
        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));

        // With the grid preference the viewport and pane stop painting their backgrounds and the
        // pane's background becomes fully transparent, so whatever is painted behind the viewport
        // shows through.
        if (AppPreferences.backGrid) {
            jScrollPane.getViewport().setOpaque(false);
            textPane.setOpaque(false);
            textPane.setBackground(new Color(0, 0, 0, 0));

        }

        // An image background needs alpha of -1 and an existing file. The pane's parent is the
        // viewport of the jScrollPane created above, so this block must follow that construction;
        // the default viewport is swapped for a ScrollPaneWatermark holding the pane, and the
        // image URL is handed to the main view. A malformed URL is only printed.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            File file = new File(AppPreferences.pBackgroundIm);
            if (file.exists()) {
                JViewport vp = (JViewport) textPane.getParent();
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();
                    viewport.setView(textPane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    topui.setBackgroudImage(url, viewport);
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }

            }
        }

        return jScrollPane;

    }

    /**
     * Marks the document unmodified, gives it a fresh undo listener limited to 100 edits (also
     * stored as the undohandler property and the undoHandler field), allows saving, and registers
     * a listener that flags the first insert or removal. openFile calls this after inserting the
     * loaded text, so loading is neither undoable nor counted as a change; attribute-only changes
     * never flag the document because changedUpdate does nothing.
     */
    public void setDocumentProperties(Document doc) {

        Boolean state = new Boolean(false);
        doc.putProperty("state", state);

        undoHandler = new MyUndoListener();
        undoHandler.setLimit(100);
        doc.addUndoableEditListener(undoHandler);
        doc.putProperty("undohandler", undoHandler);

        Boolean save = new Boolean(true);
        doc.putProperty("save", save);

        doc.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                doc_insertUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                doc_removeUpdate(e);
            }
        });

    }

    private void doc_changedUpdate(DocumentEvent e) {
        Document doc = e.getDocument();

        Boolean state = (Boolean) doc.getProperty("state");
        if (state == false) {
            state = true;
            doc.putProperty("state", state);

        }

    }

    /**
     * Flips the state property from false to true on the first insertion; later events see true
     * and do nothing. The property must already hold a Boolean, which setDocumentProperties
     * guarantees before adding the listener. saveFile and okToAbandon read the flag, and a
     * successful write sets it back to false.
     */
    private void doc_insertUpdate(DocumentEvent e) {
        StyledDocument doc = (StyledDocument) e.getDocument();

        Boolean state = (Boolean) doc.getProperty("state");
        if (state == false) {
            state = true;
            doc.putProperty("state", state);

        }
    }

    /**
     * Same rule as for insertions: the first removal marks the document modified.
     */
    private void doc_removeUpdate(DocumentEvent e) {
        Document doc = e.getDocument();

        Boolean state = (Boolean) doc.getProperty("state");
        if (state == false) {
            state = true;
            doc.putProperty("state", state);
        }

    }

    /**
     * Takes the tab title from the document's name property and shows an existing document.
     * openFile calls it before filling the document, so the pane is already present while
     * insertStringTags adds elements.
     */
    public void openEditorTab(StyledDocument doc) {

        String fname = (String) doc.getProperty("name");
        name = fname;
        JScrollPane scroll;

        scroll = createEditorTextComponent(doc);
        tview = topui.getTabView();
        tview.addTab(this, fname, scroll);
    }

    /**
     * True for new documents and for files whose format produced no skeleton; it keeps the pane
     * editable and makes saveAsFile offer the plain text filter instead of the current format.
     */
    boolean edit = false;
    /**
     * Format flags read when text goes back to a file: insertContent picks entity handling from
     * isXML, isResX, isMIF and isTagged, and applyCustomFormat picks the run builder from isWord,
     * isPowerPoint and isExcel.
     */
    boolean isXML = false;
    boolean isTagged = false;  // markup tagged text
    boolean isMIF = false;
    boolean isResX = false;
    boolean isWord = false;
    boolean isPowerPoint = false;
    boolean isExcel = false;

    /**
     * Set only for the strings-resource format, to UTF-8 or, when the file fails UTF-8 validation,
     * UTF-16; storeFile then writes in that charset whatever encoding it is asked for.
     */
    String forcedEncoding = null;
    /**
     * One LinkedHashMap per loaded source, mapping placeholder strings to the markup they replaced
     * in insertion order. A non-empty list sends saves through insertContent, and x-page
     * placeholders in the document move lookups on to the next map.
     */
    List skeletons = new ArrayList();

    /**
     * Rebuilds file text from the edited document, one string per skeleton. At each placeholder
     * the text since the previous placeholder is converted and appended, then the markup mapped to
     * this placeholder; since getContent puts each placeholder in front of its text, this restores
     * the original order. Example with skeleton {1: <p>, 2: </p>} and document [1]Hello[2]: the
     * first match appends <p>, the second Hello and </p>, giving <p>Hello</p>. A placeholder
     * missing from the current skeleton drops itself and the text before it. Returns null when the
     * document yields more parts than skeletons.
     */
    String[] insertContent(Document doc) throws BadLocationException {

        int skelindex = 0;
        String[] contents = new String[skeletons.size()];
        LinkedHashMap skeleton = (LinkedHashMap) skeletons.get(skelindex);

        StringBuilder all = new StringBuilder();

        String content = doc.getText(0, doc.getLength());
        // Matches each <x id=...> placeholder up to its first >, whatever its ctype or equiv-text
        // attributes.
        String tsegFormat = "(<x id=[^>]*>+?)";

        Pattern ttags = Pattern.compile(tsegFormat);
        Matcher ma = ttags.matcher(content);

        int st = 0;
        String inline = null;
        while (ma.find()) {

            int b = ma.start();
            int e = ma.end();

            String group = ma.group();

            // Text typed between the previous placeholder and this one; st holds the end of the
            // previous match.
            String cont = content.substring(st, b);

            // A page placeholder closes the current part once it holds something: the part is
            // stored, the buffer cleared and lookups switch to the next skeleton; the pending text
            // is emptied so it is not carried into the new part.
            if (group.indexOf("x-page") != -1) {
                if (all.length() > 0) {
                    cont = "";
                    contents[skelindex] = all.toString();
                    all.setLength(0);
                    skelindex++;
                    if (skelindex < skeletons.size()) {
                        skeleton = (LinkedHashMap) skeletons.get(skelindex);
                    }
                }
            }

            // Converts the text back to file syntax: XML formats resolve entities, except ResX
            // text beginning with <data and non-ResX text while the format preference is HTML; MIF
            // uses its own entity resolution, and tagged text escapes angle brackets. The custom
            // format map then sees the markup of the preceding placeholder as inline.
            if (cont.length() > 0) {
                if (isXML) {
                    if (isResX) {
                        if (!cont.startsWith("<data")) {
                            cont = XMLHelper.resolveXMLEntities(cont);
                        }
                    } else {
                        if (!AppPreferences.format.equals("HTML")) {
                            cont = XMLHelper.resolveXMLEntities(cont);
                        }
                    }

                } else if (isMIF) {
                    cont = XMLHelper.resolveMIFEntities(cont);
                } else if (isTagged) {
                    // The Java literal holds two backslashes, which the replacement syntax turns
                    // into one literal backslash, so < becomes \< and > becomes \>.
                    cont = cont.replaceAll("<", "\\\\<");
                    cont = cont.replaceAll(">", "\\\\>");
                }
                if (customFormatMap != null) {
                    cont = applyCustomFormat(cont, inline);
                }
            }

            // inline is updated only after the text is converted, so applyCustomFormat always
            // receives the markup that stands before that text.
            inline = (String) skeleton.get(group);

            if (inline != null) {
                all.append(cont);
                all.append(inline);
            }
            st = e;
        }  // all segments

        // Stores the last part; skelindex already equal to the array length means an extra part
        // appeared, and null tells saveFile the source was changed.
        if (all.length() > 0) {
            if (skelindex >= contents.length) {
                return null;
            }
            contents[skelindex] = all.toString();
            all.setLength(0);
            if (++skelindex < skeletons.size()) {
                skeleton = (LinkedHashMap) skeletons.get(skelindex);
            }
        }

        // Handles text after the final placeholder. getContent ends its output with a placeholder,
        // so normally st equals le; text typed after it gets only XML entity resolution and the
        // custom format, and when a part was already stored above the index has moved past the
        // array and null is returned.
        int le = content.length();
        if (st < le) {
            String cont = content.substring(st, le);
            if (isXML) {
                cont = XMLHelper.resolveXMLEntities(cont);
            }
            if (customFormatMap != null) {
                cont = applyCustomFormat(cont, inline);
            }
            all.append(cont);
            if (skelindex >= contents.length) {
                return null;
            }
            contents[skelindex] = all.toString();
            all.setLength(0);
        }

        return contents;
    }

    /**
     * Splits xhtml with the format regex: every match is markup and the text between matches is
     * translatable. Markup and blank text gather in inline; when non-blank text arrives, a
     * placeholder <x id=N .../> is built, skeleton maps it to inline, styles maps it to a style
     * code, and content receives the placeholder followed by the text. The return value is the
     * editor text, and skeleton holds what insertContent needs to rebuild the file.
     */
    String getContent(String xhtml, LinkedHashMap<String, String> skeleton, String format) {

        boolean xml = false;
        // xml is true only when the regex source contains the literal characters <[^>], which
        // turns on entity resolution and the handling of title attributes and anchor tags.
        if ((format).indexOf("<[^>]") != -1) {
            xml = true;
        }
 
        // DOTALL lets a markup match span line breaks, and CASE_INSENSITIVE makes the regex ignore
        // letter case in tags.
        Pattern p = Pattern.compile(format, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(xhtml);

        StringBuffer content = new StringBuffer();
        
        String group = "";
        String attributes = null;
        boolean editTag = false;

        // to is the end of the previous match and from the start of the current one; placeholder
        // ids start at 1 and count up once per placeholder.
        int from = 0;
        int to = 0;
        int index = 1;
        StringBuffer inline = new StringBuffer();

        while (matcher.find()) {
           from = matcher.start();
           group = matcher.group();

            // In XML formats a tag carrying a title attribute, or an anchor tag, is held in
            // attributes with editTag set, so it is kept out of inline; its attribute text becomes
            // a segment when the next match arrives.
            if (xml && (group.indexOf("title=") != -1)) {
                attributes = group;
                editTag = true;

            } else if (xml && group.startsWith("<a ")) {
                attributes = group;
                editTag = true;

            } else if (attributes != null) {

                editTag = false;

                // m is the part between the first space and the last >. For <a href="x"> that
                // gives i = 3, j = 11, m = href="x", sgroup = <a followed by a space, and ssgroup
                // = >. The tag name goes into inline before the placeholder and the closing >
                // starts the next inline, so rebuilding yields the tag again around the attribute
                // text.
                int i = attributes.indexOf(' ') + 1;
                int j = attributes.lastIndexOf('>');
                String m = attributes.substring(i, j);
                if (m.trim().length() > 0) {
                      String sgroup = attributes.substring(0, i);
                      String ssgroup = attributes.substring(j);

                        inline.append(sgroup);
                        StringBuilder typebuilder = new StringBuilder();
                        String equivtext = null;

                            // Attribute segments always get a break ctype with a space as
                            // equivalent text and style 8, which createStyleAttribute turns into
                            // underline, so the tag reads ctype="x-break;underline".
                            typebuilder.append("break");
                            equivtext = " ";

                        int style = 8;
                        String s = createStyleAttribute(style);
                        if (s != null) {
                            if (typebuilder.length() > 0) {
                                typebuilder.append(';');
                            }         
                            typebuilder.append(s);
                        }

                        StringBuilder tagbuilder = new StringBuilder("<x id=\"");
                        tagbuilder.append(index);
                        tagbuilder.append("\"");
                        if (typebuilder.length() > 0) {
                            tagbuilder.append(" ctype=\"x-");
                            tagbuilder.append(typebuilder);
                            tagbuilder.append("\"");
                        }
                        if (equivtext != null) {
                            tagbuilder.append(" equiv-text=\"");
                            tagbuilder.append(equivtext);
                            tagbuilder.append("\"");
                        }
                        tagbuilder.append("/>");
                        String tags = tagbuilder.toString();
                        index++;

                        // The placeholder takes everything gathered up to the tag name; styles
                        // records code 8, so insertStringTags underlines the attribute text.
                        skeleton.put(tags, inline.toString());
                        styles.put(tags, style);
                        inline.setLength(0);

                        m = XMLHelper.resolveEntitiesXML(m);  // it may contain < > tags 
                        content.append(tags);
                        content.append(m);
                        inline.append(ssgroup);
                }

                attributes = null;
            }

            // Adjacent matches, including a match at the very start, have no text between them, so
            // the markup only grows inline and no placeholder is made.
            if (to == from) {
                if (!editTag) {
                    inline.append(group);
                }
                to = matcher.end();
                continue;
            }
            
            String match = xhtml.substring(to, from);

            // Non-blank text gets a placeholder whose style comes from the lower-cased inline: a
            // last opening <b> (or, with no <b>, <bold>) not closed afterwards gives 2, an open
            // <i> or <italic adds 4, an open <u> or <underline adds 8, and open <sub>, <sup> or
            // <s> replace the sum with 16, 18 or 20. Example: inline <p><b><i> gives 6, written as
            // bold;italic; inline <b>x</b><i> gives 4, since </b> follows the last <b>.
            if (match.trim().length() > 0) {
                
                if (xml) {
                    match = XMLHelper.resolveEntitiesXML(match);
                }

                int style = 0;
                String inlineLower = inline.toString().toLowerCase();
                int startformatIndex = inlineLower.lastIndexOf("<b>");
                if (startformatIndex != -1) {
                    int endformatIndex = inlineLower.indexOf("</b>", startformatIndex);
                    if (endformatIndex == -1) {
                        style = 2;
                    }
                } else {
                    startformatIndex = inlineLower.lastIndexOf("<bold>");
                    if (startformatIndex != -1) {
                        int endformatIndex = inlineLower.indexOf("</bold>", startformatIndex);
                        if (endformatIndex == -1) {
                            style = 2;
                        }
                    }
                }

                startformatIndex = inlineLower.lastIndexOf("<i>");
                if (startformatIndex != -1) {
                    int endformatIndex = inlineLower.indexOf("</i>", startformatIndex);
                    if (endformatIndex == -1) {
                        style = style + 4;
                    }
                } else {
                    startformatIndex = inlineLower.lastIndexOf("<italic");
                    if (startformatIndex != -1) {
                        int endformatIndex = inlineLower.indexOf("</italic", startformatIndex);
                        if (endformatIndex == -1) {
                            style = style + 4;
                        }
                    }
                }

                startformatIndex = inlineLower.lastIndexOf("<u>");
                if (startformatIndex != -1) {
                    int endformatIndex = inlineLower.indexOf("</u>", startformatIndex);
                    if (endformatIndex == -1) {
                        style = style + 8;
                    }
                } else {
                    startformatIndex = inlineLower.lastIndexOf("<underline");
                    if (startformatIndex != -1) {
                        int endformatIndex = inlineLower.indexOf("</underline", startformatIndex);
                        if (endformatIndex == -1) {
                            style = style + 8;
                        }
                    }
                }

                startformatIndex = inlineLower.lastIndexOf("<sub>");
                if (startformatIndex != -1) {
                    int endformatIndex = inlineLower.indexOf("</sub>", startformatIndex);
                    if (endformatIndex == -1) {
                        style = 16;
                    }
                }

                startformatIndex = inlineLower.lastIndexOf("<sup>");
                if (startformatIndex != -1) {
                    int endformatIndex = inlineLower.indexOf("</sup>", startformatIndex);
                    if (endformatIndex == -1) {
                        style = 18;
                    }
                }

                startformatIndex = inlineLower.lastIndexOf("<s>");
                if (startformatIndex != -1) {
                    int endformatIndex = inlineLower.indexOf("</s>", startformatIndex);
                    if (endformatIndex == -1) {
                        style = 20;
                    }
                }

                StringBuilder typebuilder = new StringBuilder();
                String equivtext = null;
                // Only inline made solely of formatting tags counts as no break; any structural
                // tag, or no tag at all, makes the placeholder a break with a space as equiv-text.
                if (!isNoBreak(inline.toString().toLowerCase())) {
                    typebuilder.append("break");
                    equivtext = " ";
                }

                if (style > 0) {
                    String s = createStyleAttribute(style);

                    if (s != null) {

                        if (typebuilder.length() > 0) {
                            typebuilder.append(';');
                        }
                        typebuilder.append(s);
                    }
                }

                // Example: id 3 with a break and style 2 gives <x id="3" ctype="x-break;bold"
                // equiv-text=" "/>, while a no-break placeholder with style 0 is just <x id="3"/>.
                StringBuilder tagbuilder = new StringBuilder("<x id=\"");
                tagbuilder.append(index);
                tagbuilder.append("\"");
                if (typebuilder.length() > 0) {
                    tagbuilder.append(" ctype=\"x-");
                    tagbuilder.append(typebuilder);
                    tagbuilder.append("\"");
                }
                if (equivtext != null) {
                    tagbuilder.append(" equiv-text=\"");
                    tagbuilder.append(equivtext);
                    tagbuilder.append("\"");
                }
                tagbuilder.append("/>");
                String tags = tagbuilder.toString();

                // After the mapping is stored, inline restarts with the current markup so it
                // belongs to the next placeholder; a held attribute tag is left out because it is
                // rebuilt from sgroup and ssgroup.
                skeleton.put(tags, inline.toString());
                styles.put(tags, style);
                inline.setLength(0);

                content.append(tags);
                content.append(match); 

                if (!editTag) {
                    inline.append(group);
                }
                index++;
                
            } else {
                // Blank text stays part of the markup, but only once some placeholder or text is
                // in content; blank text ahead of the first segment is not kept.
                if (match.length() > 0 && content.length() > 0) {
                    inline.append(match);
                }
                if (!editTag) {
                    inline.append(group);
                }
            }
            to = matcher.end();
        }  // while find

        // Markup left after the last text becomes a final break placeholder. It gets no styles
        // entry, so insertStringTags shows text after it unstyled.
        if (inline.length() > 0) {
            String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
            skeleton.put(tags, inline.toString());
            content.append(tags);
        }

        // Trailing text after the last match is appended before its placeholder and is never
        // stored in skeleton. The placeholder maps to an empty skeleton entry, so insertContent
        // keeps the text in front of it.
        if (to < xhtml.length()) {
            // The increment keeps this id apart from the markup placeholder above, which used the
            // current index.
            index++;
            String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
            skeleton.put(tags, "");
            content.append(xhtml.substring(to));  
            content.append(tags);
        }

        return content.toString();
    }  // get content
    
    /**
     * Reluctant match, so each <...> tag is found on its own rather than one match spanning
     * several tags.
     */
    private Pattern p = Pattern.compile("<.*?>");

    /**
     * Returns true only when gr contains at least one tag and every tag is one of the listed
     * inline formatting tags. With lower-cased input, </b><i> gives true, </p><p> gives false, and
     * an empty string gives false because nobr never becomes true. getContent passes lower-cased
     * inline text.
     */
    boolean isNoBreak(String gr) {

        boolean nobr = false;
        boolean br = false;;
        Matcher m = p.matcher(gr);

        while (m.find()) {
            String group = m.group();
             if (group.equals("<b>") || group.equals("</b>") || group.equals("<u>") || group.equals("</u>")
                    || group.equals("<i>") || group.equals("</i>") || group.equals("<sub>") || group.equals("</sub>")
                    || group.equals("<sup>") || group.equals("</sup>") || group.startsWith("<span") || group.equals("</span>")
                    || group.startsWith("<emphasis") || group.equals("</emphasis>") || group.startsWith("<variable") || group.equals("</variable>") || group.startsWith("<link")
                    || group.equals("</link>") || group.startsWith("<dynamic_link") || group.equals("</dynamic_link>") || group.startsWith("<lexiconlink")
                    || group.equals("</lexiconlink>") || group.startsWith("<variableValue") || group.equals("</variableValue>") || group.startsWith("<variableName")
                    || group.equals("</variableName>") || group.startsWith("<variantName") || group.equals("</variantName>")
                 ) {
                nobr = true;
            } else {
                br = true;
            }
        }

        if (nobr && !br) {
            return true;
        }
        return false;
    }

    /**
     * For text starting with an XML declaration, gives every <...> range the ColorTags style,
     * created once per document from the tag color preference; setCharacterAttributes merges it
     * into existing attributes because replace is false. Other text is left alone.
     */
    void colorTags(StyledDocument doc, boolean openEditor) {

        try {
           String s = doc.getText(0, doc.getLength());
            if (s.startsWith("<?xml")) {
                Style style = doc.getStyle("ColorTags");
                if (style == null) {
                    style = doc.addStyle("ColorTags", null);
                    Color tcolor = new Color(AppPreferences.tagColor);
                    StyleConstants.setForeground(style, tcolor);
                }

                Pattern ctags = Pattern.compile("<[^>]*>");
                Matcher ma = ctags.matcher(s);
                int st = -1;
                int en = -1;
                while (ma.find()) {
                    st = ma.start();
                    String group = ma.group();
                    doc.setCharacterAttributes(st, group.length(), style, false);
                    en = ma.end();
                }  
            }           
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

   /**
    * Compiled once from AppPreferences.segFormat when the class loads and shared by every
    * instance; the isUncleaned branch below reassigns it, so later calls in any instance keep
    * using the extended pattern.
    */
   private static Pattern tags = Pattern.compile(AppPreferences.segFormat);
    /**
     * Fills doc from s: placeholders become separate text elements with the tag icon, and the text
     * between them is styled by the code stored for the placeholder before it. Text starting with
     * neither < nor { goes in as one plain string with no tag elements. x-page placeholders start
     * a new paragraph view at once; x-break placeholders request one before the next non-empty
     * text. The placeholder text stays in the model, which is how insertContent finds it again on
     * save.
     */
    public void insertStringTags(ParagraphStyledDocument doc, String s) {

        FontIcon tagIcon = FontIcon.of(MaterialDesign.MDI_TAG, new Color(AppPreferences.foreground));

        try {
            if (!s.startsWith("<") && !s.startsWith("{")) {
                doc.insertString(0, s, null);
                
            } else {
                if (isUncleaned) {
                    // Matches markers like <5} and {5>, with any number of digits, ahead of the
                    // regular segment format.
                    String rtfFormat2 = "(<\\d*\\})";
                    String rtfFormat3 = "(\\{\\d*>)";

                    tags = Pattern.compile(rtfFormat2 + "|" + rtfFormat3 + "|" + AppPreferences.segFormat);
                }
                
                // Each style is added only when the document lacks it, so repeated calls on the
                // same document reuse the same Style objects; the Tags style carries the tag icon
                // attribute.
                Style style = doc.getStyle("Tags");
                if (style == null) {
                    style = doc.addStyle("Tags", null);
                    StyleConstants.setIcon(style, tagIcon);
                }

                Style bold = doc.getStyle("Bold");
                if (bold == null) {
                   bold = doc.addStyle("Bold", null);
                   StyleConstants.setBold(bold, true);
                }
               
                Style italics = doc.getStyle("Italics");
                if (italics == null) {
                    italics = doc.addStyle("Italics", null);
                    StyleConstants.setItalic(italics, true);
                }  

                Style underline = doc.getStyle("Underline");
                if (underline == null) {
                    underline = doc.addStyle("Underline", null);
                    StyleConstants.setUnderline(underline, true);
                } 
                
                Style bi = doc.getStyle("BoldItalics");
                if (bi == null) {
                    bi = doc.addStyle("BoldItalics", null);
                    StyleConstants.setBold(bi, true);                     
                    StyleConstants.setItalic(bi, true);
                } 
                
                Style bu = doc.getStyle("BoldUnderline");
                if (bu == null) {
                    bu = doc.addStyle("BoldUnderLine", null);
                    StyleConstants.setBold(bu, true);                     
                    StyleConstants.setUnderline(bu, true);
                } 
                
                Style iu = doc.getStyle("ItalicsUnderline");
                if (iu == null) {
                    iu = doc.addStyle("ItalicsUnderLine", null);
                    StyleConstants.setItalic(iu, true);                    
                    StyleConstants.setUnderline(iu, true);
                } 
                
                Style biu = doc.getStyle("BoldItalicsUnderline");
                if (biu == null) {
                    biu = doc.addStyle("BoldItalicsUnderLine", null);
                    StyleConstants.setItalic(biu, true);                    
                    StyleConstants.setUnderline(biu, true);
                    StyleConstants.setBold(biu, true);
                } 
                
                Style sub = doc.getStyle("Subscript");
                if (sub == null) {
                    sub = doc.addStyle("Subscript", null);
                    StyleConstants.setSubscript(sub, true);
                }  
                
                Style sup = doc.getStyle("Superscript");
                if (sup == null) {
                    sup = doc.addStyle("Superscript", null);
                    StyleConstants.setSuperscript(sup, true);
                }  
                
                Style strike = doc.getStyle("Strikethrough");
                if (strike == null) {
                    strike = doc.addStyle("Strikethrough", null);
                    StyleConstants.setStrikeThrough(strike, true);
                }  
                
                // Small caps is approximated by text two points below the preferred font size,
                // combined with upper-casing for code 24 below.
                Style smallCaps = doc.getStyle("Smallcaps");
                if (smallCaps == null) {
                    smallCaps = doc.addStyle("Smallcaps", null);
                    StyleConstants.setFontSize(smallCaps, AppPreferences.fontsize - 2);
                }  
                
                Matcher ma = tags.matcher(s);                

                int st = 0;
                int en = 0;

                // tstyle is the style code of the last placeholder seen (-1 before any); parabreak
                // carries a pending paragraph break until text arrives.
                int tstyle = -1;
                boolean parabreak = false;
                
          
                while (ma.find()) {
                    st = ma.start();
                    String group = ma.group();
                    
                    String ss = s.substring(en, st);   // plain text
                                   
                    if (ss.length() > 0) {                        
                        // The pending break is applied just before real text, so several break
                        // placeholders in a row open a single new paragraph view.
                        if (parabreak) {
                            doc.addParagraphView();
                            parabreak = false;                            
                        }
                        
                        // Maps the style code to a Style: 2, 4 and 8 and their sums 6, 10, 12 and
                        // 14 are bold, italic and underline combinations, 16, 18 and 20 subscript,
                        // superscript and strikethrough; 22 upper-cases without a style and 24
                        // upper-cases in small caps. Unknown codes give plain text.
                        if (tstyle > 0) {
                            if (tstyle == 2) {
                               doc.addTextElement(ss, bold);
                            } else if (tstyle == 4) {
                               doc.addTextElement(ss, italics);
                            } else  if (tstyle == 8) {
                               doc.addTextElement(ss, underline);
                            } else if (tstyle == 6) {
                               doc.addTextElement(ss, bi);
                            } else if (tstyle == 10) {
                               doc.addTextElement(ss, bu);
                            } else if (tstyle == 12) {
                               doc.addTextElement(ss, iu);
                            } else if (tstyle == 14) {
                               doc.addTextElement(ss, biu);
                            } else if (tstyle == 16) {
                               doc.addTextElement(ss, sub);
                            } else if (tstyle == 18) {
                               doc.addTextElement(ss, sup);
                            } else if (tstyle == 20) {
                               doc.addTextElement(ss, strike);
                            } else if (tstyle == 22) {
                               doc.addTextElement(ss.toUpperCase(), null);
                            } else if (tstyle == 24) {
                               doc.addTextElement(ss.toUpperCase(), smallCaps);
                            } else {
                               doc.addTextElement(ss, null);
                            }
                        } else {
                            doc.addTextElement(ss, null);
                        }
                    } 

                    // Reset before the lookup so a placeholder without a styles entry makes the
                    // following text plain.
                    tstyle = -1;
                    Object o = styles.get(group);
                    if (o != null) {                        
                        tstyle = (int) o;                        
                    }

                    if (group.indexOf("x-page") != -1) {
                        doc.addParagraphView();
                    } else if (group.indexOf("x-break") != -1 && st > 0) {
                        parabreak = true;
                    }
                    
                     // Every placeholder, page and break ones included, is added with the Tags
                     // style.
                     doc.addTextElement(group.toString(), style);
                    en = ma.end();                
                }

                // Text after the last placeholder is added unstyled.
                if (en < s.length()) {
                    String ss = s.substring(en);
                    doc.addTextElement(ss, null);
                }
            }        
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Decodes the whole file into a string. An unsupported charset name falls back to UTF-8, and
     * malformed or unmappable bytes are replaced instead of aborting. The file is read into one
     * direct buffer of the file's size. On IOException the error is logged, the status bar shows
     * the localized open error, and null is returned.
     */
    public String loadTextFile(File file, String encoding) {

        FileInputStream fis = null;
        try {

            Charset charset;
            if (Charset.isSupported(encoding)) {
                charset = Charset.forName(encoding);
            } else {
                charset = Charset.forName("UTF-8");
            }

            CharsetDecoder decoder = charset.newDecoder();
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            decoder.onMalformedInput(CodingErrorAction.REPLACE);

            fis = new FileInputStream(file);
            FileChannel fc = fis.getChannel();

            int sz = (int) fc.size();
            ByteBuffer bb = ByteBuffer.allocateDirect(sz);
            fc.read(bb);
            bb.flip();

            CharBuffer cb = decoder.decode(bb);
            fc.close();

            return cb.toString();

        } catch (IOException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
        } finally {

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return null;

    }

 
    public void openFile(File file, String format, String enc) {

        String e;
          // The strings-resource format is read as UTF-8 when the file validates as UTF-8 and as
          // UTF-16 otherwise, ignoring enc; forcedEncoding keeps the choice so storeFile writes
          // the same charset back.
          if (format != null && format.equals("Mac String Resources (*.strings)")) {
            forcedEncoding = "UTF-8";
            EncodingValidator v = new EncodingValidator(forcedEncoding);
            boolean b = v.validateFile(file);
            if (!b) {
                forcedEncoding = "UTF-16";
            }
            e = forcedEncoding;
        } else {
            e = enc;
        }

       StringBuffer texts = new StringBuffer();
       // An empty regex means the format has no markup to extract: no skeleton is made, the text
       // is used as it is, and with no earlier skeletons the document is editable.
       String regExp = FormatChooser.getFormatRegEx(format);
       String outString = loadTextFile(file, e);

        LinkedHashMap skeleton = null;
        if (regExp.length() > 0) {
            skeleton = new LinkedHashMap();
            outString = getContent(outString, skeleton, regExp);
        }
   
        // Only a skeleton with at least one placeholder is kept; each kept map is one part that
        // insertContent must produce on save.
        if (skeleton != null && skeleton.size() > 0) {
            skeletons.add(skeleton);
        }

        texts.append(outString);
        if (skeletons.isEmpty()) {
            edit = true;
        }

        // Starts the content buffer at the text length, with a fresh StyleContext for this
        // document.
        GapContent gap = new GapContent(texts.length());
        doc = new ParagraphStyledDocument(gap, new StyleContext());
        String path = file.getPath();
        String name = file.getName();

        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);

        // Registers the path in the main view's list of open documents once; saveAsFile and
        // closeResource keep that list in step.
        List docs = topui.getResourceLoader().getDocumentLoaderList();
        if (!docs.contains(path)) {
            docs.add(path);
        }

        // Order matters: the tab exists before the text is added, setContents runs on the filled
        // document, and setDocumentProperties comes last so the loaded text is neither undoable
        // nor counted as a change.
        openEditorTab(doc);
        insertStringTags(doc, texts.toString());
        texts.setLength(0);
        doc.setContents();
        setDocumentProperties(doc);

        // Putting the caret at the start lets the caret listener scroll the view to the top.
        JTextPane pane = getTextPane();
        if (pane != null) {
            pane.setCaretPosition(0);
        }
    }

    /**
     * Does the same loading as openFile but builds no tab, does not register the path in the
     * open-document list and leaves the caret alone; the document is only reachable through
     * getDocument.
     */
    public void loadFile(File file, String format, String enc) {

        String e;
        if (format != null && format.equals("Mac String Resources (*.strings)")) {
            forcedEncoding = "UTF-8";
            EncodingValidator v = new EncodingValidator(forcedEncoding);
            boolean b = v.validateFile(file);
            if (!b) {
                forcedEncoding = "UTF-16";
            }
            e = forcedEncoding;
        } else {
            e = enc;
        }

        String regExp = FormatChooser.getFormatRegEx(format);
        String outString = loadTextFile(file, e);
        LinkedHashMap skeleton = null;
        if (regExp.length() > 0) {
            skeleton = new LinkedHashMap();
            outString = getContent(outString, skeleton, regExp);
        }

        if (skeleton != null && skeleton.size() > 0) {
            skeletons.add(skeleton);
        }

        if (skeletons.isEmpty()) {
            edit = true;
        }

        GapContent gap = new GapContent(outString.length());
        doc = new ParagraphStyledDocument(gap, new StyleContext());
        String path = file.getPath();
        String name = file.getName();

        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);

        insertStringTags(doc, outString);
        doc.setContents();

        setDocumentProperties(doc);
    }

    /**
     * Writes the document to its own path. Returns false without writing when nothing changed,
     * when the save property is off, or when the path is empty; with no path at all it turns into
     * saveAsFile.
     */
    private boolean saveFile() {
        Document doc = null;

        doc = getDocument();

        Boolean state = (Boolean) doc.getProperty("state");
        if (!state) {
            return false;
        }

        String path = (String) doc.getProperty("path");
        if (path == null) {
            return saveAsFile();
        } else if (path.length() == 0) {
            return false;
        }

        Boolean save = (Boolean) doc.getProperty("save");
        if (save != null && save) {
            File file = new File(path);
            return saveFile(file, doc);
        }

        return false;
    }

    /**
     * Asks for a target file and writes there. The suggested name gets the target-lang property
     * before the extension: /d/report.docx with de becomes /d/report_de.docx, while a name without
     * a dot just gets de appended. On approval it remembers the directory, moves the path, file
     * and name properties, swaps the old path for the new one in the open-document list and
     * retitles the tab found under the old name. Cancelling, or a disabled save property, returns
     * false.
     */
    private boolean saveAsFile() {
        Document doc = getDocument();
        Boolean save = (Boolean) doc.getProperty("save");

        if (save != null && save) {
            JFileChooser jFileChooser = new JFileChooser();
            FileFilters filters = new FileFilters();

            String filterName;
            // With edit true the dialog starts on the plain text filter, otherwise on the current
            // format.
            if (edit) {
                filterName = "Text (*.txt)";
            } else {
                filterName = AppPreferences.format;
            }

            filters.setFileFilters(FormatChooser.formatType, filterName, jFileChooser);
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE DOCUMENT"));
            jFileChooser.setCurrentDirectory(new File(AppPreferences.fileDirectory));

            String fs = (String) doc.getProperty("path");
            String tlang = (String) doc.getProperty("target-lang");
            if (fs == null) {
                fs = "";
            }

            if (tlang != null) {
                int ind = fs.lastIndexOf(".");
                if (ind != -1) {
                    String ext = fs.substring(ind);
                    fs = fs.substring(0, ind) + "_" + tlang + ext;
                } else {
                    fs = fs + tlang;
                }
            }

            jFileChooser.setSelectedFile(new File(fs));
            jFileChooser.repaint();

            if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {

                File newFile = jFileChooser.getSelectedFile();
                AppPreferences.fileDirectory = newFile.getParent();

                String oldpath = (String) doc.getProperty("path");

                String path = newFile.getPath();
                doc.putProperty("path", path);
                doc.putProperty("file", newFile);

                List docs = topui.getResourceLoader().getDocumentLoaderList();

                if (oldpath != null) {
                    docs.remove(oldpath);
                }

                docs.add(path);

                String oname = (String) doc.getProperty("name");
                String name = newFile.getName();

                JTabbedPane tabpane = tview.getTabbedPane();
                if (oname != null) {
                    int i = tabpane.indexOfTab(oname);
                    if (i != -1) {
                        tabpane.setTitleAt(i, name);
                    }
                }
                doc.putProperty("name", name);
                return saveFile(newFile, doc);

            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Result of the most recent storeFile call, reset at its start and set on IOException;
     * saveFile reads it straight after the call.
     */
    protected boolean storeFailed = false;

    /**
     * Writes text with a writer in exactly enc, without the forcedEncoding override or the
     * storeFailed flag; errors are only logged.
     */
    public void storeFileAlt(File tempFile, String text, String enc) {

        try {
            FileOutputStream out = new FileOutputStream(tempFile);
            BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(out, enc));
            awriter.write(text);
            awriter.close();
        } catch (IOException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * forcedEncoding overrides enc, and an unsupported name falls back to UTF-8. The whole text is
     * encoded in memory with unmappable characters replaced, then written through the file channel
     * in one call. Any IOException sets storeFailed and is logged.
     */
    public void storeFile(File tempFile, String text, String enc) {

        String e;
        if (forcedEncoding != null) {
            e = forcedEncoding;
        } else {
            e = enc;
        }

        FileOutputStream fos = null;
        storeFailed = false;

        try {

            Charset charset;
            if (Charset.isSupported(e)) {
                charset = Charset.forName(e);
            } else {
                charset = Charset.forName("UTF-8");
            }

            CharsetEncoder encoder = charset.newEncoder();
            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            encoder.onMalformedInput(CodingErrorAction.REPLACE);

            fos = new FileOutputStream(tempFile);
            FileChannel fc = fos.getChannel();

            CharBuffer cb = CharBuffer.wrap(text.toCharArray());
            ByteBuffer bb = encoder.encode(cb);
            fc.write(bb);

            fos.close();

        } catch (IOException ex) {
            storeFailed = true;
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
        } finally {

            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Produces the file text, from insertContent for skeleton-based documents or the raw document
     * text otherwise, writes it to a temporary file named Exp plus the target name in the target
     * directory, and only then deletes the target and renames the temporary file into place. A
     * failed write therefore leaves the old file untouched. The modified flag is cleared only when
     * the rename succeeds.
     */
    public boolean saveFile(File file, Document doc) {

        try {

            String text = "";
            // Parts from each skeleton are concatenated in order; a null result means the
            // placeholders no longer fit the skeletons, and nothing is written.
            if (skeletons.size() > 0) {
                String[] texts = insertContent(doc);
                if (texts == null) {
                    JOptionPane.showMessageDialog(topui, "The original source language document has been modified. Export may fail or be incomplete.");
                    return false;
                }
                for (int i = 0; i < texts.length; i++) {
                    String string = texts[i];
                    text = text + string;
                }
            } else {
                text = doc.getText(0, doc.getLength());
            }

            File tempFile = File.createTempFile("Exp", file.getName(), file.getParentFile());

            // AppPreferences.en is the requested charset, but storeFile uses forcedEncoding
            // instead whenever it is set.
            storeFile(tempFile, text, AppPreferences.en);

            if (storeFailed) {
                tempFile.delete();
                JOptionPane.showMessageDialog(topui, "Cannot write the file " + file.getName());
                return false;
            }

            if (file.exists()) {
                file.delete();
            }

            if (tempFile.renameTo(file)) {
                Boolean state = false;
                doc.putProperty("state", state);
                return true;
            } else {
                JOptionPane.showMessageDialog(topui, "CafeTran cannot rename the file to " + file.getName());
            }

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, e.getMessage());
        } catch (BadLocationException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, "The original source language document has been modified. Export may fail or be incomplete.");
        }

        return false;
    }

    /**
     * Decides whether the document may be dropped: read-only panes and unmodified documents pass
     * at once; otherwise the user chooses, Yes returns the save result, No returns true, and
     * Cancel or closing the dialog returns false.
     */
    private boolean okToAbandon() {
        if (textPane != null && !textPane.isEditable()) {  // resource view
            return true;
        }
        Document doc = getDocument();

        Boolean state = (Boolean) doc.getProperty("state");
        if (state == false) {
            return true;
        }

        int value = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE DOCUMENT?"),
                "CafeTran", JOptionPane.YES_NO_CANCEL_OPTION);

        switch (value) {
            case JOptionPane.YES_OPTION:
                return saveFile();

            case JOptionPane.NO_OPTION:
                return true;

            default:
                return false;
        }
    }

    public void setEditable(boolean edit) {
        if (textPane != null) {
            textPane.setEditable(edit);
        }
    }

    public boolean isUncleaned() {
        return isUncleaned;
    }

    public Document getDocument() {
        return doc;
    }

    public JTextPane getTextPane() {
        return textPane;
    }

    public void newDocument(String name) {
        createEditorTab(name);
    }

    public void newResource() {
        createEditorTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW"));
    }

    public void openResource() {

    }

    /**
     * Both save entry points queue the work on the event dispatch thread; the boolean result of
     * the save is not passed back to the caller.
     */
    public void saveAsResource() {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                saveAsFile();
            }
        });

    }

    public void saveResource() {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                saveFile();
            }
        });
    }

    /**
     * Removes the path from the open-document list, drops the document reference and removes the
     * tab by its title. getDocument returns null afterwards, so methods that read document
     * properties must not run on this instance again.
     */
    public void closeResource() {

        Object o = getDocument().getProperty("path");
        if (o != null) {
            String path = o.toString();
            List docs = topui.getResourceLoader().getDocumentLoaderList();
            docs.remove(path);
        }
        doc = null;
        tview = topui.getTabView();
        tview.removeTab(name);
    }

    /**
     * Prints through the desktop print action when a file is known and its path contains a dot
     * anywhere; otherwise, or when desktop printing throws, the main view prints the text
     * component. Without desktop print support the user is told so before the same fallback.
     */
    public void printResource() {

        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.PRINT)) {
            Document doc = getDocument();

            java.io.File file = (java.io.File) doc.getProperty("file");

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
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT PRINT ACTION IS NOT SUPPORTED ON YOUR SYSTEM."),
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
            topui.printTextComponent();

        }
    }

    //Undo/Redo support
    protected MyUndoListener undoHandler;

    /**
     * Next means redo and previous means undo, both on the handler stored in the current
     * document's undohandler property, which also becomes the field the key bindings use.
     */
    public void nextResource() {
        Document doc = getDocument();
        undoHandler = (MyUndoListener) doc.getProperty("undohandler");
        undoHandler.redoAction();
    }

    public void previousResource() {
        Document doc = getDocument();
        undoHandler = (MyUndoListener) doc.getProperty("undohandler");
        undoHandler.undoAction();
    }

    /**
     * Grows the pane font by one point, for example 12 to 13, and merges the new family and size
     * into every character of the document, so text that carries its own size attribute changes
     * too.
     */
    public void plusResource() {
        if (textPane != null) {
            Font font = textPane.getFont();
            float size = font.getSize() + 1;
            font = font.deriveFont(size);
            textPane.setFont(font);
            MutableAttributeSet attr = textPane.getInputAttributes();
            StyleConstants.setFontFamily(attr, font.getFamily());
            StyleConstants.setFontSize(attr, font.getSize());
            StyledDocument doc = textPane.getStyledDocument();
            doc.setCharacterAttributes(0, doc.getLength(), attr, false);
        }
    }

    /**
     * Same as plusResource but one point smaller.
     */
    public void minusResource() {
        if (textPane != null) {
            Font font = textPane.getFont();
            float size = font.getSize() - 1;
            font = font.deriveFont(size);
            textPane.setFont(font);
            MutableAttributeSet attr = textPane.getInputAttributes();
            StyleConstants.setFontFamily(attr, font.getFamily());
            StyleConstants.setFontSize(attr, font.getSize());
            StyledDocument doc = textPane.getStyledDocument();
            doc.setCharacterAttributes(0, doc.getLength(), attr, false);
        }
    }

    private MySwingWorker worker;

    /**
     * The main view's resource view prepares the search string, and the search then starts at the
     * caret.
     */
    public void search(String m, String r) {
        m = topui.getResourceView().prepareSearchString(m);
        lookUpText(m, r, -1);
    }

    /**
     * Interrupts the worker when one is set.
     */
    public void stopSearch() {
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * Runs a regex search on the event dispatch thread, starting at pos or, when pos is -1, at the
     * caret. The search-case preference decides case sensitivity, and any failure such as an
     * invalid pattern is printed. After a miss the user may restart from offset 0, which queues a
     * new search.
     */
    private void lookUpText(final String m, final String r, final int pos) {

        if (textPane == null) {
            return;
        } 

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                JTextComponent jt = textPane;

                if (jt != null) {

                    Document doc = jt.getDocument();
                    String text = null;
                    try {
                        text = doc.getText(0, doc.getLength());
                    } catch (Exception e) {
                    }

                    try {
                        Pattern p;
                        if (AppPreferences.searchCase) {
                            p = Pattern.compile(m);
                        } else {
                            p = Pattern.compile(m, Pattern.CASE_INSENSITIVE);
                        }

                        Matcher ma = p.matcher(text);
                       int i;
                        if (pos != -1) {
                            i = pos;
                        } else {
                            i = jt.getCaretPosition();
                        }

                        if (ma.find(i)) {

                            // A replacement on an editable pane offers Replace All first.
                            if (r != null && jt.isEditable()) {

                                int o = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE ALL?"),
                                        ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AND REPLACE"),
                                        JOptionPane.YES_NO_OPTION);

                                // Replaces the found match and every later one; appendReplacement
                                // copies the text before the first match unchanged and interprets
                                // $ group references in r. setText swaps the whole document, and
                                // the caret returns to the starting offset.
                                if (o == JOptionPane.YES_OPTION) {
                                    StringBuffer sb = new StringBuffer();
                                    do {
                                        ma.appendReplacement(sb, r);
                                    } while (ma.find());

                                    if (sb.length() > 0) {
                                        ma.appendTail(sb);
                                        jt.setText(sb.toString());
                                        jt.setCaretPosition(i);
                                        jt.requestFocus();
                                    }

                                } else {
                                    // A single replacement inserts r literally and then selects
                                    // it, from the match start over r.length() characters. Focus
                                    // requests are disabled while the selection changes and
                                    // re-enabled afterwards.
                                    jt.setRequestFocusEnabled(false);
                                    jt.setSelectionStart(ma.start());
                                    jt.setSelectionEnd(ma.end());                                  
                                    jt.replaceSelection(r);
                                    jt.setSelectionStart(ma.start());
                                    jt.setSelectionEnd(ma.start() + r.length());

                                    jt.setRequestFocusEnabled(true);
                                    jt.requestFocus();                                  
                                }

                            } else {
                                jt.setRequestFocusEnabled(false);

                                jt.setSelectionStart(ma.start());
                                jt.setSelectionEnd(ma.end());
                                jt.setRequestFocusEnabled(true);
                                jt.requestFocus();
                            }

                        } else {

                            int o = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOT FOUND. CONTINUE FROM THE START?"),
                                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AND REPLACE"),
                                    JOptionPane.YES_NO_OPTION);

                            if (o == JOptionPane.YES_OPTION) {
                                lookUpText(m, r, 0);
                                jt.repaint();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A search string beginning with >fca= sets AppPreferences.fca to the rest,
                    // with every literal word newline turned into a line break: >fca=a newline b
                    // gives a line break between "a " and " b". This runs whether or not the
                    // search found anything.
                    if (m.startsWith(">") && m.startsWith(">fca=")) {
                        AppPreferences.fca = m.substring(m.indexOf("=") + 1);
                        if (AppPreferences.fca.indexOf("newline") != -1) {
                            AppPreferences.fca = AppPreferences.fca.replaceAll("newline", "\n");
                        }
                    }
                }
            }
        });

    }

    /**
     * Builds the two highlight painters from the segment and selection color preferences, each
     * passed to toAlphaColor with 85 when a grid or background image is used. The handles are
     * cleared without removing highlights already drawn, which is why getSourceContent calls
     * cancelSegmentStyle first when handles exist.
     */
    void setSegmentStyle() {
        if (textPane != null) {
            Color segment = new Color(AppPreferences.segment);
            if (AppPreferences.backGrid || AppPreferences.pBackgroundIm.length() > 0) {
                segment = topui.toAlphaColor(segment, 85);
            }
            Color segment2 = new Color(AppPreferences.selection);
            if (AppPreferences.backGrid || AppPreferences.pBackgroundIm.length() > 0) {
                segment2 = topui.toAlphaColor(segment2, 85);
            }

            myHighlightPainter = new MyHighlightPainter(segment);
            myHighlightPainter2 = new MyHighlightPainter(segment2);
            hasHighlighter = true;
            taghighlight1 = null;
            taghighlight2 = null;
        }
    }

    /**
     * Removes only highlights drawn with MyHighlightPainter, leaving others in place, and clears
     * both handles. getHighlights returns an array, so removing entries inside the loop does not
     * disturb the iteration.
     */
    void cancelSegmentStyle() {

        if (textPane != null) {
            Highlighter hilite = textPane.getHighlighter();
            Highlighter.Highlight[] hilites = hilite.getHighlights();
            for (int i = 0; i < hilites.length; i++) {
                if (hilites[i].getPainter() instanceof MyHighlightPainter) {
                    hilite.removeHighlight(hilites[i]);
                }
            }
            taghighlight1 = null;
            taghighlight2 = null;
        }
    }

    /**
     * Null for documents that were never saved or loaded from a file.
     */
    public String getLocation() {
        String href = null;
        Document doc = getDocument();
        href = (String) doc.getProperty("path");
        return href;
    }

    /**
     * Hands out the full text for translation. An empty document returns null and changes nothing.
     * Otherwise the source property is set, the work range is the selection if any or else the
     * whole text, the pane becomes read-only while the client property edit remembers whether it
     * was editable, and segment highlights are reset.
     */
    public String getSourceContent() {

        try {
            Document doc = getDocument();

            String source = doc.getText(0, doc.getLength());
            if (source.length() == 0) {
                return null;
            }

            doc.putProperty("source", new Boolean(true));

            endPosition = doc.getLength();
            startPosition = 0;

            if (textPane != null) {
                String sel = textPane.getSelectedText();
                if (sel != null) {
                    startPosition = textPane.getSelectionStart();
                    endPosition = textPane.getSelectionEnd();
                }

                if (textPane.isEditable()) {
                    textPane.setEditable(false);
                    textPane.putClientProperty("edit", new Boolean(true));
                } else {
                    textPane.putClientProperty("edit", new Boolean(false));
                }

                if (taghighlight1 != null || taghighlight2 != null) {
                    cancelSegmentStyle();
                }

                setSegmentStyle();  
            }

            return source;

        } catch (BadLocationException ble) {
            ble.printStackTrace();

        }
        return null;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    /**
     * Moves the caret to to when it lies inside the document, so the caret listener scrolls it
     * into view. With segment text the first painter is used, without it the second; an existing
     * handle is moved instead of adding another highlight.
     */
    public void highlightSegment(int from, int to, String segment) {

        if (textPane != null) {
            int len = doc.getLength();
            if (to < len) {
                textPane.setCaretPosition(to);
            }
            
            if (!hasHighlighter) {
                setSegmentStyle();
            }
            try {
                Highlighter hilite = textPane.getHighlighter();

                if (segment != null) {
                    if (taghighlight1 != null) {
                        hilite.changeHighlight(taghighlight1, from, to);
                    } else {
                        taghighlight1 = hilite.addHighlight(from, to, myHighlightPainter);
                    }

                } else {
                    if (taghighlight2 != null) {
                        hilite.changeHighlight(taghighlight2, from, to);
                    } else {
                        taghighlight2 = hilite.addHighlight(from, to, myHighlightPainter2);  // selection color
                    }
                }

            } catch (Exception ble) {
                ble.printStackTrace();
            }
        }

    }

    /**
     * Delegates to the project, choosing the unclean path when isUncleaned is set.
     */
    public String translate(Document sdoc, Project pr) {

        String s = null;
        if (isUncleaned) {
            s = pr.translateUnclean(sdoc);
        } else {
            s = pr.translate(sdoc);
        }

        return s;
    }

    /**
     * Writes a preview of the translation next to the source. With no spath the file is the source
     * directory plus the localized PREVIEW name plus the source extension, so /d/report.docx
     * yields a .docx preview in /d, which is then opened in the resource view. A given spath gets
     * the extension appended unless it already ends with it, and a path equal to the source,
     * ignoring case, is refused. A failed write falls back to preview2.
     */
    public void preview(Project pr, String spath) {

        Document sdoc = getDocument();
        String path = (String) sdoc.getProperty("path");

        String prev = null;
        if (isUncleaned) {
            prev = pr.previewUnclean(sdoc);
        } else {
            prev = pr.preview(sdoc);
        }

        if (prev != null && path != null) {
            PlainDocument tdoc = new PlainDocument();
           
            try {
                tdoc.insertString(0, prev, null);
            } catch (BadLocationException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }

            File file = new File(path);
            String name = file.getName();
            String extention = null;

            int i;
            if ((i = name.lastIndexOf(".")) != -1) {
                extention = name.substring(i, name.length()).toLowerCase();
            } else {
                extention = "";
            }
            String parent = file.getParent();
            String prevFilePath;
            if (spath == null) {
                prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
            } else {
                if (spath.toLowerCase().endsWith(extention)) {
                    prevFilePath = spath;
                } else {
                    prevFilePath = spath + extention;
                }

                if (prevFilePath.equalsIgnoreCase(path)) {
                    JOptionPane.showMessageDialog(topui, "Never overwrite the original source language document!");
                    return;
                }
            }

            File previewFile = new File(prevFilePath);
            // saveFile applies the skeletons too, so placeholders in the preview text are expanded
            // back to markup as in a normal save.
            boolean save = saveFile(previewFile, tdoc);
            if (!save) {
                preview2(pr, spath);
            } else {
                if (spath == null) {
                    topui.getResourceView().viewFile(previewFile);
                }
            }
        }
    }

    /**
     * Second preview route, used when preview could not write its file. Unclean documents get no
     * preview here; otherwise the naming, source-overwrite check and viewer rules match preview,
     * and a failed write is not retried.
     */
    public void preview2(Project pr, String spath) {

        Document sdoc = getDocument();
        String path = (String) sdoc.getProperty("path");

        String prev = null;
        if (isUncleaned) {
            return;
        } else {
            prev = pr.preview2(sdoc);
        }

        if (prev != null && path != null) {
            PlainDocument tdoc = new PlainDocument();
            try {
                tdoc.insertString(0, prev, null);
            } catch (BadLocationException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }

            File file = new File(path);
            String name = file.getName();
            String extention = null;

            int i;
            if ((i = name.lastIndexOf(".")) != -1) {
                extention = name.substring(i, name.length()).toLowerCase();
            } else {
                extention = "";
            }
            String parent = file.getParent();
            String prevFilePath;
            if (spath == null) {
                prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
            } else {
                if (spath.toLowerCase().endsWith(extention)) {
                    prevFilePath = spath;
                } else {
                    prevFilePath = spath + extention;
                }
                if (prevFilePath.equalsIgnoreCase(path)) {
                    JOptionPane.showMessageDialog(topui, "Never overwrite the original source language document!");
                    return;
                }
            }

            File previewFile = new File(prevFilePath);
            boolean save = saveFile(previewFile, tdoc);
            if (save) {
                if (spath == null) {
                    topui.getResourceView().viewFile(previewFile);
                }
            }
        }
    }

    /**
     * Replaces the source text with the project's translation. A null or empty translation returns
     * false and leaves the document as it is. Removing and reinserting the text fires the document
     * listener, so the modified flag is set and the queued saveResource really writes. Highlights
     * are cleared, the editability recorded by getSourceContent is restored and the caret goes to
     * the start.
     */
    public boolean setTargetContent(Project p) {

        ParagraphStyledDocument sdoc = (ParagraphStyledDocument) getDocument();
        String s = translate(sdoc, p);

        if (s != null && s.length() > 0) {

            try {
                sdoc.remove(0, sdoc.getLength());
            } catch (BadLocationException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
            insertStringTags(sdoc, s);
            sdoc.setContents();

            if (textPane != null) {
                cancelSegmentStyle();
                Boolean e = (Boolean) textPane.getClientProperty("edit");
                if (e != null && e == true) {
                    textPane.setEditable(true);
                }
                textPane.setCaretPosition(0);
            }
            saveResource();
            
            return true;
        }

        return false;

    }
    
     /**
      * Maps escaped inline tags (and line breaks for Word) to native run markup for docx, odt,
      * pptx and xlsx. Combined keys cover every order, so a run of tags like "&lt;b&gt;&lt;i&gt;"
      * matches as one group. The XXX in the mark entries is replaced with the highlight color when
      * applied.
      */
     public void setCustomFormatMap(String format) {
            
        // Closing entries end with a bare <w:r>, so applyCustomFormatWord can append the saved run
        // properties and a new text element after them; only this format maps line breaks, to a
        // w:br inside the run.
        if (format.equals("Ms Word (*.docx/xml)") || format.equals("Ms Word OCR (*.docx/xml)")) {   
            customFormatMap = new HashMap();
            customFormatMap.put("\n", "</w:t><w:br/><w:t xml:space=\"preserve\">");
            customFormatMap.put("&lt;b&gt;", "</w:t></w:r><w:r><w:rPr><w:b/></w:rPr><w:t>");
            customFormatMap.put("&lt;/b&gt;", "</w:t></w:r><w:r>");
            customFormatMap.put("&lt;i&gt;", "</w:t></w:r><w:r><w:rPr><w:i/></w:rPr><w:t>");
            customFormatMap.put("&lt;/i&gt;", "</w:t></w:r><w:r>");     
            customFormatMap.put("&lt;u&gt;", "</w:t></w:r><w:r><w:rPr><w:u w:val=\"single\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;/u&gt;", "</w:t></w:r><w:r>");
            customFormatMap.put("&lt;sub&gt;", "</w:t></w:r><w:r><w:rPr><w:vertAlign w:val=\"subscript\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;/sub&gt;", "</w:t></w:r><w:r>");
            customFormatMap.put("&lt;sup&gt;", "</w:t></w:r><w:r><w:rPr><w:vertAlign w:val=\"superscript\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;/sup&gt;", "</w:t></w:r><w:r>");
            customFormatMap.put("&lt;mark&gt;", "</w:t></w:r><w:r><w:rPr><w:shd w:fill=\"XXX\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;/mark&gt;", "</w:t></w:r><w:r>");
            customFormatMap.put("&lt;b&gt;&lt;i&gt;", "</w:t></w:r><w:r><w:rPr><w:b/><w:i/></w:rPr><w:t>");
            customFormatMap.put("&lt;i&gt;&lt;b&gt;", "</w:t></w:r><w:r><w:rPr><w:b/><w:i/></w:rPr><w:t>");
            customFormatMap.put("&lt;b&gt;&lt;u&gt;", "</w:t></w:r><w:r><w:rPr><w:b/><w:u w:val=\"single\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;u&gt;&lt;b&gt;", "</w:t></w:r><w:r><w:rPr><w:b/><w:u w:val=\"single\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;u&gt;&lt;i&gt;", "</w:t></w:r><w:r><w:rPr><w:i/><w:u w:val=\"single\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;i&gt;&lt;u&gt;", "</w:t></w:r><w:r><w:rPr><w:i/><w:u w:val=\"single\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;b&gt;&lt;i&gt;&lt;u&gt;", "</w:t></w:r><w:r><w:rPr><w:b/><w:i/><w:u w:val=\"single\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;b&gt;&lt;u&gt;&lt;i&gt;", "</w:t></w:r><w:r><w:rPr><w:b/><w:i/><w:u w:val=\"single\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;u&gt;&lt;i&gt;&lt;b&gt;", "</w:t></w:r><w:r><w:rPr><w:b/><w:i/><w:u w:val=\"single\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;u&gt;&lt;b&gt;&lt;i&gt;", "</w:t></w:r><w:r><w:rPr><w:b/><w:i/><w:u w:val=\"single\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;i&gt;&lt;b&gt;&lt;u&gt;", "</w:t></w:r><w:r><w:rPr><w:b/><w:i/><w:u w:val=\"single\"/></w:rPr><w:t>");
            customFormatMap.put("&lt;i&gt;&lt;u&gt;&lt;b&gt;", "</w:t></w:r><w:r><w:rPr><w:b/><w:i/><w:u w:val=\"single\"/></w:rPr><w:t>");
            
        } else if (format.equals("LibreOffice (*.odt/ods/odp/odg)")) {
            customFormatMap = new HashMap();      
            customFormatMap.put("&lt;b&gt;", "<text:span text:style-name=\"T101\">");
            customFormatMap.put("&lt;/b&gt;", "</text:span>");
            customFormatMap.put("&lt;i&gt;", "<text:span text:style-name=\"T102\">");
            customFormatMap.put("&lt;/i&gt;", "</text:span>");     
            customFormatMap.put("&lt;u&gt;", "<text:span text:style-name=\"T103\">");
            customFormatMap.put("&lt;/u&gt;", "</text:span>");
            customFormatMap.put("&lt;sub&gt;", "<text:span text:style-name=\"T104\">");
            customFormatMap.put("&lt;/sub&gt;", "</text:span>");
            customFormatMap.put("&lt;sup&gt;", "<text:span text:style-name=\"T105\">");
            customFormatMap.put("&lt;/sup&gt;", "</text:span>");
            customFormatMap.put("&lt;mark&gt;", "<text:span text:style-name=\"T110\">");
            customFormatMap.put("&lt;/mark&gt;", "</text:span>");
            customFormatMap.put("&lt;b&gt;&lt;i&gt;", "<text:span text:style-name=\"T106\">");
            customFormatMap.put("&lt;i&gt;&lt;b&gt;", "<text:span text:style-name=\"T106\">");
            customFormatMap.put("&lt;u&gt;&lt;i&gt;", "<text:span text:style-name=\"T107\">");
            customFormatMap.put("&lt;i&gt;&lt;u&gt;", "<text:span text:style-name=\"T107\">");
            customFormatMap.put("&lt;u&gt;&lt;b&gt;", "<text:span text:style-name=\"T108\">");
            customFormatMap.put("&lt;b&gt;&lt;u&gt;", "<text:span text:style-name=\"T108\">");
            customFormatMap.put("&lt;b&gt;&lt;i&gt;&lt;u&gt;", "<text:span text:style-name=\"T109\">");
            customFormatMap.put("&lt;b&gt;&lt;u&gt;&lt;i&gt;", "<text:span text:style-name=\"T109\">");
            customFormatMap.put("&lt;u&gt;&lt;i&gt;&lt;b&gt;", "<text:span text:style-name=\"T109\">");
            customFormatMap.put("&lt;u&gt;&lt;b&gt;&lt;i&gt;", "<text:span text:style-name=\"T109\">");
            customFormatMap.put("&lt;i&gt;&lt;b&gt;&lt;u&gt;", "<text:span text:style-name=\"T109\">");
            customFormatMap.put("&lt;i&gt;&lt;u&gt;&lt;b&gt;", "<text:span text:style-name=\"T109\">");
          
        } else if (format.equals("Ms PowerPoint (*.pptx)")) {
            customFormatMap = new HashMap(); 
            customFormatMap.put("&lt;b&gt;", "</a:t></a:r><a:r><a:rPr b=\"1\"></a:rPr><a:t>");
            customFormatMap.put("&lt;/b&gt;", "</a:t></a:r><a:r>");
            customFormatMap.put("&lt;i&gt;", "</a:t></a:r><a:r><a:rPr i=\"1\"></a:rPr><a:t>");
            customFormatMap.put("&lt;/i&gt;", "</a:t></a:r><a:r><a:t>");
            customFormatMap.put("&lt;u&gt;", "</a:t></a:r><a:r><a:rPr u=\"sng\"></a:rPr><a:t>");
            customFormatMap.put("&lt;/u&gt;", "</a:t></a:r><a:r>");
            customFormatMap.put("&lt;sub&gt;", "</a:t></a:r><a:r><a:rPr baseline=\"-33000\"></a:rPr><a:t>");
            customFormatMap.put("&lt;/sub&gt;", "</a:t></a:r><a:r>");
            customFormatMap.put("&lt;sup&gt;", "</a:t></a:r><a:r><a:rPr baseline=\"40000\"></a:rPr><a:t>");
            customFormatMap.put("&lt;/sup&gt;", "</a:t></a:r><a:r>");
            customFormatMap.put("&lt;mark&gt;", "</a:t></a:r><a:r><a:rPr><a:highlight><a:srgbClr val=\"XXX\"/></a:highlight></a:rPr><a:t>");
            customFormatMap.put("&lt;/mark&gt;", "</a:t></a:r><a:r>");
            customFormatMap.put("&lt;b&gt;&lt;i&gt;", "</a:t></a:r><a:r><a:rPr b=\"1\" i=\"1\"></a:rPr><a:t>");
            customFormatMap.put("&lt;i&gt;&lt;b&gt;", "</a:t></a:r><a:r><a:rPr b=\"1\" i=\"1\"></a:rPr><a:t>");
            customFormatMap.put("&lt;b&gt;&lt;u&gt;", "</a:t></a:r><a:r><a:rPr b=\"1\" u=\"sng\"></a:rPr><a:t>");
            customFormatMap.put("&lt;u&gt;&lt;b&gt;", "</a:t></a:r><a:r><a:rPr b=\"1\" u=\"sng\"></a:rPr><a:t>");
            customFormatMap.put("&lt;u&gt;&lt;i&gt;", "</a:t></a:r><a:r><a:rPr i=\"1\" u=\"sng\"></a:rPr><a:t>");
            customFormatMap.put("&lt;i&gt;&lt;u&gt;", "</a:t></a:r><a:r><a:rPr i=\"1\" u=\"sng\"></a:rPr><a:t>");
            customFormatMap.put("&lt;b&gt;&lt;i&gt;&lt;u&gt;", "</a:t></a:r><a:r><a:rPr b=\"1\" i=\"1\" u=\"sng\"></a:rPr><a:t>");
            customFormatMap.put("&lt;b&gt;&lt;u&gt;&lt;i&gt;", "</a:t></a:r><a:r><a:rPr b=\"1\" i=\"1\" u=\"sng\"></a:rPr><a:t>");
            customFormatMap.put("&lt;u&gt;&lt;i&gt;&lt;b&gt;", "</a:t></a:r><a:r><a:rPr b=\"1\" i=\"1\" u=\"sng\"></a:rPr><a:t>");
            customFormatMap.put("&lt;u&gt;&lt;b&gt;&lt;i&gt;", "</a:t></a:r><a:r><a:rPr b=\"1\" i=\"1\" u=\"sng\"></a:rPr><a:t>");
            customFormatMap.put("&lt;i&gt;&lt;b&gt;&lt;u&gt;", "</a:t></a:r><a:r><a:rPr b=\"1\" i=\"1\" u=\"sng\"></a:rPr><a:t>");
            customFormatMap.put("&lt;i&gt;&lt;u&gt;&lt;b&gt;", "</a:t></a:r><a:r><a:rPr b=\"1\" i=\"1\" u=\"sng\"></a:rPr><a:t>");
             
        } else if (format.equals("Ms Excel (*.xlsx)")) {
            customFormatMap = new HashMap(); 
            customFormatMap.put("&lt;b&gt;", "<r><rPr><b val=\"true\"/></rPr><t>");
            customFormatMap.put("&lt;/b&gt;", "</t></r>");
            customFormatMap.put("&lt;i&gt;", "<r><rPr><i val=\"true\"/></rPr><t>");
            customFormatMap.put("&lt;/i&gt;", "</t></r>");
            customFormatMap.put("&lt;u&gt;", "<r><rPr><u val=\"single\"/></rPr><t>");
            customFormatMap.put("&lt;/u&gt;", "</t></r>");
            customFormatMap.put("&lt;sub&gt;", "<r><rPr><vertAlign val=\"subscript\"/></rPr><t>");
            customFormatMap.put("&lt;/sub&gt;", "</t></r>");
            customFormatMap.put("&lt;sup&gt;", "<r><rPr><vertAlign val=\"superscript\"/></rPr><t>");
            customFormatMap.put("&lt;/sup&gt;", "</t></r>");
            customFormatMap.put("&lt;b&gt;&lt;i&gt;", "<r><rPr><b val=\"true\"/><i val=\"true\"/></rPr><t>");
            customFormatMap.put("&lt;i&gt;&lt;b&gt;", "<r><rPr><b val=\"true\"/><i val=\"true\"/></rPr><t>");
            customFormatMap.put("&lt;b&gt;&lt;u&gt;", "<r><rPr><b val=\"true\"/><u val=\"single\"/></rPr><t>");
            customFormatMap.put("&lt;u&gt;&lt;b&gt;", "<r><rPr><b val=\"true\"/><u val=\"single\"/></rPr><t>");
            customFormatMap.put("&lt;u&gt;&lt;i&gt;", "<r><rPr><i val=\"true\"/><u val=\"single\"/></rPr><t>");
            customFormatMap.put("&lt;i&gt;&lt;u&gt;", "<r><rPr><i val=\"true\"/><u val=\"single\"/></rPr><t>");
            customFormatMap.put("&lt;b&gt;&lt;i&gt;&lt;u&gt;", "<r><rPr><b val=\"true\"/><i val=\"true\"/><u val=\"single\"/></rPr><t>");
            customFormatMap.put("&lt;b&gt;&lt;u&gt;&lt;i&gt;", "<r><rPr><b val=\"true\"/><i val=\"true\"/><u val=\"single\"/></rPr><t>");
            customFormatMap.put("&lt;u&gt;&lt;i&gt;&lt;b&gt;", "<r><rPr><b val=\"true\"/><i val=\"true\"/><u val=\"single\"/></rPr><t>");
            customFormatMap.put("&lt;u&gt;&lt;b&gt;&lt;i&gt;", "<r><rPr><b val=\"true\"/><i val=\"true\"/><u val=\"single\"/></rPr><t>");
            customFormatMap.put("&lt;i&gt;&lt;b&gt;&lt;u&gt;", "<r><rPr><b val=\"true\"/><i val=\"true\"/><u val=\"single\"/></rPr><t>");
            customFormatMap.put("&lt;i&gt;&lt;u&gt;&lt;b&gt;", "<r><rPr><b val=\"true\"/><i val=\"true\"/><u val=\"single\"/></rPr><t>");
        }
        
    }
    
    /**
     * One match is a run of consecutive escaped opening tags, a run of closing tags, or a newline,
     * which is how combinations like &lt;b&gt;&lt;i&gt; reach their combined key. A run of opening
     * tags with no key, such as four tags or a repeated tag, is left unchanged.
     */
    private Pattern customFormatPattern = Pattern.compile("(&lt;([biu]|sup|sub|mark)&gt;)+|(&lt;/([biu]|sup|sub|mark)&gt;)+|\n");
    
    /**
     * Converts escaped inline tags in one text part to run markup when the convertCustomTags
     * preference is on; inline is the markup before this text and lets the builders copy run
     * properties from it. The isWord, isPowerPoint and isExcel flags pick the builder, and any
     * other format uses plain lookup.
     */
    protected String applyCustomFormat(String s, String inline) {    
        if (!AppPreferences.convertCustomTags) {
            return s;
        }
        
        if (isWord) {
            return applyCustomFormatWord(s, inline);
            
        } else if (isPowerPoint) {
            return applyCustomFormatPowerPoint(s, inline);
            
        }  else if (isExcel) {
            return applyCustomFormatExcel(s, inline);
            
        } else {          
            return applyCustomFormatDefault(s, inline); 
        }      
    }
    
    /**
     * Splits w:r runs at each escaped tag. An opening replacement takes over properties from the
     * last w:rPr in inline: the whole block is saved for later, and the first lang, szCs, sz,
     * rFonts, color and highlight elements after it are each inserted right after the new w:rPr. A
     * closing replacement, ending in <w:r>, reopens the run with the saved block once and a
     * preserved w:t. Without inline, entries are used as they stand.
     */
    private String applyCustomFormatWord(String s, String inline) {
        
        Matcher m = customFormatPattern.matcher(s);  
        StringBuffer sb = new StringBuffer();
        String previousProps = null;
        
        while (m.find()) {
            String g = m.group();
            // Cuts a run of closing tags after its first one (&gt; is 4 characters), so
            // &lt;/b&gt;&lt;/i&gt; is looked up as &lt;/b&gt;.
            if (g.startsWith("&lt;/")) {  // remove params
                int et = g.indexOf("&gt;");
                if (et != -1) {
                    g = g.substring(0, et+4);
                }
            }          
            String r = (String)customFormatMap.get(g);         
            if (r != null) {
                // Example: inline ending <w:rPr><w:sz w:val="20"/></w:rPr><w:t> and text a
                // &lt;b&gt;x&lt;/b&gt; give a, then a run whose w:rPr holds the copied w:sz before
                // w:b around x, then a run reopened with the saved w:rPr block and a preserved
                // w:t.
                if (inline != null && r.indexOf("<w:rPr>") != -1) {
                    if (g.indexOf("mark") != -1) { 
                        // The highlight color string minus its first character fills the XXX slot.
                        r = r.replace("XXX", Colors.highlightColorHTML.substring(1));
                    }
                    StringBuffer buffer = new StringBuffer(r);
                    int i = inline.lastIndexOf("<w:rPr>");
                    if (i != -1) {
                        int n = inline.indexOf("</w:rPr>", i);
                        if (n != -1) {
                            previousProps = inline.substring(i, n + 8);
                        }
                       // Each copied element is inserted at the same spot right after <w:rPr> (7
                       // characters), so later insertions land in front of earlier ones and the
                       // replacement's own formatting element stays last.
                       int j = inline.indexOf("<w:lang ", i);
                        if (j != -1) {
                            int k = inline.indexOf(">", j);
                            if (k != -1) {
                                String ins = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<w:rPr>");
                                if (ii != -1) {
                                    buffer.insert(ii + 7, ins);
                                }
                            }
                        } 
                        j = inline.indexOf("<w:szCs ", i);  // leave the context-specif tags!
                        if (j != -1) {
                            int k = inline.indexOf(">", j);
                            if (k != -1) {
                                String ins = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<w:rPr>");
                                if (ii != -1) {
                                    buffer.insert(ii + 7, ins);

                                }
                            }
                        }
                        j = inline.indexOf("<w:sz ", i);  //leave the context-specif tags!
                        if (j != -1) {
                            int k = inline.indexOf(">", j);
                            if (k != -1) {
                                String ins = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<w:rPr>");
                                if (ii != -1) {
                                    buffer.insert(ii + 7, ins);
                                }
                            }
                        } 
                        j = inline.indexOf("<w:rFonts", i);  //leave the context-specif tags!
                        if (j != -1) {
                            int k = inline.indexOf(">", j);
                            if (k != -1) {
                                String fonts = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<w:rPr>");
                                if (ii != -1) {
                                    buffer.insert(ii + 7, fonts);
                                }
                            }
                        } 
                        j = inline.indexOf("<w:color", i);  // leave the context-specif tags!
                        if (j != -1) {
                            int k = inline.indexOf(">", j);
                            if (k != -1) {
                                String color = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<w:rPr>");
                                if (ii != -1) {
                                    buffer.insert(ii + 7, color);
                                }
                            }
                        }
                        j = inline.indexOf("<w:highlight", i);  //leave the context-specif tags!
                        if (j != -1) {
                            int k = inline.indexOf(">", j);
                            if (k != -1) {
                                String hl = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<w:rPr>");
                                if (ii != -1) {
                                    buffer.insert(ii + 7, hl);
                                }
                            }
                        }
                    }
                    r = buffer.toString();
                } else if (inline != null && r.endsWith("<w:r>")) {
                    
                    StringBuffer buffer = new StringBuffer(r);
                    if (previousProps != null) {
                        buffer.append(previousProps);
                        previousProps = null;
                    } 
                    buffer.append("<w:t xml:space=\"preserve\">");
                    r = buffer.toString();
                }
                m.appendReplacement(sb, r);                
            }
        } 
        
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Same scheme for a:r runs. From the last a:rPr in inline, previousProps keeps the whole
     * element and previousPropsPart its child content; lang and sz attributes are copied into the
     * new a:rPr right after its six-character name, and the child content goes before the new
     * </a:rPr>. Example: an earlier <a:rPr lang="sv" sz="1200"> with &lt;b&gt; gives <a:rPr
     * sz="1200" lang="sv" b="1">. Closing replacements ending in <a:r> get the saved element and
     * <a:t>.
     */
    private String applyCustomFormatPowerPoint(String s, String inline) {
        
        Matcher m = customFormatPattern.matcher(s);
        StringBuffer sb = new StringBuffer();
        
        String previousProps = null;
        String previousPropsPart = null;
        
        while (m.find()) {
            String g = m.group();
            if (g.startsWith("&lt;/")) {  // remove params
                int et = g.indexOf("&gt;");
                if (et != -1) {
                    g = g.substring(0, et+4);
                }
            }
            
            String r = (String)customFormatMap.get(g);
            if (r != null) {
                if (inline != null && r.indexOf("<a:rPr") != -1) {  //    "</a:t></a:r><a:r><a:rPr b=\"1\" i=\"1\" u=\"sng\"></a:rPr><a:t>"
                    if (g.indexOf("mark") != -1) { 
                        r = r.replace("XXX", Colors.highlightColorHTML.substring(1));
                    }
                    
                    StringBuffer buffer = new StringBuffer(r);
                    
                    int i = inline.lastIndexOf("<a:rPr");
                    if (i != -1) {
                        int p = inline.indexOf(">", i);
                        int n = inline.indexOf("</a:rPr>", i); 
                        // When the earlier properties have no </a:rPr>, nothing is saved for the
                        // closers.
                        if (n != -1) {
                            previousProps = inline.substring(i, n + 8);
                          previousPropsPart = inline.substring(p+1, n);
                        }
                       int j = inline.indexOf("lang=\"", i); 
                        if (j != -1) {  //  lang="sv" dirty="0"
                            int k = inline.indexOf("\"", j + 6);
                            if (k != -1) {
                                String ins = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<a:rPr");
                                if (ii != -1) {
                                    buffer.insert(ii + 6, " " + ins);
                                }
                            }
                        }  
                       j = inline.indexOf("sz=\"", i);  //leave the context-specif tags!
                        if (j != -1) { 
                            int k = inline.indexOf("\"", j + 4);
                            if (k != -1) {
                                String ins = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<a:rPr");
                                if (ii != -1) {
                                    buffer.insert(ii + 6, " " + ins);
                                }
                            }
                        }  
                        if (previousPropsPart != null && previousPropsPart.length() > 0) {
                            int k = buffer.indexOf("</a:rPr>");
                            if (k != -1) {
                                buffer.insert(k, previousPropsPart);
                            }
                            previousPropsPart = null;
                        }     
                    }
                    r = buffer.toString();
                } else if (inline != null && r.endsWith("<a:r>")) {
                    
                    StringBuffer buffer = new StringBuffer(r);
                    if (previousProps != null) {
                        buffer.append(previousProps);
                        previousProps = null;
                    } 

                    buffer.append("<a:t>");
                    r = buffer.toString();
                }
                m.appendReplacement(sb, r);                
            }
        } 
        
        m.appendTail(sb);
        return sb.toString();
    }
    
    /**
     * Works only inside a shared-string text element: without inline, or when inline neither ends
     * with a bare <si><t> opener nor contains a run text opener, the text returns unchanged. noRun
     * marks text that starts outside any run; replacements then close only </t> rather than
     * </t></r>, and closers reopen no r element.
     */
    private String applyCustomFormatExcel(String s, String inline) {
        
        if (inline == null) {
            return s;
        }

        boolean noRun = false;
        if (inline.endsWith("<si><t>") || inline.endsWith("<si><t xml:space=\"preserve\">")) {
            noRun = true;  // no run at the start
        } else if (inline.indexOf("</rPr><t") == -1 && inline.indexOf("<r><t") == -1) {
            return s;
        }
        
        Matcher m = customFormatPattern.matcher(s);
        StringBuffer sb = new StringBuffer();
        String previousProps = null;
        
        while (m.find()) {
            String g = m.group();
            if (g.startsWith("&lt;/")) {  // remove params
                int et = g.indexOf("&gt;");
                if (et != -1) {
                    g = g.substring(0, et+4);
                }
            }
            
            String r = (String)customFormatMap.get(g);
            if (r != null) {
                // Every replacement except a bare run end is prefixed with the close of the
                // current text, and of the run too when one is open: inside a run &lt;b&gt;
                // becomes </t></r><r><rPr><b val="true"/></rPr><t>.
                if (!r.equals("</t></r>")) {                  
                     if (!noRun) {
                      r = "</t></r>" + r; 
                     } else {
                         r = "</t>" + r; 
                     }
                }
                
                if (r.indexOf("<rPr>") != -1) {
                    StringBuffer buffer = new StringBuffer(r);
                    // Copies the first charset, sz, rFont and family elements after the last rPr
                    // in inline into the new rPr, each right after <rPr> (5 characters), and saves
                    // that rPr block for the next closer.
                    int i = inline.lastIndexOf("<rPr>");
                    if (i != -1) {
                        int n = inline.indexOf("</rPr>", i);
                        if (n != -1) {
                            previousProps = inline.substring(i, n + 6);
                        }  
                        int j = inline.indexOf("<charset ", i);  
                        if (j != -1) {
                            int k = inline.indexOf(">", j);
                            if (k != -1) {
                                String ins = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<rPr>");
                                if (ii != -1) {
                                    buffer.insert(ii + 5, ins);
                                }
                            }
                        }               
                        j = inline.indexOf("<sz ", i);  //leave the context-specif tags!
                        if (j != -1) {
                            int k = inline.indexOf(">", j);
                            if (k != -1) {
                                String ins = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<rPr>");
                                if (ii != -1) {
                                    buffer.insert(ii + 5, ins);
                                }
                            }
                        }
                        j = inline.indexOf("<rFont", i);  //leave the context-specif tags!
                        if (j != -1) {
                            int k = inline.indexOf(">", j);
                            if (k != -1) {
                                String fonts = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<rPr>");
                                if (ii != -1) {
                                    buffer.insert(ii + 5, fonts);
                                }
                            }
                        }
                        j = inline.indexOf("<family", i);  //leave the context-specif tags!
                        if (j != -1) {
                            int k = inline.indexOf(">", j);
                            if (k != -1) {
                                String fonts = inline.substring(j, k+1);
                                int ii = buffer.indexOf("<rPr>");
                                if (ii != -1) {
                                    buffer.insert(ii + 5, fonts);
                                }
                            }
                        }
                    }
                    r = buffer.toString();
                    
                } else if (r.endsWith("</r>")) {
                    // A run end reopens a run with the saved properties and a new text element, so
                    // the text after the closing tag keeps the formatting it had before the
                    // opening tag.
                    StringBuffer buffer = new StringBuffer(r);
                    if (!noRun) buffer.append("<r>");
                    if (previousProps != null) {
                        buffer.append(previousProps);
                        previousProps = null;
                    } 
                    if (!noRun) {
                    buffer.append("<t xml:space=\"preserve\">");
                    } else {
                        buffer.append("<t>!!");
                    }
                    r = buffer.toString();
                }  
                m.appendReplacement(sb, r);                
            }
        } 
        
        m.appendTail(sb);
        return sb.toString();
    }
    
    /**
     * Plain lookup: keyed groups are replaced, and groups without a key stay in the output because
     * the next appendReplacement or appendTail copies them along with the surrounding text.
     */
    private String applyCustomFormatDefault(String s, String inline) {
       Matcher m = customFormatPattern.matcher(s);
       StringBuffer sb = new StringBuffer();
       
        while (m.find()) {
            String g = m.group();
            if (g.startsWith("&lt;/")) {  // remove params
                int et = g.indexOf("&gt;");
                if (et != -1) {
                    g = g.substring(0, et+4);
                }
            }          
            String r = (String)customFormatMap.get(g);         
            if (r != null) {
                m.appendReplacement(sb, r);
            } 
        } 
        
        m.appendTail(sb);
        return sb.toString();
    }
    
     /**
      * Always null: this document type supplies no segmentation rule of its own.
      */
     public String getSegmentationRule() {
        return null;
    }

    /**
     * Turns a style code into the ctype suffix used in placeholders: 2 bold, 4 italic and 8
     * underline add up to 6, 10, 12 and 14, while 16 to 24 each name one style. 0 and any other
     * value give null, so getContent adds no style to the ctype. insertStringTags reads the same
     * codes.
     */
    protected String createStyleAttribute(int tstyle) {
        String attr;

        if (tstyle == 2) {
            attr = "bold";
        } else if (tstyle == 4) {
            attr = "italic";
        } else if (tstyle == 8) {
            attr = "underline";
        } else if (tstyle == 6) {
            attr = "bold;italic";
        } else if (tstyle == 10) {
            attr = "bold;underline";
        } else if (tstyle == 12) {
            attr = "italic;underline";
        } else if (tstyle == 14) {
            attr = "bold;italic;underline";
        } else if (tstyle == 16) {
            attr = "subscript";
        } else if (tstyle == 18) {
            attr = "superscript";
        } else if (tstyle == 20) {
            attr = "strikethrough";
        } else if (tstyle == 22) {
            attr = "caps";
        } else if (tstyle == 24) {
            attr = "smallcaps";
        } else {
            return null;
        }
        return attr;
    }

}
