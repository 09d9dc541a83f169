/*
 * Builds the source-segment panel of the translator window: a toolbar of editing, zoom,
 * translation and recording buttons above a scrolling styled text pane that shows the current
 * source segment. The constructor sets background, opacity and border from AppPreferences, then
 * calls createToolBar before createTextArea, and only then may start selection recording, which
 * needs the bar and buttonSelectedWords to exist. Mouse, key, caret and document listeners on the
 * pane pass selections and events to the main view (topui) and, through it, to the resource,
 * target, workflow and project views. Selection recording keeps picked words in itemsMap, an
 * insertion-ordered map from trimmed text to a two-string context; the count shows on
 * buttonSelectedWords, and a popup menu rebuilt on every show lets the user translate, list, clear
 * or remove entries. Much shared state lives in static AppPreferences fields, which this code both
 * reads and writes.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.ai.CTLinguist;
import translator.text.ProtectedDocument;
import translator.text.SegmentEditorKit;
import translator.text.TargetStyleConstants;
import translator.translatables.TextDocument;
import translator.ui.Colors;
import translator.ui.GridPanel;
import translator.ui.HTMLFormat;
import translator.ui.HighlightCaret;
import translator.ui.SelectWordAction;
import translator.ui.kodo.KodoGlowingBorder;

/**
 * Extends GridPanel so the panel can paint its own grid and a translucent background, as the
 * constructor chooses from the preferences.
 */
public class SourceView extends GridPanel {

    /**
     * Owning main window; almost every action reaches the other panes and views through it, so it
     * must be set before the toolbar and text area are built.
     */
    private MainView topui;
    /**
     * Undo listener registered on the source document in createTextArea; the toolbar undo and redo
     * buttons reach it through getUndoHandler when source editing is allowed and the source pane
     * has focus.
     */
    private MyUndoListener undoHandler;
    private JScrollPane jscroll;
    private JToolBar bar;
    private JButton buttonTrans;
    private JTextPane sourceTextPane;
    /**
     * Popup for recorded selections; null means recording is stopped, and addSelectedWord and
     * showSelectionPopUp start recording when they find it null.
     */
    private JPopupMenu pop;
    private Prompter prompter;
    /**
     * Raw map keyed by trimmed selected text, with String[2] values holding the whole source text
     * and the target selection or text (both null when recorded without context); insertion order
     * sets the order of listings and menus; null while recording is stopped.
     */
    private LinkedHashMap itemsMap;
    private StyledDocument document;
    /**
     * Wraps the source pane; protectTags and resetTagProtection only delegate to it.
     */
    private ProtectedDocument protectedDoc;
    /**
     * Package-visible, unlike the other buttons; created in createToolBar but put on the bar only
     * by startWordRecording.
     */
    JButton buttonSelectedWords;
    private JToggleButton buttonWhites;
    /**
     * Counts consecutive Shift releases in the source pane; any typed character or other released
     * key resets it to 0, and reaching 2 triggers a match lookup.
     */
    private int shiftDown;
    /**
     * Text document that listSelections creates on first use and keeps appending to while its
     * document is non-null.
     */
    private TextDocument selectedWordsEditor;
    /**
     * Created at most once by addSpeakButton; stays null when no CTLinguist is available.
     */
    private JButton buttonSpeak;

    SourceView(MainView parent) {

        topui = parent;
 
        // Alpha for the glowing border colours: 180 by default, 0 under the System theme so the
        // border is invisible, and 255 minus the panel alpha in transparency mode, so a panel
        // alpha of 200 gives a border alpha of 55.
        int t = 180;
        if(AppPreferences.theme.equals("System")){
            t = 0;
        }
        else if(AppPreferences.alpha != -1){
            // An alpha other than -1 switches on transparency mode: the panel is non-opaque,
            // paints its grid, and takes tbackground2's RGB with the preference alpha.
            super.setOpaque(false);
            super.setGrid(true);
            super.setTransparent(true);
            Color c = new Color(AppPreferences.tbackground2);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            super.setBackground(color);
            t = 255 - AppPreferences.alpha;
            
        }else{
            // Opaque mode; a tbackground2 of 0 is treated as no custom colour, so the
            // look-and-feel background is kept.
            super.setOpaque(true);
            super.setGrid(AppPreferences.backGrid);
            if(AppPreferences.tbackground2 != 0){
                Color c = new Color(AppPreferences.tbackground2);
                super.setBackground(c);
            }
        }
        // The border uses two fixed light greys and the configured icon colour, all with the alpha
        // t chosen above.
        KodoGlowingBorder border = new KodoGlowingBorder();
        Color c = new Color(AppPreferences.iconsColor);
        Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), t);
        border.setColors(new Color(200, 200, 200, t), new Color(200, 200, 200, t), color);
        super.setBorder(border);
        setLayout(new BorderLayout());

        // Order matters: createToolBar creates bar and buttonSelectedWords, which
        // startWordRecording adds to and which createTextArea's listeners use.
        createToolBar();
        createTextArea();
        
        // A recording left on in the preferences restarts here with an empty map;
        // startWordRecording sets the preference to true again.
        if(AppPreferences.selectionRecording){
            startWordRecording();
            
        }        
    }
    
    /**
     * Adds a text-to-speech button only when the resource view has a CTLinguist, and only the
     * first time, since buttonSpeak is kept once created; later calls do nothing. Clicking it asks
     * the resource view to speak the selected text.
     */
    public void addSpeakButton(){
        CTLinguist gpt = topui.getResourceView().getCTLinguist();        
        if(gpt != null){
            if(buttonSpeak == null){
            buttonSpeak = new JButton();
            buttonSpeak.setForeground(new Color(AppPreferences.toolBarsForeground));
            buttonSpeak.setOpaque(false);
            buttonSpeak.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_TEXT_TO_SPEECH, buttonSpeak.getFont().getSize() + 4, Colors.getIconsColor());
            buttonSpeak.setIcon(ficon);
            buttonSpeak.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    topui.getResourceView().speakSelectedText();
                }
            });  
            // The bar is already laid out, so revalidate and repaint are needed for the new button
            // to appear.
            bar.add(buttonSpeak);
            bar.revalidate();
            bar.repaint();
                
            }
        }
    }

    /**
     * Replaces the glowing border set in the constructor with a titled border: a one-pixel
     * light-grey top line and the localized "SOURCE SEGMENT" title on the right, drawn in the
     * given colour.
     */
    public void setBorderTitleColor(Color color){
        super.setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.lightGray),
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SOURCE SEGMENT"), TitledBorder.RIGHT, TitledBorder.DEFAULT_POSITION, null, color));
    }

    /**
     * Builds the toolbar in this order: optional transparency slider, zoom plus and minus, change
     * case, undo, redo, cut, copy, paste, invisible-characters toggle, translate and transfer-MT.
     * buttonSelectedWords is configured here but not added, and the bar is finally placed north or
     * south.
     */
    private void createToolBar() {

        bar = new JToolBar();
        bar.setFloatable(false);
        
        bar.setOpaque(true);
        // The toolbar background is the main panel colour passed through GridPanel.darker with
        // factor 0.9.
        bar.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), .9));
        
        // The slider exists only in transparency mode; its range 0 to 255 matches a colour alpha
        // component.
        if(AppPreferences.alpha != -1){
            
            JSlider slider = new JSlider(0, 255, AppPreferences.alpha);
            slider.setName("SliderUITransparency");
            slider.setOpaque(false);
            slider.setPaintLabels(false);
            slider.setPaintTicks(false);
            // Width fixed at 50 pixels for both preferred and maximum size, so the toolbar cannot
            // stretch the slider; the height is the slider's own preferred height.
            slider.setPreferredSize(new Dimension(50, (int)slider.getPreferredSize().getHeight()));
            slider.setMaximumSize(new Dimension(50, (int)slider.getPreferredSize().getHeight()));
            // Each move writes the value to AppPreferences.alpha and reapplies it to every panel
            // in topui.getPanels, keeping each panel's red, green and blue; each element is cast
            // to GridPanel, so the list must contain only GridPanels.
            slider.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    JSlider slider = (JSlider) e.getSource();
                    AppPreferences.alpha =  slider.getValue(); 
                    ArrayList panels = topui.getPanels();
                    Iterator it = panels.iterator();
                    while(it.hasNext()){
                        GridPanel panel = (GridPanel)it.next();
                        Color c = panel.getBackground();
                        int r = c.getRed();
                        int g = c.getGreen();
                        int b = c.getBlue();
                        panel.setBackground(new Color(r, g, b, AppPreferences.alpha));
                    }
                }
            });
            
            bar.add(slider);
        
        
        }
        
        buttonSelectedWords = new JButton();
        buttonSelectedWords.setOpaque(false);
        buttonSelectedWords.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonSelectedWords.setForeground(new Color(AppPreferences.toolBarsForeground));
        if(AppPreferences.tbackground2 != 0){
            buttonSelectedWords.setBackground(topui.getMainPanelBackgroundColor());
        }
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_MOUSE, buttonSelectedWords.getFont().getSize() + 4, Colors.getIconsColor());
        buttonSelectedWords.setIcon(ficon);     
        buttonSelectedWords.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECTION RECORDING") + " (" + Options.getShortcutComboString("k35") + ")");
        buttonSelectedWords.setName("RecordListSelected");
        buttonSelectedWords.addActionListener(
                new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                
                int mod = e.getModifiers();
                // Shift-click sends all recorded words to translation and clears the list instead
                // of recording or showing the popup.
                if ((mod & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) {
                    translateSelectedWords();
                    return;
                }
                                
                // The word comes from the first non-null selection among the source pane, the
                // target pane and then the AI chat pane, the last one only when a CTLinguist
                // exists.
                String word = sourceTextPane.getSelectedText();
                if(word == null){
                    word =  topui.getTargetPane().getSelectedText();
                    if(word == null){
                        CTLinguist ai = topui.getResourceView().getCTLinguist();
                        if(ai != null){
                            word = ai.getChatPane().getSelectedText();
                        }
                    }
                }

                // With a selection in manual mode the click records it with context; with no
                // selection, or with automatic recording on (where mouseReleased already records),
                // the popup opens 5 pixels below the button, in coordinates relative to the bar.
                if (word != null && !AppPreferences.autoSelectionRecording) {
                    addSelectedWord(word, true);
                } else {
                    JButton button = (JButton) e.getSource();
                    showSelectionPopUp(bar, button.getX(), button.getY() + button.getHeight() + 5);
                }
            }
        });        
        
        buttonWhites = new JToggleButton();
        buttonWhites.setOpaque(false);
        buttonWhites.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        // The toggle starts in the saved state so it matches the "invisibles" property
        // createTextArea puts on the source document.
        buttonWhites.setSelected(AppPreferences.invisibles);
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_TEXTDIRECTION_L_TO_R, buttonWhites.getFont().getSize() + 4, Colors.getIconsColor());        
        buttonWhites.setIcon( ficon);
        buttonWhites.setToolTipText(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("SHOW INVISIBLE CHARACTERS") + " (" + Options.getShortcutComboString("k116") + ")");
        buttonWhites.setName("ShowInvisibleChars");       
        // Keeps the shared preference and the "invisibles" property of both the source and the
        // target documents in step: true when selected, removed by setting null when not. Both
        // panes are then repainted so the change shows at once.
        buttonWhites.addActionListener( new ActionListener(){
            @Override
            public void actionPerformed( ActionEvent e ){
                
                Document sdoc = topui.getSourcePane().getStyledDocument();
                Document tdoc = topui.getTargetPane().getStyledDocument();
                
                AppPreferences.invisibles = buttonWhites.isSelected();
                if( AppPreferences.invisibles ){                   
                    sdoc.putProperty("invisibles", true);
                    tdoc.putProperty("invisibles", true);                    
                }
                else{
                    sdoc.putProperty("invisibles", null);
                    tdoc.putProperty("invisibles", null);                    
                }
                topui.getSourcePane().repaint();
                topui.getTargetPane().repaint();
            }
        } );         
        
        
        JButton buttonZoomM = new JButton();
        buttonZoomM.setOpaque(false);             
        buttonZoomM.setToolTipText( ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ZOOM -") + " (" + Options.getShortcutComboString("k87") + ")" );
        ficon = FontIcon.of(MaterialDesign.MDI_MAGNIFY_MINUS, buttonZoomM.getFont().getSize() + 4, Colors.getIconsColor());
        buttonZoomM.setIcon(ficon);
        buttonZoomM.setName("DecreaseFontSize");
        buttonZoomM.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        // Zoom is handled by the resource view; this button only delegates.
        buttonZoomM.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().zoomMinus();
            }
        });    
        
        JButton buttonZoomP = new JButton();
        buttonZoomP.setOpaque(false);        
        buttonZoomP.setToolTipText( ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ZOOM +") + " (" + Options.getShortcutComboString("k86") + ")" );
        ficon = FontIcon.of(MaterialDesign.MDI_MAGNIFY_PLUS, buttonZoomP.getFont().getSize() + 4, Colors.getIconsColor());
        buttonZoomP.setIcon(ficon);
        buttonZoomP.setName("IncreaseFontSize");
        buttonZoomP.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonZoomP.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().zoomPlus();
            }
        });
        
        // Zoom plus is placed before zoom minus, although zoom minus was built first.
        bar.add(buttonZoomP);
        bar.add(buttonZoomM);
        
        JButton buttonLower = new JButton();
        buttonLower.setName("MenuEditTargetSegmentChangeCase");
        buttonLower.setOpaque(false);
        buttonLower.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SIZE, buttonLower.getFont().getSize() + 4, Colors.getIconsColor());
        buttonLower.setIcon(ficon);
        buttonLower.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHANGE CASE"));
        buttonLower.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Change case always works on the target pane, whichever component has focus,
                // calling cycleCase with argument 1.
                JTextComponent tc = topui.getTargetView().getTargetPane();
                topui.getResourceView().cycleCase(tc, 1);
            }
        });
        
        JButton buttonUndo = new JButton();
        buttonUndo.setName("UndoEdit");
        buttonUndo.setOpaque(false);
        buttonUndo.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonUndo.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNDO"));
        ficon = FontIcon.of(MaterialDesign.MDI_UNDO, buttonUndo.getFont().getSize() + 4, Colors.getIconsColor());
        buttonUndo.setIcon(ficon);
        buttonUndo.addActionListener( new ActionListener() {        
            @Override
            public void actionPerformed( ActionEvent e ){
                // Undo goes to the source handler only when source editing is allowed and the
                // focused component is the source pane; in every other case the target's undo
                // runs.
                if (AppPreferences.editSource && topui.getFocusedTextComponent().equals(topui.getSourcePane())) {
                    topui.getSourceView().getUndoHandler().undoAction();
                } else {
                    topui.getTargetView().getUndoHandler().undoAction();
                }
            }
        });

        JButton buttonRedo = new JButton();
        buttonRedo.setName("RedoEdit");
        buttonRedo.setOpaque(false);
        buttonRedo.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonRedo.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REDO"));
        ficon = FontIcon.of(MaterialDesign.MDI_REDO, buttonRedo.getFont().getSize() + 4, Colors.getIconsColor());
        buttonRedo.setIcon(ficon);        
        buttonRedo.addActionListener( new ActionListener(){
            @Override
            public void actionPerformed( ActionEvent e ){
                // Same routing rule as undo: the source handler only with source editing on and
                // the source pane focused, the target handler otherwise.
                if( AppPreferences.editSource && topui.getFocusedTextComponent().equals( topui.getSourcePane() ) ){
                    topui.getSourceView().getUndoHandler().redoAction();  
                }
                else{
                    topui.getTargetView().getUndoHandler().redoAction();  
                }
                
            }
        });
            
        bar.add(buttonLower);
        bar.add(buttonUndo);
        bar.add(buttonRedo);

        JButton buttonCut = new JButton();
        buttonCut.setOpaque(false);
        buttonCut.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonCut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CUT"));
        buttonCut.setName("Cut");
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_CUT, buttonCut.getFont().getSize() + 4, Colors.getIconsColor());
        buttonCut.setIcon(ficon);        
        buttonCut.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cut, copy and paste act on the text component the main view last recorded as
                // focused (set by focus listeners such as the one in createTextArea), not on the
                // toolbar button that was clicked.
                JTextComponent tc = topui.getFocusedTextComponent();
                tc.cut();
            }
        });
        
        JButton buttonCopy = new JButton();
        buttonCopy.setOpaque(false);
        buttonCopy.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonCopy.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COPY"));
        buttonCopy.setName("Copy");
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_COPY, buttonCopy.getFont().getSize() + 4, Colors.getIconsColor());
        buttonCopy.setIcon(ficon);
        buttonCopy.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JTextComponent tc = topui.getFocusedTextComponent();
                tc.copy();
            }
        });        

        JButton buttonPaste = new JButton();
        buttonPaste.setOpaque(false);
        buttonPaste.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonPaste.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PASTE"));
        buttonPaste.setName("Paste");
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_PASTE, buttonPaste.getFont().getSize() + 4, Colors.getIconsColor());
        buttonPaste.setIcon(ficon);
        buttonPaste.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JTextComponent tc = topui.getFocusedTextComponent();
                tc.paste();
            }
        });        
      
        
        bar.add(buttonCut);
        bar.add(buttonCopy);
        bar.add(buttonPaste);
        bar.add(buttonWhites);

        // Unlike the other buttons this one carries a text label as well as an icon;
        // setTextForTranslateButton can replace that text later.
        buttonTrans = new JButton( ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE") );
        buttonTrans.setOpaque(false);
        buttonTrans.setForeground(new Color(AppPreferences.toolBarsForeground));
        if(AppPreferences.tbackground2 != 0){
            buttonTrans.setBackground(topui.getMainPanelBackgroundColor());
        }
        buttonTrans.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_TRANSLATE, buttonTrans.getFont().getSize() + 4, Colors.getIconsColor());
        buttonTrans.setIcon(ficon);
        buttonTrans.setToolTipText( ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE SELECTED FRAGMENT") + " (" + Options.getShortcutComboString("k25") + ")" );
        buttonTrans.setName("TranslateSelectedFragment");
        buttonTrans.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                WorkflowView wview = topui.getWorkflowView();
                // Translation of the selected fragment is carried out by the workflow view.
                wview.translate();
            }
        });

        bar.add(buttonTrans);

        JButton buttonTransferMT = new JButton();
        buttonTransferMT.setOpaque(false);
        buttonTransferMT.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonTransferMT.setToolTipText( ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER MT FROM WEB PAGE") + " (" + Options.getShortcutComboString("k110") + ")" );
        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_UP_BOLD, buttonTransferMT.getFont().getSize() + 4, Colors.getIconsColor());
        buttonTransferMT.setIcon(ficon);
        buttonTransferMT.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().transferMTFormWebPage();
            }
        });

        bar.add(buttonTransferMT);
        
        
        // With a horizontal split the source bar keeps its own position preference, where true
        // means north.
        if (AppPreferences.editorsSplit.equals("Horizontal")) {
            if (AppPreferences.sourceToolbarPosition) {
                add(bar, BorderLayout.NORTH);
            } else {
                add(bar, BorderLayout.SOUTH);
            }
        } else { //unless editors are split horizontally, the source toolbar follows the target toolbar position
            if (AppPreferences.targetToolbarPosition) {
                // The preference is overwritten so it matches the placement actually used.
                AppPreferences.sourceToolbarPosition = true;
                add(bar, BorderLayout.NORTH);
            } else {
                AppPreferences.sourceToolbarPosition = false;
                add(bar, BorderLayout.SOUTH);
            }
        }
        // The bar is built and placed even when toolbars are hidden, so getToolBar callers can
        // show it later.
        bar.setVisible(!AppPreferences.hideToolBars);
    }

    public JToolBar getToolBar() {
        return bar;
    }

    public void setTextForTranslateButton(String s) {
        buttonTrans.setText(s);
    }

    /**
     * Builds the source text pane: editor kit, colours, named styles, listeners, undo support and
     * key bindings, then wraps it in a scroll pane (with a watermark viewport when a background
     * image is set) placed at the centre of the panel.
     */
    private void createTextArea() {
        sourceTextPane = new JTextPane();
        // The editor kit is set first because setEditorKit installs a fresh document; the document
        // listener and styles attached below would be lost if it were set afterwards.
        sourceTextPane.setEditorKit(new SegmentEditorKit());
        sourceTextPane.setDragEnabled( AppPreferences.draganddrop );
        // Tags the pane with client property "type" = "langview2" for code that reads this
        // property.
        sourceTextPane.putClientProperty("type", "langview2");

        // getGraphics returns null while the pane is not displayable, in which case no rendering
        // hint is set.
        Graphics g = sourceTextPane.getGraphics();
        Graphics2D g2d = null;
        if( g instanceof Graphics2D ){
            g2d = (Graphics2D) g;
            g2d.addRenderingHints( new RenderingHints( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON) );
        }
        
        // RGB of the effective text colour; it decides the term-border brightness below and
        // whether the match styles get their own foreground.
        int fontColor;

        // Default colours apply when there is no custom background colour (0) and no background
        // image: the pane's look-and-feel foreground becomes both preference foregrounds, and the
        // HTML styles are rebuilt from it.
        if (AppPreferences.tbackground2 == 0 && AppPreferences.tBackgroundIm2.length() <= 0) {

            AppPreferences.pforeground = sourceTextPane.getForeground().getRGB();
            AppPreferences.foreground = AppPreferences.pforeground;
            HTMLFormat.setStyles();
            fontColor = AppPreferences.pforeground;

            // Under GTK the caret colour is set explicitly to the text foreground.
            if (AppPreferences.linuxGTK) {
                sourceTextPane.setCaretColor(sourceTextPane.getForeground());
            }
        } else {

            Color tbackground = new Color(AppPreferences.tbackground2);
            Color tforeground = new Color(AppPreferences.tforeground2);            
            Color selection = new Color(AppPreferences.selection);
            // With a grid or a background image the selection colour is drawn at alpha 127 so the
            // background stays visible through it.
            if( AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0 ){
                selection = topui.toAlphaColor( selection, 127 );
            }
            sourceTextPane.setSelectionColor( selection );
            sourceTextPane.setCaretColor(tforeground);
            sourceTextPane.setBackground(tbackground);
            sourceTextPane.setForeground(tforeground);
            sourceTextPane.setSelectedTextColor(tforeground);
            fontColor = AppPreferences.tforeground2;
        }

        // Only text whose RGB value equals Color.BLACK's counts as dark; any other colour sets
        // termBorderBright, which also makes placeable text white further down.
        if (fontColor == Color.BLACK.getRGB()) {
            Colors.termBorderBright = false;
        } else {
            Colors.termBorderBright = true;
        }

        // The Mac OS look and feel gets HighlightCaret instead of the default caret.
        if (AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")) {
            sourceTextPane.setCaret(new HighlightCaret());
        }

        sourceTextPane.setFont(new Font(AppPreferences.sfontname, AppPreferences.sfontstyle, AppPreferences.sfontsize));
        document = sourceTextPane.getStyledDocument();
        document.addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Attribute-only changes end the current compound undo edit.
                undoHandler.compoundEditEnd( false );
            }
            
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Every insertion resets the character count; with case adjustment on, the
                // target's case flag is set to false when both languages use word separators and
                // to true otherwise.
                topui.resetCharacterCount();                

                //handle case adjustment

                if( AppPreferences.adjustCase){
                    if( !AppPreferences.noWordSeparatorSourceLanguage && !AppPreferences.noWordSeparatorTargetLanguage ){
                        topui.getTargetView().setCaseAdjusted( false );
                    }
                    else{
                        topui.getTargetView().setCaseAdjusted( true );
                    }
                }
                // The "tags" property is a one-shot request: it is cleared at once so only this
                // insertion schedules tag marking. Marking runs later on the event thread because
                // a Swing document throws IllegalStateException if it is changed from inside its
                // own listener notification.
                StyledDocument sdoc = (StyledDocument) e.getDocument();
                Object o = sdoc.getProperty("tags");
                if (o != null) {
                    sdoc.putProperty("tags", null);
                    javax.swing.SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // Tag marking is skipped for documents of 0 or 1 character; tags are
                            // drawn bold at tagsfontsize.
                            if (document.getLength() > 1) {
                                Font font = sourceTextPane.getFont();
                                font = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                                XMLHelper.markTags(sdoc, font);
                            }
                        }
                    });
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                topui.resetCharacterCount();
            }
        });

        // Applies the saved invisible-characters setting to the new document; the toolbar toggle
        // changes it later.
        if( AppPreferences.invisibles ){
            document.putProperty("invisibles", true);
        }
        
        //add styles
        
        Color placolor = new Color(AppPreferences.placeablesColor);
        // "Placeable" style: placeables colour as background and a term border.
        Style style = document.addStyle("Placeable", null);
        StyleConstants.setBackground( style, placolor );
        // On bright text colours placeables get white text; otherwise the foreground is left to
        // the default.
        if( Colors.termBorderBright ){
            StyleConstants.setForeground(style, Color.WHITE );
            
        }
        TargetStyleConstants.setTermBorder(style, true);
        
        // Terms and phrases each get three styles: the base colour, a "Low" variant from
        // GridPanel.brighter with 0.9 and a "High" variant from GridPanel.darker with 0.9.
        Color termcolor = new Color( AppPreferences.matchColor2 );
        Color termcolorLow = GridPanel.brighter( termcolor, 0.9 );
        Color termcolorHigh = GridPanel.darker( termcolor, 0.9 );
        Color termcolorfont = new Color( AppPreferences.matchColorFont2 );    
        Color phrasecolor = new Color( AppPreferences.matchColor );           
        Color phrasecolorLow = GridPanel.brighter( phrasecolor, 0.9 );
        Color phrasecolorHigh = GridPanel.darker( phrasecolor, 0.9 );
        Color phrasecolorfont = new Color( AppPreferences.matchColorFont );            
                                            
        Style gstyle = document.addStyle("Terms", null);
        Style gstyleLow = document.addStyle("TermsLow", null);
        Style gstyleHigh = document.addStyle("TermsHigh", null);     

        // Background and border are set only when the term colour differs from the panel
        // background colour; when they are equal the three term styles carry neither.
        if (AppPreferences.tbackground2 != AppPreferences.matchColor2) {
            
            StyleConstants.setBackground(gstyle, termcolor);    
            StyleConstants.setBackground(gstyleLow, termcolorLow); 
            StyleConstants.setBackground(gstyleHigh, termcolorHigh);        
             
            TargetStyleConstants.setTermBorder(gstyle, true);
            TargetStyleConstants.setTermBorder(gstyleLow, true);
            TargetStyleConstants.setTermBorder(gstyleHigh, true);            
        }        
           
        // The term text colour is set only when it differs from the normal text colour, otherwise
        // the normal colour is inherited.
        if( fontColor != AppPreferences.matchColorFont2){
            StyleConstants.setForeground(gstyle, termcolorfont); 
            StyleConstants.setForeground(gstyleLow, termcolorfont); 
            StyleConstants.setForeground(gstyleHigh, termcolorfont);              
        }     
        
        Style mstyle = document.addStyle("Phrases", null);                
        Style mstyleLow = document.addStyle("PhrasesLow", null);    
        Style mstyleHigh = document.addStyle("PhrasesHigh", null);        
        
        // Same rule for phrases: background and term border only when the phrase colour differs
        // from the panel background.
        if (AppPreferences.tbackground2 != AppPreferences.matchColor) {
            
            StyleConstants.setBackground(mstyle, phrasecolor); 
            StyleConstants.setBackground(mstyleLow, phrasecolorLow); 
            StyleConstants.setBackground(mstyleHigh, phrasecolorHigh); 
            
            TargetStyleConstants.setTermBorder(mstyle, true);
            TargetStyleConstants.setTermBorder(mstyleLow, true);
            TargetStyleConstants.setTermBorder(mstyleHigh, true);            
        }
        else{
            // When they are equal, the static HTML match colours, both the normal and the no-MT
            // one, are switched to matchColorHTML2 for all later HTML output.
            HTMLFormat.matchColorHTML = HTMLFormat.matchColorHTML2;
            HTMLFormat.matchColorHTMLNoMT = HTMLFormat.matchColorHTML2;
        }
        
        // Phrase text colour is set only when it differs from the normal text colour.
        if( fontColor != AppPreferences.matchColorFont ){
            StyleConstants.setForeground(mstyle, phrasecolorfont); 
            StyleConstants.setForeground(mstyleLow, phrasecolorfont); 
            StyleConstants.setForeground(mstyleHigh, phrasecolorfont); 
        } 
        
        // "Tags" and the style named "" are registered with no attributes of their own.
        style = document.addStyle("Tags", null); 
        
        document.addStyle("", null);          
        
        // "Normal" pins the foreground to the pane's current foreground, as set above.
        style = document.addStyle("Normal", null);
        StyleConstants.setForeground( style, sourceTextPane.getForeground());
        
        // "SpaceNB" gives a light-grey background; "Pattern" turns on the pattern underline
        // attribute.
        style = document.addStyle("SpaceNB", null);
        StyleConstants.setBackground( style, Color.LIGHT_GRAY );
        
        style = document.addStyle("Pattern", null);
        TargetStyleConstants.setPatternUnderline( style, true );
                
        // "highlight" uses the term colour as background and is what highlightWord applies to
        // matches.
        Style sstyle = sourceTextPane.addStyle("highlight", null);
        StyleConstants.setBackground(sstyle, termcolor );
        
        sourceTextPane.setMargin(new Insets(16, 16, 16, 16));
        
        sourceTextPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Records this pane as the focused text component, which the toolbar cut, copy,
                // paste, undo and redo use.
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });


        sourceTextPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {            

                // A right click over a selection acts only with exactly Ctrl or exactly Shift
                // held: Ctrl adds the phrase to memory and Shift adds a glossary entry; any other
                // modifier mix does nothing.
                String sel = sourceTextPane.getSelectedText();
                if( sel != null && me.getButton() == MouseEvent.BUTTON3 ){ 
                    
                    int mod = me.getModifiers();

                    // Legacy getModifiers masks are distinct bits, so adding CTRL_MASK and
                    // BUTTON3_MASK equals or-ing them.
                    if( mod == InputEvent.CTRL_MASK + InputEvent.BUTTON3_MASK ){
                        WorkflowView wv = topui.getWorkflowView();
                        wv.addPhraseToMemory();                        
                    }                    
                    else if( mod == InputEvent.SHIFT_MASK + InputEvent.BUTTON3_MASK ){                       
                        WorkflowView wv = topui.getWorkflowView();
                        wv.addEntryToGlossary();                       
                    }
                }
            }
            
            @Override
            public void mousePressed(MouseEvent evt) {
                // Popup triggers are checked on both press and release because platforms differ on
                // which event carries the trigger; the project popup opens only when there is a
                // current translation unit.
                if( evt.isPopupTrigger() ){
                    ProjectView prview = topui.getProjectView();  
                    XMLElement tu = prview.getProject().getCurrentTransUnit();                          
                    if( tu != null){
                    prview.getProject().showPopUp( evt.getComponent(), evt.getX(), evt.getY(), tu );
                    }
                }
            }            
            
            @Override
            public void mouseReleased(MouseEvent evt) {
                // On release with a selection: clear the AI selection, optionally expand to whole
                // words, send short selections to lookup, AI and speech, keep the target selection
                // visible, and record in automatic mode.
                String sel = sourceTextPane.getSelectedText();
                if( sel != null ){                    
                    ResourceView rview = topui.getResourceView();
                    rview.clearAISelection();
                    int mod = evt.getModifiersEx();
                    int cc = evt.getClickCount();                    
                    // Smart selection runs only on a plain left single click without Alt, in a
                    // language with word separators. The end uses selectionEnd - 1 so a selection
                    // ending right after a word does not pull in the next word. Example in "the
                    // quick fox": selecting 6..11 ("ick f") gives word start 4 and word end of
                    // position 10 = 13, so "quick fox".
                    if ((mod & InputEvent.ALT_DOWN_MASK) != InputEvent.ALT_DOWN_MASK && cc < 2 && AppPreferences.smartSelection && evt.getButton() == MouseEvent.BUTTON1 && !AppPreferences.noWordSeparatorSourceLanguage ){
                        try{
                            int spos = Utilities.getWordStart(sourceTextPane, sourceTextPane.getSelectionStart());
                            int epos =  Utilities.getWordEnd(sourceTextPane, sourceTextPane.getSelectionEnd() - 1);
                            sourceTextPane.setSelectionStart(spos);
                            sourceTextPane.setSelectionEnd( epos );
                            sel = sourceTextPane.getSelectedText();
                            
                        }catch( BadLocationException ex){
                          ex.printStackTrace();
                        }

                    }                    
                    // Only selections up to 150 characters go, after parseTags, to the lookup box,
                    // to AI translation when chatGPTAction is 2 and to speech when ttsSpeak is 2.
                    if(sel.length() <= 150){
                        sel = XMLHelper.parseTags(sel);
                        rview.getLookUpBox().setSelectedItem(sel);
                        if (AppPreferences.chatGPTAction == 2) {
                            rview.translateAIService(sel);                        
                        }
                        if( AppPreferences.ttsSpeak == 2){                        
                            rview.speak(sel);                            
                        }
                    }
                    // Keeps the target pane's selection painted while focus is in the source pane.
                    topui.getTargetPane().getCaret().setSelectionVisible(true);
                    
                    // Automatic recording stores sel with context; for selections of 150
                    // characters or fewer this is the parseTags result, for longer ones the raw
                    // text.
                    if (AppPreferences.selectionRecording && AppPreferences.autoSelectionRecording) {
                        addSelectedWord(sel, true);                        
                    }                    
                }
                
                if( evt.isPopupTrigger() ){
                    ProjectView prview = topui.getProjectView();
                    XMLElement tu = prview.getProject().getCurrentTransUnit();                          
                    if( tu != null){
                        prview.getProject().showPopUp( evt.getComponent(), evt.getX(), evt.getY(), tu );
                    }                        
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // Entering the pane resets the main view's text areas.
                topui.resetTextAreas();
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
            }
        });
        
        sourceTextPane.addCaretListener(new CaretListener(){
            @Override
            public void caretUpdate(CaretEvent e) {
                    // The dot is captured now, but scrolling is deferred with invokeLater so it
                    // measures the pane after the current event has been handled.
                    final int dot = e.getDot();
                    SwingUtilities.invokeLater(new Runnable(){
                       @Override
                        public void run() {
                            try{
                            Rectangle r = sourceTextPane.getVisibleRect();                    
                            Rectangle2D r0 = sourceTextPane.modelToView2D(dot);  

                            int w = (int)r.getWidth();
                            int h = (int)r.getHeight();
                            int x = (int)r.getX();
                            int y = (int)r.getY();
                            int y0 = (int)r0.getY();

                            // Scrolls when the caret line is within 40 pixels of the visible
                            // bottom or below it, moving the view to start at the caret line.
                            // Example: visible y=200, height 300, caret y=470: 470-200+40=310 ≥
                            // 300, so the view scrolls to y=470. A caret within 40 pixels of the
                            // document top scrolls back to the origin.
                            if( y0 - y + 40 >= h ){                        
                            //caret near or below the bottom of the visible rectangle
                            r = new Rectangle(x, y0, w, h);
                            sourceTextPane.scrollRectToVisible(r);                       
                            }
                            else if( y0 < 40 ){
                            //caret near the top of the text
                            r = new Rectangle(0, 0, w, h);
                            sourceTextPane.scrollRectToVisible(r);                                     
                        }
                            }catch(BadLocationException ex){}
                                
                        }                
                    } );
            }
           

        });
           

        sourceTextPane.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                
                int keycode = e.getKeyCode();
                
                // The context-menu key opens the project popup at the caret's position in pane
                // coordinates, only when a translation unit is current; a bad caret position is
                // logged.
                if (keycode == KeyEvent.VK_CONTEXT_MENU) {
                    ProjectView prview = topui.getProjectView();  
                    XMLElement tu = prview.getProject().getCurrentTransUnit();                          
                    if( tu != null){
                        try{
                        int pos = sourceTextPane.getCaretPosition();
                        Rectangle2D r = sourceTextPane.modelToView2D(pos);
                        int x = (int)r.getX();
                        int y = (int)r.getY();                        
                        Component comp = (Component)e.getSource();
                        prview.getProject().showPopUp( comp, x, y, tu );
                        }catch( BadLocationException ex){
                            Logger.getLogger(SourceView.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }  
            }

            @Override
            public void keyTyped(KeyEvent e) {
                
                // Any typed character resets the double-Shift counter. A space character calls
                // compoundEditBreak(true); other characters call compoundEditEnd with false for
                // languages with word separators and true for those without.
                shiftDown = 0;
                char c = e.getKeyChar();
                boolean space = Character.isSpaceChar(c);
                if( space ) {
                    undoHandler.compoundEditBreak( true );
                }
                else if( !AppPreferences.noWordSeparatorSourceLanguage) {
                    undoHandler.compoundEditEnd( false );
                }
                else{
                    undoHandler.compoundEditEnd( true );
                }                
                sourceTextPane.repaint();
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Two Shift releases in a row, with no other key between, show matches for the
                // selection or, without one, for the word at the caret. The isShiftDown check
                // skips the lookup while a Shift key is still held.
                int i = e.getKeyCode();
                if (i == KeyEvent.VK_SHIFT) {
                    shiftDown++;
                    if (shiftDown == 2) {
                        shiftDown = 0;
                        if (!e.isShiftDown()) {
                            String s = sourceTextPane.getSelectedText();
                            if(s == null){
                                s = topui.getResourceView().getWordAtCaretPosition(sourceTextPane, true);
                            }
                            topui.getTargetView().showMatchesForIndex(s);
                        }
                    }
                } else {
                    shiftDown = 0;
                }
            }
        });
        
        // Built after the document and its styles so the protection works on the final document.
        protectedDoc = new ProtectedDocument(sourceTextPane);
 
        // Keeps at most 100 edits and listens on the same document the listeners above use.
        undoHandler = new MyUndoListener();
        undoHandler.setLimit(100);
        document.addUndoableEditListener(undoHandler);
        
        // Named actions used by the key bindings below; both go to this pane's own undo handler.
        sourceTextPane.getActionMap().put("Undo", new AbstractAction("Undo") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                undoHandler.undoAction();
            }
        });
        sourceTextPane.getActionMap().put("Redo", new AbstractAction("Redo") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                undoHandler.redoAction();
            }
        });
        
        // When operatingSystem is 1 the bindings use the Meta modifier, otherwise Ctrl.
        if( AppPreferences.operatingSystem == 1 ){
            sourceTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK), "Undo");
            sourceTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.META_DOWN_MASK), "Redo");
        }
        else{
            sourceTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "Undo");
            sourceTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "Redo");
        }
        
        // Replaces the pane's "select-word" action with SelectWordAction.
        sourceTextPane.getActionMap().put("select-word", new SelectWordAction());        
        
        jscroll = new JScrollPane(sourceTextPane);
        jscroll.setOpaque(false);
        jscroll.setBorder( new EmptyBorder(0, 0, 0, 0) );
        jscroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0) );
        
        // With the grid on, the viewport and pane are made non-opaque and the pane gets a fully
        // transparent background so the panel's grid shows through.
        if( AppPreferences.backGrid ){
            jscroll.getViewport().setOpaque( false );
            sourceTextPane.setBackground( new Color( 0, 0, 0, 0 ) );
            sourceTextPane.setOpaque( false );
        }
        
        // A background image is used only outside transparency mode, with a non-empty path to an
        // existing file. The pane's parent viewport's parent is jscroll, so the watermark viewport
        // replaces jscroll's viewport and takes the pane as its view; this must follow the
        // JScrollPane creation above.
        if(AppPreferences.alpha == -1 && AppPreferences.tBackgroundIm2.length() > 0 ){

            File file = new File( AppPreferences.tBackgroundIm2 );
            if( file.exists() ){

                JViewport vp = (JViewport) sourceTextPane.getParent();
                
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();                                

                try {
                    URL url =  file.toURI().toURL();
                    viewport.setView( sourceTextPane );
                    viewport.setOpaque( false );
                    scroll.setViewport( viewport );

                    topui.setBackgroudImage( url, viewport );

                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }                
            }
        }
        
        add(jscroll, BorderLayout.CENTER);                    
    }
    
    MyUndoListener getUndoHandler() {
        return undoHandler;
    }
    
    /**
     * Starts recording when it is off, which creates a fresh empty map. With context the value
     * holds the whole source text and the target selection, or the whole target text when nothing
     * is selected; without context both stay null. Keys are trimmed, so " cat " and "cat" share
     * one entry: a repeat replaces the context but keeps the first position, as LinkedHashMap
     * does. The button then shows the entry count.
     */
    public void addSelectedWord(String sel, boolean context){
        if(pop == null){
            startWordRecording();        
        }
        String[] values = new String[2];
        if(context){
            String t1 = sourceTextPane.getText();
            JTextPane tpane = topui.getTargetPane();
            String t2 = tpane.getSelectedText();
            if(t2 == null){
                t2 = tpane.getText();
            }
            values[0] = t1;
            values[1] = t2;            
        }
        if(itemsMap != null){
            itemsMap.put(sel.trim(), values);
        }
        if (itemsMap != null && itemsMap.size() > 0) {
            int i = itemsMap.size();
            buttonSelectedWords.setText(Integer.toString(i));                    
        }
    } 
    
    /**
     * Returns the live map, not a copy; null while recording is stopped.
     */
    public LinkedHashMap getHistoryMap(){
        return itemsMap;
    }
    
    /**
     * The first call creates the Prompter and installs its key listener; every call rebuilds the
     * cue words.
     */
    public void updatePrompter(){
        if(prompter != null){
            prompter.makeCueWords();
        }
        else{
            prompter = new Prompter(topui);
            prompter.setKeyListener();
            prompter.makeCueWords();            
        }
    }
    
    /**
     * Removes the key listener and drops the prompter, so the next updatePrompter builds a new
     * one.
     */
    public void removePrompter(){
        if(prompter != null){
            prompter.removeKeyListener();
            prompter = null;
        }
    }
    
    public Prompter getPrompter(){
        return prompter;
    }
    
    /**
     * Active means a prompter exists and its popup is currently visible.
     */
    boolean isPrompterActive(){
        if(prompter == null){
            return false;
        }
        else{
            return prompter.isPopUpVisible();
        }
    }
    
    /**
     * Deferred on the event thread. The word is compiled as a case-insensitive regular expression,
     * so its characters follow regex syntax; every match gets the "highlight" style merged in
     * (replace false). Nothing happens unless the text is longer than the word, and any exception,
     * such as PatternSyntaxException or a bad location, is swallowed and leaves the text
     * unchanged.
     */
    public void highlightWord(final String word) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    StyledDocument doc = sourceTextPane.getStyledDocument();
                    String text = doc.getText(0, doc.getLength());
                    if (text.length() > word.length()) {
                        Pattern p = Pattern.compile(word, Pattern.CASE_INSENSITIVE);
                        Matcher ma = p.matcher(text);
                        while (ma.find()) {
                            int s = ma.start();
                            int e = ma.end();
                            doc.setCharacterAttributes(s, e - s, sourceTextPane.getStyle("highlight"), false);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }
    
    public JScrollPane getScrollPane() {
        return jscroll;
    }

    JTextPane getSourceArea() {
        return sourceTextPane;
    }
    
    /**
     * The popup's items are removed whenever it hides or is cancelled, so showSelectionPopUp must
     * rebuild the whole menu each time it shows it.
     */
    private void setPopup(){
        pop = new JPopupMenu();
        pop.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                pop.removeAll();
            }
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                pop.removeAll();
            }
        });        
    }
    
    
    /**
     * When recording is off this only starts recording and returns. Coordinates of -1, -1 place
     * the popup at the caret in the source pane; other values are used as given, relative to comp.
     * Layout: Translate, an Action submenu (Clear, List, Stop, two check boxes), a separator when
     * entries exist, then one entry per recorded key.
     */
    public void showSelectionPopUp(Component comp, int xx, int yy) {

        if (pop == null) {
            startWordRecording();
            return;
        }
        
        try {

            int pos = sourceTextPane.getCaretPosition();            
            int x,y;
            
            if(xx != -1 && yy != -1){
                x = xx;
                y = yy;
            }
            else{
                Rectangle2D rec = sourceTextPane.modelToView2D(pos);            
                x = (int) rec.getX();
                y = (int) rec.getY();                        
            }
            
            JMenu more = null;
            int no = 0;
            Font f = sourceTextPane.getFont();
            // Recorded entries and overflow menus use the pane's font at 14 points.
            float fs = 14f;
            
            if (itemsMap != null) {
                
                JMenuItem itemTranslate = new JMenuItem( 
                        new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE")){
                    @Override
                    public void actionPerformed(ActionEvent a) {
                        translateSelectedWords();
                    }
                });
                pop.add( itemTranslate );                
                
                
                JMenu actionMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION"));
                pop.add( actionMenu );
                
                JMenuItem itemClear = new JMenuItem(
                        new AbstractAction( ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLEAR")){
                    @Override
                    public void actionPerformed(ActionEvent a) {
                        clearSelectionMap();
                    }
                });
                actionMenu.add( itemClear );
                
                JMenuItem itemFinish = new JMenuItem(
                        new AbstractAction( ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LIST")){
                    @Override
                    public void actionPerformed(ActionEvent a) {
                        listSelections();
                    }
                });
                actionMenu.add( itemFinish );                
  
                JMenuItem itemClose = new JMenuItem(
                        new AbstractAction( ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STOP")){
                    @Override
                    public void actionPerformed(ActionEvent a) {
                        stopSelectionRecording();
                    }
                });
                actionMenu.add( itemClose );
                actionMenu.addSeparator();
                
                // Both check boxes write their state straight into AppPreferences when toggled.
                JCheckBoxMenuItem autoRecordMenu = new JCheckBoxMenuItem( 
                        ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC SELECTION RECORDING"));                
                autoRecordMenu.setSelected(AppPreferences.autoSelectionRecording);
                autoRecordMenu.addItemListener(new ItemListener(){
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        if( e.getStateChange() == ItemEvent.SELECTED ){
                            AppPreferences.autoSelectionRecording = true;
                        }
                        else{
                            AppPreferences.autoSelectionRecording = false;
                        }
                    }
                    
                });
                actionMenu.add( autoRecordMenu );
                
                JCheckBoxMenuItem contextRecordMenu = new JCheckBoxMenuItem( 
                        ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CT-L1 LINGUIST SELECTION CONTEXT"));                
                contextRecordMenu.setSelected(AppPreferences.selectionRecordingContext);
                contextRecordMenu.addItemListener(new ItemListener(){
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        if( e.getStateChange() == ItemEvent.SELECTED ){
                            AppPreferences.selectionRecordingContext = true;
                        }
                        else{
                            AppPreferences.selectionRecordingContext = false;
                        }
                    }
                });
                actionMenu.add(contextRecordMenu);                
                
                if(!itemsMap.isEmpty()){
                    pop.addSeparator();                    
                }
                
                Set set = itemsMap.keySet();
                Iterator it = set.iterator();
                
                while (it.hasNext()) {
                    
                    // Every 30 entries a new "MORE..." submenu is put at the top of the current
                    // container, with a separator after it, and later entries go into it. Example:
                    // 75 entries give 30 in the popup, 30 in the first MORE... and 15 in a MORE...
                    // nested inside it.
                    if (no == 30) {
                        
                        if (more == null) {
                            more = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MORE..."));
                            more.setFont(f.deriveFont(fs));
                            pop.add(more, 0);                            
                            pop.add(new JPopupMenu.Separator(), 1 );
                        } else {
                            JMenu more2 = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MORE..."));
                            more2.setFont(f.deriveFont(fs));
                            more.add(more2, 0);
                            more.add(new JPopupMenu.Separator(), 1 );
                            more = more2;
                        }
                           
                        no = 0;
                        
                    }

                    no++;

                    String key = it.next().toString();
                    // Each value is a String[2]; a null first element means the entry was recorded
                    // without context and gets the single-item branch below.
                    String[] values = (String[]) itemsMap.get(key);                    
                    String value1 = values[0]; 
                    String value2 = values[1];                    
                    
                    if(value1 != null){
                    
                    JMenu menu = new JMenu();
                    
                    // Both context items remove their entry: the action command holds the key, and
                    // after removal the button shows the new count or empty text when none remain.
                    JMenuItem item7 = new JMenuItem(new AbstractAction(value1) {
                        @Override
                        public void actionPerformed(
                                ActionEvent a) {
                            String com = a.getActionCommand();
                            try {
                                itemsMap.remove(com);
                                if (itemsMap.size() > 0) {
                                    int i = itemsMap.size();
                                    buttonSelectedWords.setText(Integer.toString(i));
                                } else {
                                    buttonSelectedWords.setText("");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, item7.getFont().getSize(), item7.getForeground());
                    item7.setIcon(ficon);
 
                    JMenuItem item21 = new JMenuItem(new AbstractAction(value2) {
                        @Override
                        public void actionPerformed(
                                ActionEvent a) {
                            String com = a.getActionCommand();
                            try {
                                itemsMap.remove(com);
                                if (itemsMap.size() > 0) {
                                    int i = itemsMap.size();
                                    buttonSelectedWords.setText(Integer.toString(i));
                                } else {
                                    buttonSelectedWords.setText("");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    
                    ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, item21.getFont().getSize(), item21.getForeground());
                    item21.setIcon(ficon);                    

                    int max = 100;
                    
                    // The action commands get the full key before it is shortened for the label,
                    // so removal finds the map entry even for long keys.
                    item7.setActionCommand(key);
                    item7.setFont(f.deriveFont(fs));                    
                    
                    item21.setActionCommand(key);
                    item21.setFont(f.deriveFont(fs));                      
                    
                    // Newlines become spaces so the HTML context wraps only at the 500-pixel body
                    // width.
                    value1 = value1.replaceAll("\n", " "); 
                                                            
                    StringBuffer sb = new StringBuffer( value1 );
                    // Each occurrence of the key in the context is wrapped in <u> tags. The search
                    // continues after the inserted "<u>", the key and the four-character "</u>".
                    // Example: key "cat" at index 4 becomes "<u>" at 4,
                    // "</u>" at 10, and the next search starts at 14.
                    int ind = sb.indexOf( key );                  
                    
                    while( ind != -1 ){//underline hits
                        sb.insert( ind, "<u>" );
                        sb.insert( ind + key.length() + 3, "</u>" );
                        ind = sb.indexOf( key, ind + key.length() + 7  );
                    }
                    
                    item7.setText( "<html><body width=500>" + sb.toString() + "</body></html>" );
                    menu.add(item7);
                    
                    // The target part is added, after a separator, only when it is non-empty.
                    if(value2 != null && value2.length() > 0){
                        value2 = value2.replaceAll("\n", " ");
                        item21.setText( "<html><body width=500>" + value2 + "</body></html>" );
                        menu.addSeparator();
                        menu.add(item21);                                             
                    }

                    // Submenu labels are cut to 100 characters plus "...", and newlines become
                    // spaces.
                    if(key.length() > max){
                        key = key.substring(0, max) + "...";
                    }
                    key = key.replaceAll("\n", " ");
                    menu.setText(key);
                    menu.setFont(f.deriveFont(fs));                       
                    
                    if (more == null) {
                        pop.add(menu);
                    } else {
                        more.add(menu);
                    }
                    
                    }
                    else{//only key, no context
                    
                    // Key-only entries get one removable item labelled with the key.
                    JMenuItem item7 = new JMenuItem(new AbstractAction(key) {
                        @Override
                        public void actionPerformed(
                                ActionEvent a) {
                            String com = a.getActionCommand();
                            try {
                                itemsMap.remove(com);
                                if (itemsMap.size() > 0) {
                                    int i = itemsMap.size();
                                    buttonSelectedWords.setText(Integer.toString(i));
                                } else {
                                    buttonSelectedWords.setText("");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, item7.getFont().getSize(), item7.getForeground());
                    item7.setIcon(ficon);                    

                    int max = 100;
                    
                    // As above, the full key is the action command, set before the label is
                    // shortened.
                    item7.setActionCommand(key);
                    item7.setFont(f.deriveFont(fs));
                    if (key.length() > max) {
                        key = key.substring(0, max) + "...";
                    }
                    key = key.replaceAll("\n", " ");
                    item7.setText(key);
                    item7.setFont(f.deriveFont(fs));

                    if (more == null) {
                        pop.add(item7);
                    } else {
                        more.add(item7);
                    }
                    }
                }
            }
            
            // When itemsMap is null nothing was added, so nothing is shown.
            if(pop.getComponentCount() > 0){
                pop.show(comp, x, y);
            }
                        
        } catch (Exception ex) {           
            // Any failure while building, such as a bad caret location, is printed and no popup
            // opens.
            ex.printStackTrace();
        }
    }
    
    /**
     * Marks the range from..to in the source document as protected through ProtectedDocument.
     */
    public void protectTags(int from, int to) {
        protectedDoc.protect(from, to);
    }

    public void resetTagProtection() {
        protectedDoc.reset();
    }
    
    /**
     * Grows the pane font by one point and stores the new size in the preferences; Font.getSize is
     * an int, so any fractional size is dropped first.
     */
    public void plusFont(){
        if(sourceTextPane != null){
        Font font = sourceTextPane.getFont();
        float size = font.getSize() + 1;
        font = font.deriveFont(size);
        sourceTextPane.setFont( font );
        AppPreferences.sfontsize = (int)size;     
        }
    }
    
    /**
     * Shrinks the font by one point; no lower bound is checked here, so size 1 becomes 0.
     */
    public void minusFont(){
        if(sourceTextPane != null){
        Font font = sourceTextPane.getFont();
        float size = font.getSize() - 1;
        font = font.deriveFont(size);
        sourceTextPane.setFont( font );
        AppPreferences.sfontsize = (int)size;      
        }
    }
    
    /**
     * Always replaces the map with a new empty one (initial capacity 100) and a new popup, so
     * earlier recordings are dropped. isShowing is false while the bar is hidden or not yet
     * displayed, which is when the button gets added.
     */
    public void startWordRecording(){
        itemsMap = new LinkedHashMap(100);
        setPopup();
        if(!buttonSelectedWords.isShowing()){
            bar.add(buttonSelectedWords);
            bar.revalidate();
            bar.repaint();
        }
        AppPreferences.selectionRecording = true;        
        
    }
    
    /**
     * Expects recording to be active, since itemsMap is cleared before being set to null;
     * afterwards pop is null, so the next record or popup call starts recording again.
     */
    public void stopSelectionRecording(){
        AppPreferences.selectionRecording = false;
        itemsMap.clear();
        itemsMap = null;
        pop = null;
        buttonSelectedWords.setText("");
        bar.remove(buttonSelectedWords);
        bar.revalidate();
        bar.repaint();
    }
    
    /**
     * Appends the recorded keys, one per line, to the end of the "SELECTIONS" text document,
     * creating it through the resource view when none exists or its document is gone, then clears
     * the map and the count. Insert failures are ignored.
     */
    public void listSelections(){
        
        if (itemsMap != null && itemsMap.size() > 0) {

            StringBuffer entries = new StringBuffer();
            Set eset = itemsMap.keySet();
            Iterator i = eset.iterator();
            while (i.hasNext()) {
                entries. append( (String) i.next());
                entries.append("\n");                
            }
            itemsMap.clear();
            buttonSelectedWords.setText("");
            
            Document doc = null;
            if(selectedWordsEditor != null){
                doc = selectedWordsEditor.getDocument();
            }  
            
            if(doc == null) {
                ResourceView rv = topui.getResourceView();
 
                selectedWordsEditor =
                        rv.newTextDocument(
                        ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECTIONS"));
                doc = selectedWordsEditor.getDocument();                        
            }             
            try{ 
                doc.insertString(doc.getLength(), entries.toString(), null);
            }catch(Exception e){
                
            }

        }
    }
    
    /**
     * Returns only the recorded keys, each followed by a newline, not the stored context values,
     * and clears the map and count; null when nothing is recorded.
     */
    public String getRecordedSelectionContext() {
        
        if (itemsMap != null && itemsMap.size() > 0) {
            
            StringBuffer entries = new StringBuffer();
            Set eset = itemsMap.keySet();
            Iterator i = eset.iterator();
            while (i.hasNext()) {
                entries.append((String) i.next());
                entries.append("\n");                
            }
            itemsMap.clear();
            buttonSelectedWords.setText("");
            
            return entries.toString();            
        }
        return null;
    } 
    
    /**
     * Empties the list but keeps recording on.
     */
    private void clearSelectionMap() {
        if (itemsMap != null) {
            itemsMap.clear();
            buttonSelectedWords.setText("");
        }            
    }   
    
    /**
     * Joins the keys with ", " without clearing them; for "cat" then "dog" it returns "cat, dog",
     * and null when nothing is recorded.
     */
    public String getSelectedWords(){
        if (itemsMap != null && itemsMap.size() > 0){        
            StringBuffer entries = new StringBuffer();
            Set eset = itemsMap.keySet();
            Iterator i = eset.iterator();
            while (i.hasNext()) {
                if (entries.length() > 0) {
                    entries.append(", ");
                }
                entries.append((String) i.next());
            }
            return entries.toString();
        }
        else{
            return null;
        }
    }
    
    /**
     * Same joining as getSelectedWords, but clears the list and count, then sends the string to
     * both AI translation and machine translation.
     */
    private void translateSelectedWords(){

        if (itemsMap != null && itemsMap.size() > 0) {

            StringBuffer entries = new StringBuffer();
            Set eset = itemsMap.keySet();
            Iterator i = eset.iterator();
            while (i.hasNext()) {
                if (entries.length() > 0) {
                    entries.append(", ");
                }
                entries.append((String) i.next());
            }
            itemsMap.clear();
            buttonSelectedWords.setText("");

            String q = entries.toString();
            topui.getResourceView().translateAIService(q);
            topui.getResourceView().translateMTSelection(q);
        }
    }

    /**
     * Acts only when the locale's direction differs from the pane's. It records the new direction
     * in RTLSource and applies it to the pane's parent's parent, which is the scroll pane, and to
     * the lookup box.
     */
    public void setTextComponentOrientation( Locale loc ){
                
        ComponentOrientation o = ComponentOrientation.getOrientation(loc);
        ComponentOrientation co = sourceTextPane.getComponentOrientation();
        
        if( o.isLeftToRight() != co.isLeftToRight() ){            
            
            AppPreferences.RTLSource = !o.isLeftToRight(); 
            sourceTextPane.getParent().getParent().applyComponentOrientation(o);
            topui.getResourceView().getLookUpBox().applyComponentOrientation(o);
            revalidate();
            repaint();
        }
    }
    
    /**
     * Uses doClick so the toggle's action listener runs and both documents are updated; nothing
     * happens when the toggle already matches the requested state.
     */
    public void toggleInvisibleCharacters(boolean toggle){
        if(toggle && !buttonWhites.isSelected()){
            buttonWhites.doClick();
        }
        else if(!toggle && buttonWhites.isSelected()){
            buttonWhites.doClick();
        }
    }
}
