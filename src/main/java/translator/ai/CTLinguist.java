/*
 * Runs a chat tab that sends translation, checking and user-defined prompts to ChatGPT, Claude or
 * Gemini and shows the replies in an editable styled pane. Replies are also passed to the match
 * board and the autotext prompter, and can be written into the target pane. Button handlers and
 * the Enter key build the text through getPrompt or the pane's last line, then call translate or
 * chat. Those fill the {source}/{target} placeholders and run prompt or promptAll on a background
 * worker. The worker and the UI share the result fields, the bounded contexts map and the canLook
 * gate, and each reply is read back in the worker's completion step on the event thread. Voice
 * input goes through voicePrompt, which records audio, and then sendVoicePrompt, which sends it
 * with one of four mode prompts; setMainView must run before any of this because it creates
 * chatPane and the buttons.
 */
package translator.ai;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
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
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.GlossaryResource;
import translator.LanguageCodes;
import translator.MainView;
import translator.MatchBoard;
import translator.MySwingWorker;
import translator.Options;
import translator.Prompter;
import translator.ScrollPaneWatermark;
import translator.SourceView;
import translator.TabView;
import translator.TargetView;
import translator.XMLHelper;
import translator.audio.VoiceCapture;
import translator.ui.GridPanel;
import translator.ui.HighlightCaret;
import translator.ui.UITools;
import translator.ui.kodo.KodoButton;
import translator.ui.kodo.KodoComboBoxRenderer;
import translator.ui.kodo.KodoComboBoxUI;
import translator.ui.kodo.KodoGlowingBorder;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * Resource tab for chatting with the AI services ChatGPT, Claude and Gemini.
 */
@SuppressWarnings("serial")
public class CTLinguist extends DefaultResource {
   
    /**
     * Used for voice mode 0 in sendVoicePrompt, after {source} and {target} are replaced with the
     * current language names and asterisks are removed; being public and static, any change
     * applies to every later voice prompt.
     */
    public static String TRANSLATE_VOICE_PROMPT = "Translate this {source} recording into {target}. Output only {target} translation, please.";
    /**
     * Used for voice mode 2; it has no placeholders, so the replacements in sendVoicePrompt leave
     * it unchanged.
     */
    public static String DICTATE_VOICE_PROMPT = "Transcribe this recording. Output only the transcrption, please.";
    /**
     * Tab title passed to addTab in setMainView; closeResource removes the tab by this same
     * string, so both must stay equal.
     */
    private String resourceName = "CT-L1 Linguist";
    /**
     * The three service clients are created lazily by setAPI, promptAll or sendVoicePrompt, and
     * each stays null until then; prompt, talk and the cleanup blocks test for null before use.
     */
    private ChatGPTAPI chatGPTAPI;
    private ClaudeAPI claudeAPI;
    private GeminiAPI geminiAPI;
    private MainView topui;
    private JPopupMenu pop;
    private TabView tview;
    private SourceView sourceview;
    private GridPanel mainPanel;
    private JPanel panelPrompts;
    private JPanel panelAPIs;
    /**
     * Created in createScrollPane, so it is null until setMainView has run; showMessage checks for
     * null, but most other methods do not.
     */
    private JTextPane chatPane;

    /**
     * Its selected index is the voice mode read by getVoiceOption: 0 translate, 1 voice edit, 2
     * transcribe, 3 voice chat, in the order of the options array.
     */
    private JComboBox comboVoice;
    private KodoButton buttonVoice;
    private JRadioButton serviceAIButton1 = null;
    private JRadioButton serviceAIButton2 = null;
    private JRadioButton serviceAIButton3 = null;
    private JButton translateButton;
    private JButton correctButton;
    private KodoButton newChatButton;
    private JButton mButton1;
    private JButton mButton2;
    private JButton mButton3;
    private JButton mButton4;
    private JButton mButton5;
    private JButton mButton6;
    private JButton mButton7;
    private JButton mButton8;
    private JButton mButton9;
    private JButton mButton10;
    
    /**
     * Holds only the most recent translate worker; chat, talk and the voice methods use local
     * workers instead.
     */
    private MySwingWorker worker;
    /**
     * Reply of the active service. Each request resets it to an empty string before sending, the
     * background call fills it, and the completion step reads it on the event thread; the Transfer
     * button also reads it.
     */
    private String result;
    /**
     * Set by promptAll only; the completion steps post each non-empty one to the match board under
     * its service name.
     */
    private String resultChatGTP;
    private String resultClaude;
    private String resultGemini;
    /**
     * Started when a request begins and stopped when it ends.
     */
    private Timer timer;
    /**
     * Open when true. Set false at the start of prompt, promptAll and sendVoicePrompt and set true
     * again at their end.
     */
    private boolean canLook = true;
    /**
     * Label of the active service. It is used as the provider name on the match board and is
     * compared with autoTransferMT to decide automatic transfer.
     */
    private String name = "ChatGPT";
    private String newChatString;
    /**
     * Twelve slots: 0 is the translate prompt, 1 the check prompt and 2 to 11 the M1 to M10
     * prompts; message indexes it with chatGPTDefaultPrompt.
     */
    private String[] prompts;
    /**
     * Together with prompt and chatMode, this records the last request so that switching the
     * service radio button can send it again through chat.
     */
    private String source;
    private String prompt;
    private boolean chatMode;
    /**
     * Earlier prompt-reply pairs that are passed to every service call. The map is in insertion
     * order and is bounded by maxContextsSize.
     */
    private LinkedHashMap<String, String> contexts;
    /**
     * Prompts typed in the chat, oldest first, with no duplicates, because a resent prompt is
     * removed and then appended.
     */
    private List<String> promptHistory;
    /**
     * Cursor into promptHistory for the Up and Down keys; promptHistory.size() means just past the
     * newest entry, which shows an empty line, and -1 means before the oldest.
     */
    private int prompIndex = 0;
    /**
     * The caret's normal blink rate, restored when a request ends, since requests switch the caret
     * to a fast 200 ms blink as a busy sign.
     */
    private int blinkRate;
    
    public static int selectedOptionsTab = 0;
    
    /**
     * Read on every put by removeEldestEntry, so a changed value takes effect at the next
     * insertion.
     */
    private int maxContextsSize = 2;
    /**
     * Counts successful talk calls and is checked against the trial limit of 15.
     */
    private int speakCount;
    /**
     * Numbers the keys "#0", "#1" and so on under which voice chat replies are stored in contexts,
     * so that each reply becomes a separate entry.
     */
    private int voicePromptIndex = 0;

    /**
     * Only the non-UI state is prepared here: the active service client, the localized new-chat
     * label, the timer, the bounded context map, the history and the prompt array; the widgets are
     * built later in setMainView.
     */
    public CTLinguist() {
       setAPI();
       newChatString = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW CHAT");
       // The request methods start this 200 ms timer just before they close the gate. It leaves
       // canLook alone: only the end of a request opens the gate again, so requests never overlap.
       timer = new Timer(200, timerAction);
       timer.setRepeats(true);
       
       //context of the previous chat, limited to 2
       contexts = new LinkedHashMap<String, String>() {
           // LinkedHashMap calls this after each insertion. With a bound of 2, contexts holding A
           // and B that receive C drop A and keep B and C. Putting an existing prompt key again
           // only replaces its value and does not move it.
           @Override
           protected boolean removeEldestEntry(Map.Entry eldest) {
               return size() > maxContextsSize;
           }
       };
       promptHistory = new ArrayList();
       prompts = new String[12];
       setPrompts();
    }
    
   /**
    * Sets the current AI API.
    */
    private void setAPI() {
       // When integrateALLAIs is off, all clients are dropped so that only the selected one is
       // recreated. When it is on, existing clients are kept for promptAll to reuse.
       if(!AppPreferences.integrateALLAIs){
           chatGPTAPI = null;
           claudeAPI = null;
           geminiAPI = null;
       }
       // The preference flags are tested in the order ChatGPT, Claude, Gemini and the first true
       // one wins. If none is set, the name falls back to ChatGPT and a ChatGPT client is created,
       // but aiServiceChatGPT itself is not set.
       if(AppPreferences.aiServiceChatGPT){
           name = "ChatGPT";
           if(chatGPTAPI == null){
                chatGPTAPI = new ChatGPTAPI();
           }
       }else if(AppPreferences.aiServiceClaude){
           name = "Claude";
           if(claudeAPI == null){
                claudeAPI = new ClaudeAPI();
           }
       }else if(AppPreferences.aiServiceGemini){
           name = "Gemini";
           if(geminiAPI == null){
                geminiAPI = new GeminiAPI();
           }
        }else{
           name = "ChatGPT";
           if(chatGPTAPI == null) {
               chatGPTAPI = new ChatGPTAPI();
           }
       }
    }
    
    /**
     * Copies the preference strings into the array at call time, so it must be called again after
     * the preferences change for message to see the new prompts.
     */
    void setPrompts() {
       prompts[0] = AppPreferences.chatGPTPromptTranslate;
       prompts[1] = AppPreferences.chatGPTPromptCheck;
       prompts[2] = AppPreferences.chatGPTPromptM1;
       prompts[3] = AppPreferences.chatGPTPromptM2;
       prompts[4] = AppPreferences.chatGPTPromptM3;
       prompts[5] = AppPreferences.chatGPTPromptM4;
       prompts[6] = AppPreferences.chatGPTPromptM5;
       prompts[7] = AppPreferences.chatGPTPromptM6;
       prompts[8] = AppPreferences.chatGPTPromptM7;
       prompts[9] = AppPreferences.chatGPTPromptM8;
       prompts[10] = AppPreferences.chatGPTPromptM9;
       prompts[11] = AppPreferences.chatGPTPromptM10;
    }
    
    /**
     * Returns at once before setMainView has created the buttons. Otherwise it recomputes each
     * label with getButtonTitle, puts the full prompt in the tooltip, and rebuilds the grid with
     * two or three rows.
     */
    void setButtonsText() {
       if(mButton1 == null) return;
       String title = getButtonTitle(AppPreferences.chatGPTPromptTranslate, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE"));
       translateButton.setText(title);
       translateButton.setToolTipText(AppPreferences.chatGPTPromptTranslate);

       title = getButtonTitle(AppPreferences.chatGPTPromptCheck, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK"));
       correctButton.setText(title);
       correctButton.setToolTipText(AppPreferences.chatGPTPromptCheck);
       
       title = getButtonTitle(AppPreferences.chatGPTPromptM1, "M1");
       mButton1.setText(title);
       mButton1.setToolTipText(AppPreferences.chatGPTPromptM1);
       
       title = getButtonTitle(AppPreferences.chatGPTPromptM2, "M2");
       mButton2.setText(title);
       mButton2.setToolTipText(AppPreferences.chatGPTPromptM2);
       
       title = getButtonTitle(AppPreferences.chatGPTPromptM3, "M3");
       mButton3.setText(title);
       mButton3.setToolTipText(AppPreferences.chatGPTPromptM3);
       
       title = getButtonTitle(AppPreferences.chatGPTPromptM4, "M4");
       mButton4.setText(title);
       mButton4.setToolTipText(AppPreferences.chatGPTPromptM4);
       
       title = getButtonTitle(AppPreferences.chatGPTPromptM5, "M5");
       mButton5.setText(title);
       mButton5.setToolTipText(AppPreferences.chatGPTPromptM5);
       
       //show the third row of buttons if needed
       int rows = 2;
       // A third row is needed when any of M6 to M10 is non-empty. For example, with only M8 set,
       // rows becomes 3 and the grid holds fifteen cells.
       if(AppPreferences.chatGPTPromptM6.length() > 0 ||
          AppPreferences.chatGPTPromptM7.length() > 0 || 
          AppPreferences.chatGPTPromptM8.length() > 0 ||
          AppPreferences.chatGPTPromptM9.length() > 0 ||
          AppPreferences.chatGPTPromptM10.length() > 0){
           rows = 3;
       }
       
       title = getButtonTitle(AppPreferences.chatGPTPromptM6, "M6");
       mButton6.setText(title);
       mButton6.setToolTipText(AppPreferences.chatGPTPromptM6);
       
       title = getButtonTitle(AppPreferences.chatGPTPromptM7, "M7");
       mButton7.setText(title);
       mButton7.setToolTipText(AppPreferences.chatGPTPromptM7);
       
       title = getButtonTitle(AppPreferences.chatGPTPromptM8, "M8");
       mButton8.setText(title);
       mButton8.setToolTipText(AppPreferences.chatGPTPromptM8);
       
       title = getButtonTitle(AppPreferences.chatGPTPromptM9, "M9");
       mButton9.setText(title);
       mButton9.setToolTipText(AppPreferences.chatGPTPromptM9);
       
       title = getButtonTitle(AppPreferences.chatGPTPromptM10, "M10");
       mButton10.setText(title);
       mButton10.setToolTipText(AppPreferences.chatGPTPromptM10);
       
       // The five buttons are always removed first, so an all-empty M6 to M10 hides the row. When
       // they are added back they are appended after the first ten cells in order.
       panelPrompts.remove(mButton6);
       panelPrompts.remove(mButton7);
       panelPrompts.remove(mButton8);
       panelPrompts.remove(mButton9);
       panelPrompts.remove(mButton10);
       // Five columns with 1-pixel gaps; the row count alone decides whether the third row is laid
       // out.
       panelPrompts.setLayout(new GridLayout(rows,5,1,1));
       if(rows == 3){
           panelPrompts.add(mButton6);
           panelPrompts.add(mButton7);
           panelPrompts.add(mButton8);
           panelPrompts.add(mButton9);
           panelPrompts.add(mButton10);
       }
       // Revalidation is needed after changing children and layout, or the panel keeps its old
       // size and positions.
       panelPrompts.revalidate();
       panelPrompts.repaint();
    }

    public String getName() {
       return name;
    }

   /**
    * Builds the chat pane's context menu. Its check items write the static AppPreferences flags
    * directly, so their effect is global and lasts beyond this tab.
    */
   private void setPopup() {
      pop = new JPopupMenu();
      JCheckBoxMenuItem item1 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIDE BUTTONS"));
      item1.setSelected(AppPreferences.chatGPTHideButtons);
      item1.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            // Hiding removes the button panel from the BorderLayout south slot, and showing adds
            // it back there; revalidate then resizes the chat area.
            if(e.getStateChange() == ItemEvent.SELECTED) {
               AppPreferences.chatGPTHideButtons = true;
               mainPanel.remove(panelPrompts);
            }else{
               AppPreferences.chatGPTHideButtons = false;
               mainPanel.add(panelPrompts,BorderLayout.SOUTH);
            }
            mainPanel.revalidate();
            mainPanel.repaint();
         }
      });
      JCheckBoxMenuItem item2 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PAUSE AI SERVICE"));
      item2.setSelected(AppPreferences.chatGPTPause);
      item2.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            // translate, chat and voicePrompt read the pause flag when they start; a request that
            // is already running is not stopped.
            if(e.getStateChange() == ItemEvent.SELECTED) {
               AppPreferences.chatGPTPause = true;
            }else{
               AppPreferences.chatGPTPause = false;
            }
         }
      });
      JMenuItem item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLEAR"));
       item.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent e) {
               // Clears the pane only. Unlike newChat, the contexts map is kept, so the next
               // request still carries the earlier exchanges.
               showMessage("", false);
           }
       });
       pop.add(item);
       pop.add(item1);
       pop.add(item2);
    }

    private void showPopUp(Component comp, int x, int y) {
         pop.show(comp, x, y);
     }
    
    /**
     * Builds the whole tab: the service radio buttons and voice controls on top, the chat pane in
     * the center, and the prompt button grid at the bottom. It then registers the tab. All fields
     * used by the request methods are created here.
     */
    @Override
    public void setMainView(MainView topui) {
       this.topui = topui;
       this.tview = topui.getTabView();
       this.sourceview = topui.getSourceView();
       mainPanel = new GridPanel();
       mainPanel.setLayout(new BorderLayout());
       mainPanel.setOpaque(false);
       //in case of a background image not a background color
       if(AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0){
            mainPanel.setOpaque(true);
            mainPanel.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.92));
       }
       setPopup();
       
        panelAPIs = new JPanel();
        panelAPIs.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));  
        panelAPIs.setLayout(new javax.swing.BoxLayout(panelAPIs, javax.swing.BoxLayout.X_AXIS));

       if(AppPreferences.alpha != -1){
            //make this panel transparent if we have background color not a background image
            panelAPIs.setOpaque(false);
       }else{
           panelAPIs.setOpaque(true);
       }
       panelAPIs.setBackground(topui.getMainPanelBackgroundColor());
       
        buttonVoice = new KodoButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TALK TO AI"));
        buttonVoice.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TALK TO AI"));
        // When the operatingSystem preference is 0 the voice button takes no focus, so clicking it
        // leaves keyboard focus where it was.
        if(AppPreferences.operatingSystem == 0){
            buttonVoice.setFocusable(false);
        }
       buttonVoice.setForeground(new Color(AppPreferences.toolBarsForeground));
       buttonVoice.setBackground(topui.getMainPanelBackgroundColor());
        buttonVoice.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // The voice button hands off to the resource view instead of calling voicePrompt
               // directly.
               topui.getResourceView().speakToAI();
            }
        });
        
        // The order of these options must match the mode numbers used in sendVoicePrompt, because
        // getVoiceOption returns the index.
        String[] voiceOptions = {"Translate","Voice edit","Transcribe","Voice chat"};
        comboVoice = new JComboBox(voiceOptions);
        // A fixed width of 150, and a maximum height only 2 pixels above the preferred height,
        // keep the X-axis BoxLayout from stretching the combo.
        Dimension d = new Dimension(150,  comboVoice.getPreferredSize().height);
        comboVoice.setPreferredSize(d);
        comboVoice.setMaximumSize(new Dimension(150,  comboVoice.getPreferredSize().height + 2));
        // The custom renderer, border and UI are installed only when GTK and the System theme are
        // both not in use.
        if(!AppPreferences.linuxGTK && !AppPreferences.theme.equals("System")){
            comboVoice.setRenderer(new KodoComboBoxRenderer());
            KodoGlowingBorder border = new KodoGlowingBorder();
            // An alpha of 180 out of 255 makes the border colors partly transparent; the third
            // color keeps the RGB of the icons color.
            int t = 180;
            Color c = new Color(AppPreferences.iconsColor);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), t);
            border.setColors(new Color(200, 200, 200, t), new Color(200, 200, 200, t), color);
            comboVoice.setBorder(border);
            KodoComboBoxUI ui = new KodoComboBoxUI();
            comboVoice.setUI(ui);

            // The combo and its arrow button get custom colors only when a non-zero tbackground
            // preference is set.
            if(AppPreferences.tbackground  != 0){
               Color background = new Color(AppPreferences.tbackground);
               Color foreground = new Color(AppPreferences.tforeground);
               comboVoice.setBackground(background);
               comboVoice.setForeground(foreground);
               ui.setButtonColors(foreground, background);
            }
        }

        serviceAIButton1 = new JRadioButton("ChatGPT");
        serviceAIButton1.setOpaque(false);
        serviceAIButton1.setForeground(new Color(AppPreferences.toolBarsForeground));
        // The initial selection is set before the listener is added, so restoring the saved
        // service at startup does not send a request.
        if(AppPreferences.aiServiceChatGPT) serviceAIButton1.setSelected(true);
        // Selecting a service sets its flag and clears the other two, then setAPI switches the
        // client; the DESELECTED events fired on the other buttons are ignored.
        serviceAIButton1.addItemListener(new ItemListener(){
           @Override
           public void itemStateChanged(ItemEvent e) {
              if(e.getStateChange() == ItemEvent.SELECTED){
                  AppPreferences.aiServiceChatGPT = true;
                  AppPreferences.aiServiceClaude = false;
                  AppPreferences.aiServiceGemini = false;
                  setAPI();
                  // Sends the last recorded request again on the new service. This goes through
                  // chat, so the trial limit, pause and canLook checks still apply, and a
                  // translate request is replayed with the translate template and its source text.
                  if(prompt != null){
                      chat(prompt,source,chatMode,chatPane);
                  }
              }   
           }
        });
        serviceAIButton2 = new JRadioButton("Claude");
        serviceAIButton2.setOpaque(false);
        serviceAIButton2.setForeground(new Color(AppPreferences.toolBarsForeground));
        if(AppPreferences.aiServiceClaude) serviceAIButton2.setSelected(true);
        serviceAIButton2.addItemListener(new ItemListener(){
           @Override
           public void itemStateChanged(ItemEvent e) {
              if(e.getStateChange() == ItemEvent.SELECTED){
                  AppPreferences.aiServiceClaude = true;
                  AppPreferences.aiServiceChatGPT = false;
                  AppPreferences.aiServiceGemini = false;
                  setAPI();
                  if(prompt != null){
                      chat(prompt,source,chatMode,chatPane);
                  }
              }   
           }
        });
        serviceAIButton3 = new JRadioButton("Gemini");
        serviceAIButton3.setOpaque(false);
        serviceAIButton3.setForeground(new Color(AppPreferences.toolBarsForeground));
        if(AppPreferences.aiServiceGemini) serviceAIButton3.setSelected(true);
        serviceAIButton3.addItemListener(new ItemListener(){
           @Override
           public void itemStateChanged(ItemEvent e) {
              if(e.getStateChange() == ItemEvent.SELECTED){
                  AppPreferences.aiServiceGemini = true;
                  AppPreferences.aiServiceClaude = false;
                  AppPreferences.aiServiceChatGPT = false;
                  setAPI();
                  if(prompt != null){
                      chat(prompt,source,chatMode,chatPane);
                  }
              }   
           }
        });
        // The group lets only one button be selected at a time, which keeps the three service
        // flags mutually exclusive through the listeners.
        ButtonGroup bgr = new ButtonGroup();
        bgr.add(serviceAIButton1);
        bgr.add(serviceAIButton2);
        bgr.add(serviceAIButton3);
        
        // The leading glue pushes the service buttons and voice controls to the right edge of the
        // row.
        panelAPIs.add(Box.createHorizontalGlue());
        panelAPIs.add(serviceAIButton1);
        panelAPIs.add(serviceAIButton2);
        panelAPIs.add(serviceAIButton3);
        panelAPIs.add(Box.createHorizontalStrut(25));
        panelAPIs.add(buttonVoice);
        panelAPIs.add(Box.createHorizontalStrut(5));
        panelAPIs.add(comboVoice);
       
       panelPrompts = new JPanel();
       if(AppPreferences.alpha != -1){
            //make this panel transparent if we have background color not a background image
           panelPrompts.setOpaque(false);
       }else{
            panelPrompts.setOpaque(false);
       }
       if(AppPreferences.tbackground2 != 0){
            if(!AppPreferences.backGrid){
                panelPrompts.setBackground(topui.getMainPanelBackgroundColor());
            }else{
                panelPrompts.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.92));
            }
        }
       panelPrompts.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
       boolean nimbuslaf = false;
       if(AppPreferences.laf.equals("Nimbus")){
           nimbuslaf = true;
       }
        // At creation the translate button uses the localized label. setButtonsText later replaces
        // it with the starred part of the prompt, if there is one.
        String title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE");
        translateButton = new KodoButton(title);
        translateButton.setToolTipText(AppPreferences.chatGPTPromptTranslate);
        translateButton.setBackground(topui.getMainPanelBackgroundColor());
        translateButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        translateButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
                // Uses the selected chat text if any; otherwise the source selection or the whole
                // source text. A null result means there is nothing to send. The glossary is
                // included and the reply is not in chat mode.
                String s = getPrompt(true, false);
                if (s != null) {
                    chatPane.requestFocusInWindow();
                    translate(s,true,false);
                }
           }
        });

        title = getButtonTitle(AppPreferences.chatGPTPromptCheck, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK"));
        correctButton = new KodoButton(title);
        correctButton.setToolTipText(AppPreferences.chatGPTPromptCheck);
        correctButton.setBackground(topui.getMainPanelBackgroundColor());
        correctButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        correctButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               // An empty check prompt disables the button. The placeholders in the prompt decide
               // which pane texts getPrompt gathers, and the request runs in chat mode, so the
               // reply is appended to the pane and not sent to the match board.
               String startPrompt = AppPreferences.chatGPTPromptCheck;
               if(startPrompt.length() > 0){
                   boolean sourceLang = false;
                   if(startPrompt.indexOf("{source}") != -1){
                       sourceLang = true;
                   }
                   boolean targetLang = false; 
                   if(startPrompt.indexOf("{target}") != -1){
                       targetLang = true;
                   }
                   String s = getPrompt(sourceLang, targetLang);
                   if (s != null) {
                      chat(startPrompt, s, true,chatPane);
                   }
               }
           }
        });

        title = getButtonTitle(AppPreferences.chatGPTPromptM1, "M1");
        mButton1 = new KodoButton(title);
        mButton1.setToolTipText(AppPreferences.chatGPTPromptM1);
        mButton1.setBackground(topui.getMainPanelBackgroundColor());
        mButton1.setForeground(new Color(AppPreferences.toolBarsForeground));
        // M1 to M10 work like the check button, each reading its own prompt preference when
        // clicked, so prompt edits apply without rebuilding the button.
        mButton1.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
             String startPrompt = AppPreferences.chatGPTPromptM1;
             if(startPrompt.length() > 0){
                 boolean sourceLang = false;
                 if(startPrompt.indexOf("{source}") != -1){
                     sourceLang = true;
                 }
                 boolean targetLang = false; 
                 if(startPrompt.indexOf("{target}") != -1){
                     targetLang = true;
                 }
                 String s = getPrompt(sourceLang, targetLang);
                 if (s != null) {
                     chat(startPrompt,s,true, chatPane);
                 }
             }
           }
        });

        title = getButtonTitle(AppPreferences.chatGPTPromptM2, "M2");
        mButton2 = new KodoButton(title);
        mButton2.setToolTipText(AppPreferences.chatGPTPromptM2);
        mButton2.setBackground(topui.getMainPanelBackgroundColor());
        mButton2.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton2.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               String startPrompt = AppPreferences.chatGPTPromptM2;
               if(startPrompt.length() > 0){
                   boolean sourceLang = false;
                   if(startPrompt.indexOf("{source}") != -1){
                       sourceLang = true;
                   }
                   boolean targetLang = false; 
                   if(startPrompt.indexOf("{target}") != -1){
                       targetLang = true;
                   }
                   String s = getPrompt(sourceLang, targetLang);
                   if (s != null) {
                       chat(startPrompt,s,true, chatPane);
                   }
               }
           }
        });

        title = getButtonTitle(AppPreferences.chatGPTPromptM3, "M3");
        mButton3 = new KodoButton(title);
        mButton3.setToolTipText(AppPreferences.chatGPTPromptM3);
        mButton3.setBackground(topui.getMainPanelBackgroundColor());
        mButton3.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton3.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              String startPrompt = AppPreferences.chatGPTPromptM3;
              if(startPrompt.length() > 0){
                  boolean sourceLang = false;
                  if(startPrompt.indexOf("{source}") != -1){
                      sourceLang = true;
                  }
                  boolean targetLang = false; 
                  if(startPrompt.indexOf("{target}") != -1){
                      targetLang = true;
                  }
                  String s = getPrompt(sourceLang, targetLang);
                  if (s != null) {
                      chat(startPrompt,s,true, chatPane);
                  }
              }
           }
        });

        title = getButtonTitle(AppPreferences.chatGPTPromptM4, "M4");
        mButton4 = new KodoButton(title);
        mButton4.setToolTipText(AppPreferences.chatGPTPromptM4);
        mButton4.setBackground(topui.getMainPanelBackgroundColor());
        mButton4.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton4.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               String startPrompt = AppPreferences.chatGPTPromptM4;
               if(startPrompt.length() > 0){
                   boolean sourceLang = false;
                   if(startPrompt.indexOf("{source}") != -1){
                       sourceLang = true;
                   }
                   boolean targetLang = false; 
                   if(startPrompt.indexOf("{target}") != -1){
                       targetLang = true;
                   }
                   String s = getPrompt(sourceLang, targetLang);
                   if (s != null) {
                       chat(startPrompt,s,true, chatPane);
                   }
               }
           }
        });

        title = getButtonTitle(AppPreferences.chatGPTPromptM5, "M5");
        mButton5 = new KodoButton(title);
        mButton5.setToolTipText(AppPreferences.chatGPTPromptM5);
        mButton5.setBackground(topui.getMainPanelBackgroundColor());
        mButton5.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton5.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              String startPrompt = AppPreferences.chatGPTPromptM5;
              if(startPrompt.length() > 0){
                  boolean sourceLang = false;
                  if(startPrompt.indexOf("{source}") != -1){
                      sourceLang = true;
                  }
                  boolean targetLang = false; 
                  if(startPrompt.indexOf("{target}") != -1){
                      targetLang = true;
                  }
                  String s = getPrompt(sourceLang, targetLang);
                  if (s != null) {
                      chat(startPrompt,s,true, chatPane);
                  }
              }
           }
        });

        // The grid starts with two rows; setButtonsText recomputes the row count from the M6 to
        // M10 prompts when it is called.
        int rows = 2;
        title = getButtonTitle(AppPreferences.chatGPTPromptM6, "M6");
        mButton6 = new KodoButton(title);
        mButton6.setToolTipText(AppPreferences.chatGPTPromptM6);
        mButton6.setBackground(topui.getMainPanelBackgroundColor());
        mButton6.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton6.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              String startPrompt = AppPreferences.chatGPTPromptM6;
              if(startPrompt.length() > 0){
                  boolean sourceLang = false;
                  if(startPrompt.indexOf("{source}") != -1){
                      sourceLang = true;
                  }
                  boolean targetLang = false; 
                  if(startPrompt.indexOf("{target}") != -1){
                      targetLang = true;
                  }
                  String s = getPrompt(sourceLang, targetLang);
                  if (s != null) {
                      chat(startPrompt,s,true, chatPane);
                  }
              }
           }
        });

        title = getButtonTitle(AppPreferences.chatGPTPromptM7, "M7");
        mButton7 = new KodoButton(title);
        mButton7.setToolTipText(AppPreferences.chatGPTPromptM7);
        mButton7.setBackground(topui.getMainPanelBackgroundColor());
        mButton7.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton7.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              String startPrompt = AppPreferences.chatGPTPromptM7;
              if(startPrompt.length() > 0){
                  boolean sourceLang = false;
                  if(startPrompt.indexOf("{source}") != -1){
                      sourceLang = true;
                  }
                  boolean targetLang = false; 
                  if(startPrompt.indexOf("{target}") != -1){
                      targetLang = true;
                  }
                  String s = getPrompt(sourceLang, targetLang);
                  if (s != null) {
                      chat(startPrompt,s,true, chatPane);
                  }
              }
           }
        });

        title = getButtonTitle(AppPreferences.chatGPTPromptM8, "M8");
        mButton8 = new KodoButton(title);
        mButton8.setToolTipText(AppPreferences.chatGPTPromptM8);
        mButton8.setBackground(topui.getMainPanelBackgroundColor());
        mButton8.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton8.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              String startPrompt = AppPreferences.chatGPTPromptM8;
              if(startPrompt.length() > 0){
                  boolean sourceLang = false;
                  if(startPrompt.indexOf("{source}") != -1){
                      sourceLang = true;
                  }
                  boolean targetLang = false; 
                  if(startPrompt.indexOf("{target}") != -1){
                      targetLang = true;
                  }
                  String s = getPrompt(sourceLang, targetLang);
                  if (s != null) {
                      chat(startPrompt,s,true, chatPane);
                  }
              }
           }
        });

        title = getButtonTitle(AppPreferences.chatGPTPromptM9, "M9");
        mButton9 = new KodoButton(title);
        mButton9.setToolTipText(AppPreferences.chatGPTPromptM9);
        mButton9.setBackground(topui.getMainPanelBackgroundColor());
        mButton9.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton9.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              String startPrompt = AppPreferences.chatGPTPromptM9;
              if(startPrompt.length() > 0){
                  boolean sourceLang = false;
                  if(startPrompt.indexOf("{source}") != -1){
                      sourceLang = true;
                  }
                  boolean targetLang = false; 
                  if(startPrompt.indexOf("{target}") != -1){
                      targetLang = true;
                  }
                  String s = getPrompt(sourceLang, targetLang);
                  if (s != null) {
                      chat(startPrompt,s,true, chatPane);
                  }
              }
           }
        });

        title = getButtonTitle(AppPreferences.chatGPTPromptM10, "M10");
        mButton10 = new KodoButton(title);
        mButton10.setToolTipText(AppPreferences.chatGPTPromptM10);
        mButton10.setBackground(topui.getMainPanelBackgroundColor());
        mButton10.setForeground(new Color(AppPreferences.toolBarsForeground));
        mButton10.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              String startPrompt = AppPreferences.chatGPTPromptM10;
              if(startPrompt.length() > 0){
                  boolean sourceLang = false;
                  if(startPrompt.indexOf("{source}") != -1){
                      sourceLang = true;
                  }
                  boolean targetLang = false; 
                  if(startPrompt.indexOf("{target}") != -1){
                      targetLang = true;
                  }
                  String s = getPrompt(sourceLang, targetLang);
                  if (s != null) {
                      chat(startPrompt,s,true, chatPane);
                  }
              }
           }
        });

        title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER");
        JButton transferButton = new KodoButton(title);
        transferButton.setBackground(topui.getMainPanelBackgroundColor());
        transferButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        transferButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               // Passing auto as false replaces any existing target text; nothing happens while
               // result is null.
               applyResult(result,false);
           }
        });
        
        title = newChatString;
        newChatButton = new KodoButton(title);
        newChatButton.setBackground(topui.getMainPanelBackgroundColor());
        newChatButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        newChatButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              // Also usable during a request: it clears the contexts and the pane while the worker
              // is still running.
              newChat();
           }
        });
        
        title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS");
        JButton optionsButton = new KodoButton(title);
        optionsButton.setBackground(topui.getMainPanelBackgroundColor());
        optionsButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        optionsButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              setOptions(topui);
           }
        });
       
       // The order of the adds sets the cells. The first row holds the fixed buttons Translate,
       // Check, Transfer, New chat and Options, and the second holds M1 to M5.
       panelPrompts.setLayout(new GridLayout(rows,5,1,1));
       panelPrompts.add(translateButton);
       panelPrompts.add(correctButton);
       panelPrompts.add(transferButton);
       panelPrompts.add(newChatButton);
       panelPrompts.add(optionsButton);
       panelPrompts.add(mButton1);
       panelPrompts.add(mButton2);
       panelPrompts.add(mButton3);
       panelPrompts.add(mButton4);
       panelPrompts.add(mButton5);
       if(rows == 3){
           panelPrompts.add(mButton6);
           panelPrompts.add(mButton7);
           panelPrompts.add(mButton8);
           panelPrompts.add(mButton9);
           panelPrompts.add(mButton10);
       }
       
       mainPanel.add(panelAPIs, BorderLayout.NORTH);
       // The button panel starts hidden when the hide-buttons preference is set; the popup item
       // adds it back.
       if(!AppPreferences.chatGPTHideButtons){
            mainPanel.add(panelPrompts, BorderLayout.SOUTH);
       }
       mainPanel.add(createScrollPane(), BorderLayout.CENTER);
       tview.addTab(this,resourceName,mainPanel);
   }

    /**
     * Creates the chat pane with colors, font, margins, mouse, key and caret handlers and the text
     * styles, then wraps it in a scroll pane. When a background image file exists, it uses a
     * watermark viewport.
     */
    private JScrollPane createScrollPane() {
       chatPane = new JTextPane();
       chatPane.putClientProperty("type","memory");
       Graphics g = chatPane.getGraphics();
       Graphics2D g2d = null;
       if(g instanceof Graphics2D){
           g2d = (Graphics2D)g;
           g2d.addRenderingHints(new RenderingHints(
                   RenderingHints.KEY_TEXT_ANTIALIASING, 
                   RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
       }
       Color background = null;
       // Custom colors apply when a background color or a background image is configured.
       if(AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0){
           background = new Color(AppPreferences.background);
           Color foreground = new Color(AppPreferences.foreground);
           Color selection = new Color(AppPreferences.selection);
        //set the selection color semi-transparent
           if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0){
                selection = topui.toAlphaColor(selection, 127);
           }
           chatPane.setCaretColor(foreground);
           chatPane.setBackground(background);
           chatPane.setForeground(foreground);
           chatPane.setSelectionColor(selection);
           chatPane.setSelectedTextColor(foreground);
       }
       // The Mac OS look and feel gets a HighlightCaret in place of the default caret.
       if(AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")){
            chatPane.setCaret(new HighlightCaret());
       }
       chatPane.setFont(new Font(AppPreferences.tfontname, Font.BOLD, AppPreferences.tfontsize));
       // Inner margins of 8 top, 32 sides and 16 bottom keep the text off the edges.
       chatPane.setMargin(new Insets(8, 32, 16, 32));
       chatPane.addFocusListener(new FocusAdapter() {
           @Override
          public void focusGained(FocusEvent e) {
              //set the current focused text component 
            topui.setFocusedTextComponent((JTextComponent)e.getComponent());
          }
        });
       chatPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
               // The popup trigger is checked on both press and release, because platforms differ
               // in which of the two events reports it.
               if (evt.isPopupTrigger()) {
                  showPopUp(evt.getComponent(), evt.getX(), evt.getY());
               }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
               // Shortcut-modified clicks and buttons other than the first skip both the selection
               // adjustment and the selection handling.
               boolean ctrl = UITools.isShortcutDown(evt);
               if (!ctrl && evt.getButton() == MouseEvent.BUTTON1) {
                   int cc = evt.getClickCount();
                   //not calling native selection method but we try to stop the selection at the word boundary
                   if(cc < 2) {
                       String sel = chatPane.getSelectedText();
                       if (sel != null) {
                           if (AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage) {
                               try {
                                   // With smart selection on and a target language that separates
                                   // words, a drag selection is widened to whole words. For
                                   // example, selecting "ansla" inside "translate" becomes
                                   // "translate". The end lookup uses selectionEnd - 1 so that a
                                   // selection ending just after a word does not grow into the
                                   // next word.
                                   int spos = Utilities.getWordStart(chatPane, chatPane.getSelectionStart());
                                   int epos = Utilities.getWordEnd(chatPane, chatPane.getSelectionEnd() - 1);
                                   chatPane.setSelectionStart(spos);
                                   chatPane.setSelectionEnd(epos);
                               } catch (BadLocationException ex) {
                                   ex.printStackTrace();
                               }
                           }
                       }
                   }
                  // The possibly widened selection is read again here. With chatGPTAction set to 2
                  // it is sent as a new message; otherwise it goes to the target view.
                  String sel = chatPane.getSelectedText();
                  if(sel != null) {
                     if(AppPreferences.chatGPTAction == 2){
                        message(sel,true);
                     }else{
                        TargetView pview = topui.getTargetView();
                        pview.grabSelection(sel);
                     }
                     // With ttsSpeak set to 2, the selection is read aloud.
                     if(AppPreferences.ttsSpeak == 2){
                         topui.getResourceView().speak(sel);
                     }
                     //Add to the recordbook if selection and translate recording are enabled
                     if(AppPreferences.selectionRecording && AppPreferences.autoSelectionRecording) {
                        topui.getSourceView().addSelectedWord(sel, true);
                     }
 
                  }
               }
               if (evt.isPopupTrigger()) {
                  showPopUp(evt.getComponent(), evt.getX(), evt.getY());
               }
            }
        });
        chatPane.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int keycode = e.getKeyCode();
                if (keycode == KeyEvent.VK_ENTER) {
                  // Enter is consumed so that no newline is inserted; promptChat then sends the
                  // text after the last line break.
                  e.consume();
                  promptChat();
                } else if (keycode == KeyEvent.VK_BACK_SPACE) {
                    // Backspace is blocked right after a line break, so the user cannot join the
                    // typed line to earlier output; promptChat relies on that break to find the
                    // prompt.
                    String t = chatPane.getText();
                    int p = chatPane.getCaretPosition();
                    if(p > 0){
                        char c = t.charAt(p-1);
                        if(c == '\n'){
                            e.consume();
                        }
                    }
                } else if (keycode == KeyEvent.VK_UP) {
                    // History recall works only with the caret at the very end of the text, so Up
                    // still moves the caret inside earlier lines.
                    if(promptHistory.size() > 0){
                        String t = chatPane.getText();
                        int p = chatPane.getCaretPosition();
                        if(p == t.length()){
                            // With history [a, b] and prompIndex 2 after sending, Up gives b at
                            // index 1, then a at index 0, then an empty line at index -1, where it
                            // stays.
                            prompIndex--;
                            String s;
                            if(prompIndex < 0){
                                prompIndex = -1;
                                s = "";
                            }else if(prompIndex >= promptHistory.size()){
                                prompIndex = promptHistory.size();
                                s = promptHistory.get(prompIndex);
                            }else{
                                s = promptHistory.get(prompIndex);
                            }
                            StyledDocument doc = chatPane.getStyledDocument();
                            // In an empty pane the entry is simply inserted. Otherwise everything
                            // from the last line break on is replaced and the break is kept by
                            // prefixing "\n". For example, "hi\nfoo" with entry b becomes "hi\nb".
                            // Text without a break is replaced in full.
                            if(t.length() == 0){
                                try {
                                    doc.insertString(0, s, null);
                                } catch (BadLocationException ex) {
                                    Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }else{
                                int i = t.lastIndexOf("\n");
                                if(i == -1){
                                    i = 0;
                                }else {
                                    s = "\n" + s;
                                }
                                if(i < t.length()){
                                    try {
                                        doc.remove(i, t.length() - i);
                                        doc.insertString(i, s, null);
                                    } catch (BadLocationException ex) {
                                        Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                            // Consuming the key stops the default caret move after the text has
                            // been replaced.
                            e.consume();
                        }
                    }
                } else if (keycode == KeyEvent.VK_DOWN) {
                    if(promptHistory.size() > 0){
                        String t = chatPane.getText();
                        int p = chatPane.getCaretPosition();
                        if(p == t.length()){
                            // Down mirrors Up. From -1 it shows entry 0, and moving past the
                            // newest entry shows an empty line with prompIndex pinned at
                            // promptHistory.size().
                            prompIndex++;
                            String s;
                            if(prompIndex < 0){
                                prompIndex = 0;
                                s = promptHistory.get(prompIndex);
                            }else if(prompIndex >= promptHistory.size()){
                                prompIndex = promptHistory.size();
                                s = "";
                            }else{
                                s = promptHistory.get(prompIndex);
                            }
                            StyledDocument doc = chatPane.getStyledDocument();
                            if(t.length() == 0){
                                try {
                                    doc.insertString(0, s, null);
                                } catch (BadLocationException ex) {
                                    Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }else{
                                int i = t.lastIndexOf("\n");
                                if(i == -1){
                                    i = 0;
                                }else {
                                    s = "\n" + s;
                                }
                                if(i < t.length()){
                                    try {
                                        doc.remove(i, t.length() - i);
                                        doc.insertString(i, s, null);
                                    } catch (BadLocationException ex) {
                                        Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                            e.consume();
                        }
                    }
                }
            }  
        });
          
        chatPane.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                final int dot = e.getDot();
                // Deferred with invokeLater so that the view geometry includes the text just
                // inserted before the caret's position is measured.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //scroll rectangle to visible if not visible
                            Rectangle r = chatPane.getVisibleRect();
                            Rectangle2D r0 = chatPane.modelToView2D(dot);
                            int w = (int)r.getWidth();
                            int h = (int)r.getHeight();
                            int x = (int)r.getX();
                            int y = (int)r.getY();
                            int y0 = (int)r0.getY();
                            // If the caret line is within 40 pixels of the visible bottom, the
                            // view scrolls so that the line is at the top. For example, view y 0,
                            // height 300 and caret y 270 give 270 + 40 >= 300, so it scrolls to y
                            // 270. A caret in the first 40 pixels of the document scrolls back to
                            // the top.
                            if(y0 - y + 40 >= h){
                                r = new Rectangle(x, y0, w, h);
                                chatPane.scrollRectToVisible(r);
                            } else if(y0 < 40){
                                r = new Rectangle(0, 0, w, h);
                                chatPane.scrollRectToVisible(r);
                            }
                        } catch (BadLocationException e1) {
                        }
                    }
                });
            }
        });
        StyledDocument document = chatPane.getStyledDocument();
        // showMessage inserts replies in the plain chat style, then applies the bold default style
        // at the document end.
        Style style = document.addStyle( "chat", null );
        StyleConstants.setBold( style, false );
        style = document.addStyle( "default", null );
        StyleConstants.setBold( style, true );
        document.addStyle( "Tags", null);
        
        JScrollPane jScrollPane = new JScrollPane();
       if(background != null){
             jScrollPane.setBackground(background);
       }
        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
          // With a background grid, the viewport and pane are made transparent, and the background
          // is set to a zero-alpha color so the grid painted behind shows through.
          if(AppPreferences.backGrid){
               jScrollPane.getViewport().setOpaque(false);
               chatPane.setOpaque(false);
               chatPane.setBackground(new Color(0, 0, 0, 0));
          }
        jScrollPane.getViewport().add(chatPane, null);
        // The casts depend on chatPane having just been added to the viewport. The watermark
        // viewport then takes over as the scroll pane's view with the image URL.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0){
              File file = new File(AppPreferences.pBackgroundIm);
              if(file.exists()){
                  JViewport vp = (JViewport) chatPane.getParent();
                  JScrollPane scroll = (JScrollPane) vp.getParent();
                  ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                  try{
                     URL url = file.toURI().toURL();
                     viewport.setView(chatPane);
                     viewport.setOpaque(false);
                     scroll.setViewport(viewport);
                     topui.setBackgroudImage(url, viewport);
                  }catch(MalformedURLException ex){
                    ex.printStackTrace();
                  }
              }
        }
        //save caret blink rate
        blinkRate = chatPane.getCaret().getBlinkRate();
        return jScrollPane;
    }
    
    /**
     * Collapses any selection by moving the caret to its end.
     */
    public void clearSelection(){
        int i = chatPane.getSelectionEnd();
        if (i != -1) {
            chatPane.setCaretPosition(i);
        }
    }

    public JTextComponent getChatPane(){
        return chatPane;
    }

    /**
     * Centers the dialog over the frame. For example, an 800-pixel frame at x 100 and a 400-pixel
     * dialog give x = (800 - 400) / 2 + 100 = 300. The index i is passed to the dialog unchanged.
     */
    public void setOptions(Options frame, int i) {
        CTLinguistOptions dlg = new CTLinguistOptions(frame,this,i);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    public void setOptions(MainView frame) {
        CTLinguistOptions dlg = new CTLinguistOptions(frame, this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }
    
    /**
     * Clearing contexts means the next request carries no earlier exchange. The prompt history for
     * the Up and Down keys is kept.
     */
    public void newChat() {
        contexts.clear();//clear the context of the previous chat
        showMessage("",false);
    }

    /**
     * With append false the pane is cleared first; a null or empty message then only focuses the
     * pane. With append true a null message adds nothing, while an empty one adds only the blank
     * line. Every message is followed by "\n\n", and then the tags are marked in bold at the tags
     * font size.
     */
    private void showMessage(String mes, boolean append){
        if (chatPane != null) {
            StyledDocument doc = chatPane.getStyledDocument();
            int len = doc.getLength();
            try {
                Style chatStyle = doc.getStyle("chat");
                Style defaultSyte = doc.getStyle("default");
                if(!append){
                    if(len > 0) {
                        doc.remove(0, len);
                        len = 0;
                    }
                    if(mes != null && mes.length() > 0){
                        doc.insertString(len, mes + "\n\n", chatStyle);
                        // Replaces the attributes at the end offset with the bold default style,
                        // so the text typed after the reply differs from the reply itself.
                        doc.setCharacterAttributes(doc.getLength(), 1, defaultSyte, true);
                    }else{
                        chatPane.requestFocusInWindow();
                    }
                 } else if(mes != null){
                    doc.insertString(len, mes + "\n\n", chatStyle);
                    doc.setCharacterAttributes(doc.getLength(), 1, defaultSyte, true);
                }
                // An editable pane leaves the caret at the end for typing the next prompt; a
                // read-only one shows the start.
                if (chatPane.isEditable()){
                    chatPane.setCaretPosition(doc.getLength());
                }else{
                    chatPane.setCaretPosition(0);
                }
                if(doc.getLength() > 1){
                    Font font = chatPane.getFont();
                    font = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                    XMLHelper.markTags(doc, font);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs after a reply is written into the target pane. It clears the edited flag and replaces
     * the current unit's match with -1 and 0; whether the match is stored follows the flag tested
     * on the XLIFF object.
     */
    private void setMatchStatus(){
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if(xliff != null){
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if(tu != null){
                topui.getTargetView().setEdited(false);
                tu.removeMatch(false);
                boolean storeMatch = false;
                if(xliff.isCafeTranXLIFF) {
                    storeMatch = true;
                }
                tu.setMatch(-1, 0, storeMatch);
            }
        }
    }
    
    public void apply(boolean auto) {
        applyResult(result,auto);
    }
    
    /**
     * A null reply does nothing. Automatic transfer fills only an empty target and then selects it
     * all, so it never overwrites the translator's text. Manual transfer replaces any text and
     * puts the caret at the start.
     */
    private void applyResult(String r, boolean auto) {
        if(r != null){
            Document tdoc = topui.getTargetPane().getDocument();
            try {
                int len = tdoc.getLength();
                if(len > 0){
                    if(auto) {
                        return;
                    }
                    tdoc.remove(0, len);
                }
                tdoc.insertString(0, r, null);
                if(auto){
                    topui.getTargetPane().selectAll();
                }else{
                    topui.getTargetPane().setCaretPosition(0);
                }
                setMatchStatus();
            } catch (BadLocationException ex) {
                Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * With default prompt 0 the given text is translated with the glossary. For any other index
     * the stored template is used, and the text comes from getPrompt instead of the source
     * argument; an empty template sends nothing.
     */
    public void message(String source, boolean chatMode){
       if(AppPreferences.chatGPTDefaultPrompt == 0){
           translate(source,true,chatMode);
       }else{
           String startPrompt = prompts[AppPreferences.chatGPTDefaultPrompt];
           if(startPrompt != null && startPrompt.length() > 0){
               boolean sourceLang = false;
               if(startPrompt.indexOf("{source}") != -1){
                   sourceLang = true;
               }
               boolean targetLang = false; 
               if(startPrompt.indexOf("{target}") != -1){
                   targetLang = true;
               }
               String s = getPrompt(sourceLang,targetLang);
               if (s != null) {
                 chat(startPrompt,s,chatMode, chatPane);
               }
           }
       }
    }
    
    /**
     * Returns without sending once the trial count reaches 10, while another request holds the
     * gate, or while paused. It records the request for replay, collapses whitespace, and runs the
     * call on a MySwingWorker whose finished step publishes the reply.
     */
    private void translate(String source, boolean glossary, boolean chatMode) {
       if(AppPreferences.isTrialVersion && AppPreferences.countAIPrompts >= 10){
           String s = "CT-L1 Linguist trial version limit in one session has been reached.";
           showMessage(s,true);
           return;
       }
       if(!canLook || AppPreferences.chatGPTPause){
           return;
       }
       prompt = AppPreferences.chatGPTPromptTranslate;
       this.source = source;
       this.chatMode = chatMode;
       // Runs of whitespace become one space, so "a \n  b" is sent as "a b". The replay field
       // keeps the unchanged text.
       source = source.replaceAll("\\s+", " ");
       String key = source;
       // Busy signs: the new-chat button is marked active and the caret blinks every 200 ms until
       // finished restores both.
       newChatButton.setActive(true);
       chatPane.getCaret().setBlinkRate(200);
       worker = new MySwingWorker() {
             @Override
             public Object construct() {
                // The language names are filled in lazily; close resets them to null so they are
                // read again.
                if (LanguageCodes.sourceLanguage == null) {
                    LanguageCodes.setSourceLanguage();
                }
                if (LanguageCodes.targetLanguage == null) {
                    LanguageCodes.setTargetLanguage();
                }
                String myPrompt = AppPreferences.chatGPTPromptTranslate.replace("{source}", LanguageCodes.sourceLanguage);
                myPrompt = myPrompt.replace("{target}", LanguageCodes.targetLanguage);
                // Asterisks only mark the button title, so they are removed: "*Fix* this" is sent
                // as "Fix this". The key follows the prompt on a new line.
                myPrompt = myPrompt.replace("*","");
                myPrompt = myPrompt + "\n" +  key;
                String terms = null;
                if(glossary) {
                    terms = getGlossaryPrompt();
                }
                // Clearing the results before the call keeps an earlier reply from being shown
                // again if this call fails or returns nothing.
                result = "";
                resultChatGTP = "";
                resultClaude = "";
                resultGemini = "";
                // Only a request outside chat mode with integrateALLAIs set is sent to every keyed
                // service.
                if(!chatMode && AppPreferences.integrateALLAIs){
                    promptAll(myPrompt,terms,chatMode);
                }else{
                    prompt(myPrompt,terms,chatMode);
                }
                // The trial counter goes up after every attempt, including failed ones.
                AppPreferences.countAIPrompts += 1;
                 return null;
             }

             @Override
             public void finished() {
                chatPane.getCaret().setBlinkRate(blinkRate);
                newChatButton.setActive(false);
                MatchBoard mb = topui.getMatchBoard();
                // A reply replaces the pane in translate mode and is appended in chat mode. It is
                // spoken when ttsSpeak is 3, posted to the match board under the active name,
                // passed to autotext, and transferred when autoTransferMT names this service.
                if(result != null && result.length() > 0){
                   showMessage(result,chatMode);
                   if (AppPreferences.ttsSpeak == 3){
                       topui.getResourceView().speak(result);
                   }
                   if (mb != null) {
                      mb.setMTMatch(result, name, "AI");
                  }
                   setAutotext(result);
                   if(AppPreferences.autoTransferMT.equals(name)) {
                        applyResult(result,true);
                   }
                }
                // The per-service results are non-empty only after promptAll, so a single-service
                // request adds nothing here.
                if (mb != null) {
                    if(resultChatGTP != null && resultChatGTP.length() > 0){
                        mb.setMTMatch(resultChatGTP, "ChatGPT", "AI");
                    }
                    if(resultClaude != null && resultClaude.length() > 0){
                        mb.setMTMatch(resultClaude, "Claude", "AI");
                    }
                    if(resultGemini != null && resultGemini.length() > 0){
                        mb.setMTMatch(resultGemini, "Gemini", "AI");
                    }
                }
             }
       };
       worker.start();
    }

     /**
      * Runs on the worker thread. It sends the text to the first selected service whose client
      * exists and keeps a non-empty reply in result and contexts. On failure it shows the client's
      * error text, or the exception message, in place of the pane contents.
      */
     private void prompt(String prompt, String terms, boolean chatMode) {
       if (timer.isRunning()) {
           timer.stop();
       }
       timer.start();
        // Requests are gated by canLook. While it is false, translate(), chat() and voicePrompt()
        // return without sending anything, until this request ends.
        canLook = false;
        try {
            String response = null;
            if(AppPreferences.aiServiceChatGPT && chatGPTAPI != null){
                response = chatGPTAPI.chat(prompt, terms, chatMode, contexts);
            } else if(AppPreferences.aiServiceClaude && claudeAPI != null){
                response = claudeAPI.chat(prompt, terms, chatMode, contexts);
            } else if(AppPreferences.aiServiceGemini && geminiAPI != null){
                response = geminiAPI.chat(prompt, terms, chatMode, contexts);
            }
            // An empty or null reply leaves result as an empty string, so the completion step
            // shows nothing and adds no context.
            if (response != null && response.length() > 0) {
               result = response;
               // The key is the full prompt text sent, so sending the same text again replaces the
               // stored reply.
               contexts.put(prompt, response);
            }
        } catch (Exception ex) {
           Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
           String e = getErrorDescription();
           if(e == null){
              e = ex.getMessage();
           }
           showMessage(e, false);
        } finally {
            // The finally block reopens the gate and closes every existing client's connection,
            // including clients not used by this call.
            canLook = true;
            if (timer.isRunning()) {
                timer.stop();
            }
            if (chatGPTAPI != null){
                chatGPTAPI.closeConnection();
            }
            if (claudeAPI != null){
                claudeAPI.closeConnection();
            }
            if (geminiAPI != null){
                geminiAPI.closeConnection();
            }
        }
     }
     
     /**
      * Queries, in order, each service that has a non-empty API key, creating clients as needed,
      * and stores every reply in its own field. Only the active service's reply becomes result.
      * The per-service try blocks let one failure leave the others running.
      */
     private void promptAll(String prompt, String terms, boolean chatMode) {
       if (timer.isRunning()) {
           timer.stop();
       }
       timer.start();
       canLook = false;
        String response = null;
        String error = null;
       if(AppPreferences.chatGPTAPIKey.length() > 0){
            if(chatGPTAPI == null) {
                chatGPTAPI = new ChatGPTAPI();
            }
            try {
                resultChatGTP = chatGPTAPI.chat(prompt, terms, chatMode, contexts);
            } catch (Exception ex) {
               Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
               // Each failure overwrites error with the first non-null error text from the
               // clients, in ChatGPT, Claude, Gemini order, or else with the exception message.
               error = getErrorDescription();
               if(error == null){
                  error = ex.getMessage();
               }
            }
            if(AppPreferences.aiServiceChatGPT){
                response = resultChatGTP;
            }
       }
       if(AppPreferences.claudeGPTAPIKey.length() > 0){
            if(claudeAPI == null) {
                claudeAPI = new ClaudeAPI();
            }
            try {
                resultClaude = claudeAPI.chat(prompt, terms, chatMode, contexts);
            } catch (Exception ex) {
               Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
               error = getErrorDescription();
               if(error == null){
                  error = ex.getMessage();
               }
            }
            if(AppPreferences.aiServiceClaude){
                response = resultClaude;
            }
       }
       if(AppPreferences.geminiGPTAPIKey.length() > 0){
            if(geminiAPI == null) {
                geminiAPI = new GeminiAPI();
            }
            try {
                resultGemini = geminiAPI.chat(prompt, terms, chatMode, contexts);
            } catch (Exception ex) {
               Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
               error = getErrorDescription();
               if(error == null){
                  error = ex.getMessage();
               }
            }
            if(AppPreferences.aiServiceGemini){
                response = resultGemini;
            }
       }
       // The error is shown only when the active service gave no reply; failures of the other
       // services are then only logged.
       if (response != null && response.length() > 0) {
           result = response;
           contexts.put(prompt, response);
       } else if(error != null){
           //no response from the active AI service so display the last error
           showMessage(error, false);
       }
       // Unlike prompt(), this cleanup is not in a finally block. A runtime exception outside the
       // per-service try blocks would skip it and leave the gate closed.
       canLook = true;
       if (timer.isRunning()) {
           timer.stop();
       }
       if (chatGPTAPI != null){
           chatGPTAPI.closeConnection();
       }
       if (claudeAPI != null){
           claudeAPI.closeConnection();
       }
       if (geminiAPI != null){
           geminiAPI.closeConnection();
       }
     }
     
     /**
      * Sends the trimmed text after the last line break. For example, "Reply\n\nhow are you "
      * sends "how are you". Text without a break is sent whole. A blank line is inserted before
      * the reply, and the history and cursor are updated even when chat returns early.
      */
     private void promptChat(){
        StyledDocument doc = chatPane.getStyledDocument();
         try {
             int len = doc.getLength();
             chatPane.setCaretPosition(len);
             String s = doc.getText(0, len);
             int i = s.lastIndexOf(10);
             if(i != -1){
                 s = s.substring(i).trim();
             }
             if(s.length() > 0){
                 Style chatStyle = doc.getStyle("chat");
                 doc.insertString(len,"\n\n",chatStyle);
                 chat(s,null,true,chatPane);
                 // Remove then add moves a repeated prompt to the newest slot. For example, [a, b,
                 // c] with a resent becomes [b, c, a] and the cursor is set to 3.
                 promptHistory.remove(s);
                 promptHistory.add(s);
                 prompIndex = promptHistory.size();
             }
         } catch (BadLocationException ex) {
             Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
         }
      }
     
    /**
     * Used by other panes. The caret and busy blink apply to the given pane, but the reply is
     * still written to this tab's chat pane by showMessage.
     */
    public void promptChat(String s, JTextPane pane){
        chat(s,null,true,pane);
        promptHistory.remove(s);
        promptHistory.add(s);
        prompIndex = promptHistory.size();
     }
     
     /**
      * Subject to the same trial, gate and pause checks as translate. It fills the placeholders,
      * removes asterisks, and appends the phrase on a new line when it is not null. It then runs
      * the request on a SwingWorker; no glossary terms are passed.
      */
     private void chat(String myPrompt, String phrase, boolean chatMode, final JTextPane pane){
        if(AppPreferences.isTrialVersion && AppPreferences.countAIPrompts >= 10){
           String s = "CT-L1 Linguist trial version limit in one session has been reached.";
           showMessage(s,true);
           return;
        }
        if(!canLook || AppPreferences.chatGPTPause){
            return;
        }
        this.prompt = myPrompt;
        this.source = phrase;
        this.chatMode = chatMode;

        if (LanguageCodes.sourceLanguage == null) {
            LanguageCodes.setSourceLanguage();
        }
        if (LanguageCodes.targetLanguage == null) {
            LanguageCodes.setTargetLanguage();
        }
        // This local prompt is the filled-in text and shadows the field, which keeps the raw
        // template for replay.
        String prompt = myPrompt.replace("{source}", LanguageCodes.sourceLanguage);
        prompt = prompt.replace("{target}", LanguageCodes.targetLanguage);
        prompt = prompt.replace("*","");
        final String text;
        if(phrase != null){
            text = prompt  + "\n" +  phrase;
        }else{
            text = prompt;
        }
        result = "";
        resultChatGTP = "";
        resultClaude = "";
        resultGemini = "";
        pane.requestFocusInWindow();
        // Moving the caret to the end before the busy blink starts keeps the reply after the
        // user's line.
        pane.setCaretPosition(pane.getDocument().getLength());
        newChatButton.setActive(true);
        pane.getCaret().setBlinkRate(200);

        SwingWorker worker = new SwingWorker() {
             @Override
             public String doInBackground() {
                 if(!chatMode && AppPreferences.integrateALLAIs){
                     promptAll(text,null,chatMode);
                 }else{
                     prompt(text,null,chatMode);
                 }
                 AppPreferences.countAIPrompts += 1;
                 return null;
             }

             @Override
             protected void done() {
                pane.getCaret().setBlinkRate(blinkRate);
                newChatButton.setActive(false);
                MatchBoard mb = topui.getMatchBoard();
                // Outside chat mode the reply also goes to the match board, autotext and automatic
                // transfer, and replaces the pane. In chat mode it is only appended.
                if(result != null && result.length() > 0){
                    if(!chatMode){
                        if (mb != null) {
                           mb.setMTMatch(result, name, "AI");
                       }
                        setAutotext(result);
                        if(AppPreferences.autoTransferMT.equals(name)) {
                           applyResult(result,true);
                        }
                    }
                    showMessage(result, chatMode);
                    if (AppPreferences.ttsSpeak == 3){
                        topui.getResourceView().speak(result);
                    }
                }
                if (mb != null) {
                    if(resultChatGTP != null && resultChatGTP.length() > 0){
                        mb.setMTMatch(resultChatGTP, "ChatGPT", "AI");
                    }
                    if(resultClaude != null && resultClaude.length() > 0){
                        mb.setMTMatch(resultClaude, "Claude", "AI");
                    }
                    if(resultGemini != null && resultGemini.length() > 0){
                        mb.setMTMatch(resultGemini, "Gemini", "AI");
                    }
                }
             }
         };
        worker.execute();
     }

     /**
      * Speaks a text.
      */
   public void talk(final String text){
        // The spoken-segment limit is counted separately from the prompt limit and its message
        // replaces the pane.
        if(AppPreferences.isTrialVersion && speakCount >= 15){
           String s = "CafeTran trial version limit of 15 spoken segments has been reached.";
           showMessage(s,false);
           return;
        }
       // Speech works only through an existing ChatGPT client and returns silently otherwise. It
       // does not close the canLook gate, so it can overlap a chat request.
       if(chatGPTAPI == null){
           return;
       }
       	
       if (timer.isRunning()) {
            timer.stop();
        }

        timer.start();
        newChatButton.setActive(true);
        SwingWorker worker = new SwingWorker() {
             String exception = null;
             @Override
             public String doInBackground() {
                 try {
                    String model;
                    // A model preference of 0 selects the first model name, and any other value
                    // selects the second.
                    if(AppPreferences.chatGPTModelTTS == 0){
                        model = "tts-1";
                    }else {
                        model = "tts-1-hd";
                    }
                    String voice;
                    // Voice preferences 0 to 5 map to the six voice names, and any other value
                    // falls back to the fifth.
                    if(AppPreferences.chatGPTVoiceTTS == 0){
                        voice = "alloy";
                    } else if(AppPreferences.chatGPTVoiceTTS == 1){
                        voice = "echo";
                    } else if (AppPreferences.chatGPTVoiceTTS == 2) {
                        voice = "fable";
                    } else if (AppPreferences.chatGPTVoiceTTS == 3) {
                        voice = "onyx";
                    } else if (AppPreferences.chatGPTVoiceTTS == 4) {
                        voice = "nova";
                    } else if (AppPreferences.chatGPTVoiceTTS == 5) {
                        voice = "shimmer";
                    } else {
                        voice = "nova";
                    }
                    chatGPTAPI.speak(text,voice,model);
                    // The count rises only when speak returns without throwing.
                    speakCount++;
                 } catch (Exception ex) {
                    // The failure message is kept and shown, appended, in done on the event
                    // thread.
                    exception = ex.getMessage();
                 } finally {
                     if (chatGPTAPI != null){
                         chatGPTAPI.closeAudioConnection();
                     }
                 }
                 return null;
             }

             @Override
             protected void done() {
                 if (timer.isRunning()) {
                     timer.stop();
                 }
                 newChatButton.setActive(false);
                 if (exception != null){
                     showMessage(exception, true);
                 }
             }
         };
        worker.execute();
    }
     
        /**
      * Records a spoken prompt from the microphone and sends it to the AI.
      */
   public void voicePrompt(){
        // Same entry checks as chat, so a voice prompt cannot start while another request holds
        // the gate.
        if(AppPreferences.isTrialVersion && AppPreferences.countAIPrompts >= 10){
           String s = "CT-L1 Linguist trial version limit in one session has been reached.";
           showMessage(s,true);
           return;
        }
        if(!canLook || AppPreferences.chatGPTPause){
            return;
        }
        
        if (LanguageCodes.sourceLanguage == null) {
            LanguageCodes.setSourceLanguage();
        }
        if (LanguageCodes.targetLanguage == null) {
            LanguageCodes.setTargetLanguage();
        }
       
        // The calling thread pauses 500 ms before recording starts.
        try {
            Thread.currentThread().sleep(500);
        } catch (InterruptedException ex) {
            Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        SwingWorker worker = new SwingWorker() {
            String audio = null;
            
            @Override
            public String doInBackground() {
                // The same call both starts and stops recording. The first press blocks in
                // captureMic until a second press calls stopCapture; the first worker then gets
                // the audio and sends it, while the second worker's audio stays null and it only
                // resets the button.
                if(!VoiceCapture.isRunning()){
                    buttonVoice.setActive(true);
                    audio = VoiceCapture.captureMic();
                } else {
                    VoiceCapture.stopCapture();
                }
                return null;
            }

            @Override
            protected void done() {
                buttonVoice.setActive(false);
                if(audio != null) {
                    sendVoicePrompt(audio);
                }
            }
        };
        worker.execute();
    }
    
      /**
       * Closes the gate itself and always uses the ChatGPT client. It clears result, then sends
       * the audio with a mode prompt on a SwingWorker; the finally block reopens the gate and
       * closes the connection.
       */
      public void sendVoicePrompt(String audio){
        if (timer.isRunning()) {
            timer.stop();
        }
        timer.start();
        canLook = false;
        if(chatGPTAPI == null) {
            chatGPTAPI = new ChatGPTAPI();
        }
        result = "";
        newChatButton.setActive(true);
        
        SwingWorker worker = new SwingWorker() {
             @Override
             public String doInBackground() {
                 try {
                     int vmode = getVoiceOption();
                     String vp = null;
                     // Mode 1 uses the target text as the instruction, or the source text when the
                     // target is empty. Mode 3 sends no prompt text at all.
                     if(vmode == 0){
                         vp = TRANSLATE_VOICE_PROMPT;
                     } else if(vmode == 2){
                         vp = DICTATE_VOICE_PROMPT;
                     }else if(vmode == 1){
                         vp = topui.getTargetPane().getText();
                         if(vp == null || vp.length() == 0){
                            vp = topui.getSourcePane().getText();
                         }
                     }
                     if(vp != null){
                        //set source and target language names
                        vp = vp.replace("{source}", LanguageCodes.sourceLanguage);
                        vp = vp.replace("{target}", LanguageCodes.targetLanguage);
                        vp = vp.replace("*","");
                     }
                     // With ttsSpeak set to 3, an audio reply is also requested; done plays it.
                     boolean audioOut = false;
                     if(AppPreferences.ttsSpeak == 3){
                         audioOut = true;
                     }
                     result = chatGPTAPI.speak(audio, vp, vmode, contexts, audioOut);
                     
                     // Only voice chat replies go into contexts, under numbered keys, so that
                     // later voice turns carry them.
                     if(result != null && result.length() > 0 && vmode == 3){
                         //add the response to the context
                         String no = "#" + Integer.toString(voicePromptIndex);
                         voicePromptIndex++;
                         contexts.putLast(no, result);
                     }
                 } catch (Exception ex) {
                     Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                     String e = getErrorDescription();
                     if(e == null){
                        e = ex.getMessage();
                     }
                     // The failure text replaces the pane contents, and the prompt counter still
                     // rises afterwards.
                     showMessage(e, false);
                 } finally {
                     canLook = true;
                     if (timer.isRunning()){
                         timer.stop();
                     }
                     if (chatGPTAPI != null){
                         chatGPTAPI.closeConnection();
                     }
                 }
                 AppPreferences.countAIPrompts += 1;
                 return null;
             }

             @Override
             protected void done() {
                newChatButton.setActive(false);
                if(result != null && result.length() > 0){
                    // The mode is read again from the combo, so the display follows the option
                    // selected when the reply arrives.
                    int vmode = getVoiceOption();
                    if(vmode < 3) { //translate, voice edit or transcribe
                        showMessage(result,false);
                    }else{ //free chat
                        showMessage(result,true);
                    }
                    MatchBoard mb = topui.getMatchBoard();
                    //use the result as a match for translate, voice edit and transcribe
                    if(vmode < 3) {
                        if (mb != null) {
                            mb.setMTMatch(result, "ChatGPT", "AI");
                        }
                        setAutotext(result);
                        if(AppPreferences.autoTransferMT.equals("ChatGPT")) {
                            applyResult(result,true);
                        }
                    }
                    if (AppPreferences.ttsSpeak == 3){
                        // The audio reply is played on a separate worker, so the event thread is
                        // not blocked.
                        String audio = chatGPTAPI.getAudioData();
                        if(audio != null){
                           playAIResponse(audio);
                        }
                    }
                }
             }
         };
        worker.execute();
    }
    
    /**
     * Passes a reply to the source view's prompter so that its phrases become autotext
     * suggestions; nothing happens when there is no prompter.
     */
    private void setAutotext(String entry){
        Prompter auto = sourceview.getPrompter();
        if (auto != null){
            auto.getMTPhrases(entry);
        }
    }
    
    /**
     * Builds a comma-separated list of quoted target terms from the chosen glossary, for example
     * "cat", "dog", in the order of the set's iterator. It returns an empty string when no
     * glossary is set, when the setting is None, or when the glossary is not found.
     */
    private String getGlossaryPrompt() {
        StringBuffer sb = new StringBuffer();
        if (AppPreferences.chatGPTGlossary.length() > 0 && !AppPreferences.chatGPTGlossary.equals("None")) {
            GlossaryResource gr = topui.getResourceView().getGlossary(AppPreferences.chatGPTGlossary);
            if (gr != null) {
                Set targetSet = gr.getTargetSet();
                Iterator iterator = targetSet.iterator();
                while (iterator.hasNext()) {
                    String next = (String)iterator.next();
                    if(sb.length() > 0){
                        sb.append(", ");
                    }
                    sb.append("\"");
                    sb.append(next);
                    sb.append("\"");
                }
            }
        }
        return sb.toString();
    }
    
    private String getContextForPrompt(String prompt){
        JTextPane sourcePane;
        JTextPane targetPane;
        String s;
        
        if(prompt.indexOf("{target}") != -1){
            //use the target text if the prompt contains the {target} reference
            targetPane = topui.getTargetPane();
            s = targetPane.getText();
            if (s.trim().length() == 0){
                sourcePane = topui.getSourcePane();
                s = sourcePane.getText();
            }
        }else{
           sourcePane = topui.getSourcePane();
           s = sourcePane.getText();
        }
        
        if (s != null && s.length() > 0){
            s = XMLHelper.parseTags(s);
            s = "In the following context:\n" + s;
            return s;
        }
        return null;
    }
    
    //returns the selection context recorded in the recordbook
    private String getSelectionContext(){
        String s = null;
        if(AppPreferences.selectionRecordingContext) {
           s = topui.getSourceView().getRecordedSelectionContext();
        }
        if (s != null && s.length() > 0){
            s = "In the following context:\n" + s;
            return s;
        }
        return null;
    }
    
    /**
     * Selected chat text always wins, whatever the flags. Otherwise the flags pick which panes are
     * used, with a pane's selection preferred over its full text. It returns null when everything
     * gathered is blank, and callers then send nothing.
     */
    private String getPrompt(boolean source, boolean target) {
        String c = chatPane.getSelectedText();
        if(c != null){
            return c;
        }
        if (LanguageCodes.sourceLanguage == null) {
            LanguageCodes.setSourceLanguage();
        }
        if (LanguageCodes.targetLanguage == null) {
            LanguageCodes.setTargetLanguage();
        }
        JTextPane sourcePane = topui.getSourcePane();
        JTextPane targetPane = topui.getTargetPane();
        String s = sourcePane.getSelectedText();
        String t = targetPane.getSelectedText();
        StringBuffer sb = new StringBuffer();

        // Both flags produce labelled blocks. For example, source "Hello" with an empty target
        // gives "\n" + source language name + " text:\nHello".
        if (source && target) {
            if (s == null) {
                s = sourcePane.getText();
            }
            if (s.trim().length() > 0) {
                sb.append("\n" + LanguageCodes.sourceLanguage + " text:\n");
                sb.append(s);
            }
            if (t == null) {
                t = targetPane.getText();
            }
            if (t.trim().length() > 0) {
                sb.append("\n" + LanguageCodes.targetLanguage + " text:\n");
                sb.append(t);
            }
        } else if (source) {
            if (s == null) {
                s = sourcePane.getText();
            }
            if (s.trim().length() > 0) {
                sb.append(s);
            }
        } else if (target) {
            if (t == null) {
                t = targetPane.getText();
            }
            if (t.trim().length() > 0) {
                sb.append(t);
            }
        } else {
            // Without either flag the whole source text is used, even when part of it is selected.
            s = sourcePane.getText();
            if (s.trim().length() > 0) {
                sb.append(s);
            }
        }
        if(sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }
    
   /**
    * Joins the text found between pairs of asterisks and capitalizes the first letter. For
    * example, "Please *improve* this" gives "Improve", and "*Fix* the *grammar*" gives
    * "Fixgrammar" with no space between the parts. Without asterisks it returns the first word
    * before a space, or def when there is no space.
    */
   private String getButtonTitle(String s, String def){
       int j = -1;
       //use the starred text as the button text
       int k = s.indexOf("*");
       StringBuilder sb = new StringBuilder();
       for(;;){
           if(k != -1){
               // j marks the character after an opening asterisk and is -1 while outside a pair,
               // so asterisks alternate between opening and closing.
               if(k > 0 && j != -1){
                   String t = s.substring(j,k);
                   sb.append(t);
                   j = -1;
               }else{
                   j = k + 1;
               }
               k = s.indexOf("*",k + 1);
           }else{
               break;
           }
       }
       String t;
       //set the default button title if a prompt is not starred
       if(sb.length() == 0){
           int i = s.indexOf(" ");
           if(i != -1){
               t = s.substring(0,i);
           }else{
               t = def;
           }
       }else{
           //uppercase the first letter
           char lower = sb.charAt(0);
           if(Character.isLowerCase(lower)) {
               char upper = Character.toUpperCase(lower);
               sb.setCharAt(0, upper);
           }
           t = sb.toString();
       }
       return t;
   }
   
    @Override
   public void search(String key, String rep) {
       // A search runs a translate request without the glossary and outside chat mode, so the
       // reply replaces the pane.
       translate(key,false,false);
   }
   
   /**
    * Resets the conversation and the language names so that the next request reads the languages
    * again; the prompt history is kept.
    */
   public void close() {
      contexts.clear();
      LanguageCodes.sourceLanguage = null;
      LanguageCodes.targetLanguage = null;
      if(chatPane != null){
         chatPane.setText("");
      }
    }

   @Override
    public void closeResource() {
        // Tells the resource view that this tab is gone, then removes the tab by the same name it
        // was added with.
        topui.getResourceView().setCTLinguist(-1);
        tview.removeTab(resourceName);
    }

    @Override
    public void minusResource() {
        // Shrinks the font by one point each call and applies the new family and size to all
        // existing text without replacing other attributes, so bold runs keep their weight.
        Font font = chatPane.getFont();
        float size = font.getSize() - 1;
        font = font.deriveFont(size);
        chatPane.setFont(font);
        MutableAttributeSet attr = chatPane.getInputAttributes();
        StyleConstants.setFontFamily(attr, font.getFamily());
        StyleConstants.setFontSize(attr, font.getSize());
        StyledDocument doc = chatPane.getStyledDocument() ;
        doc.setCharacterAttributes(0, doc.getLength(), attr, false);
    }

    @Override
    public void plusResource() {
        // Grows the font by one point each call, in the same way as minusResource.
        Font font = chatPane.getFont();
        float size = font.getSize() + 1;
        font = font.deriveFont(size);
        chatPane.setFont(font);
        MutableAttributeSet attr = chatPane.getInputAttributes();
        StyleConstants.setFontFamily(attr, font.getFamily());
        StyleConstants.setFontSize(attr, font.getSize());
        StyledDocument doc = chatPane.getStyledDocument() ;
        doc.setCharacterAttributes(0, doc.getLength(), attr, false);
    }
    
    /**
     * Returns the first non-null error text from the existing clients, checked in ChatGPT, Claude,
     * Gemini order, or null when none reports one.
     */
    private String getErrorDescription(){
       String e = null;
       if(chatGPTAPI != null){
          e = chatGPTAPI.getError();
          if (e != null) {
              return e;
          }
       }
       if(claudeAPI != null){
          e = claudeAPI.getError();
          if (e != null) {
              return e;
          }
       }
       if(geminiAPI != null){
          e = geminiAPI.getError();
          if (e != null) {
              return e;
          }
       }
       return e;
    }
    
    private int getVoiceOption() {
        // Returns the combo index, which is the voice mode number used in sendVoicePrompt.
        return comboVoice.getSelectedIndex();
    }
    
    /**
     * Plays the audio reply on a background thread; playback errors are only logged.
     */
    private void playAIResponse(String audio) {
        SwingWorker worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                try {
                    VoiceCapture.playAIResponse(audio);
                } catch (Exception ex) {
                    Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                }
                return null;
            }

            @Override
            protected void done() {
            }
        };
        worker.execute();
    }
    

   private void highlightRowBackground(Graphics g, JTextPane textPane) {
        try {
            int caretPos = textPane.getCaretPosition();

            Rectangle r = textPane.modelToView(caretPos);

            if (r != null) {
                g.setColor(Color.BLACK);
                g.fillRect(0, r.y, textPane.getWidth(), r.height);
            }
         } catch (BadLocationException e) {
            e.printStackTrace();
         }
   }

    ActionListener timerAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    };
    
}
