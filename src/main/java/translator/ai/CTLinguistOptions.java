/*
 * Builds a modal settings dialog for an AI linguist service. Its starting values come from the
 * static preference members imported from AppPreferences, and most of them are written back only
 * when OK is pressed. init lays out five tabs: integration behaviour, twelve prompt templates with
 * general and specific context panes, and one key-and-model tab for each of three AI APIs. The OK,
 * Cancel and Help buttons all go through actionPerformed. OK copies every control into the
 * preferences, asks the CTLinguist to refresh its prompts and button labels, and then disposes the
 * dialog. Two settings bypass OK: the automatic-transfer checkbox and the last selected tab are
 * written as soon as they change, so Cancel or closing the window does not undo them.
 */
package translator.ai;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import translator.AppPreferences;
import translator.GlossaryResource;
import translator.MainView;
import translator.Options;
import translator.ui.UITools;
import translator.web.AmazonTTS;

import static translator.AppPreferences.*;

/**
 * Keeps every editable control in a field so actionPerformed can read it after init has built the
 * layout. The fields are null until init runs, and pollyBox can stay null after that.
 */
final class CTLinguistOptions extends JDialog implements ActionListener {
    /**
     * Can be null. Every use below is guarded by a null check, so without it the glossary list
     * holds only "None", no AmazonTTS checkbox is offered and Help does nothing.
     */
    private MainView parent;
    private JComboBox<String> modelsBox;
    private JComboBox<String> modelsBox2;
    private JComboBox<String> modelsBox3;
    private JComboBox<String> audioModelsBox, voiceBox, speakBox, defaultBox, 
            glossaryBox, actionBox, activationBox;
    /**
     * pollyBox is created only when the resource view reports an AmazonTTS service. The layout
     * code, the row count and the save logic all test it for null.
     */
    private JCheckBox pollyBox, speechBox, secondaryAIBox;
    private JTextField APIKeyField = null;
    private JTextField APIKeyField2 = null;
    private JTextField APIKeyField3 = null;
    private JTextField translateField = null;
    private JTextField checkField = null;
    /**
     * m1Field to m10Field hold the templates labelled Prompt 3 to Prompt 12. Prompts 1 and 2 live
     * in translateField and checkField.
     */
    private JTextField m1Field = null;
    private JTextField m2Field = null;
    private JTextField m3Field = null;
    private JTextField m4Field = null;
    private JTextField m5Field = null;
    private JTextField m6Field = null;
    private JTextField m7Field = null;
    private JTextField m8Field = null;
    private JTextField m9Field = null;
    private JTextField m10Field = null;        
    private JTextPane systemArea;
    private JTextPane assistantArea;
    private JButton jb1, jb2, jb3;
    /**
     * The service being configured: its name drives the automatic-transfer checkbox, and it is
     * refreshed after OK.
     */
    private CTLinguist linguist;
    /**
     * The tab shown when the dialog opens. Only the first constructor sets it; the second leaves
     * it at 0.
     */
    private int tabIndex = 0;
    
    /**
     * Opens as a modal child of the Options dialog and takes the main view from it. Any exception
     * from init or pack is printed rather than thrown, so the caller still gets a dialog that may
     * be only partly built.
     */
    public CTLinguistOptions(Options options, CTLinguist gpt, int tabIndex) {
        super(options, "CT-L1 Linguist", true);
        this.linguist = gpt;
        this.tabIndex = tabIndex;
        parent = options.getMainView();
        setResizable(true);        
        getContentPane().setLayout(new BorderLayout());
        // Window events must be enabled for processWindowEvent to see WINDOW_CLOSING and treat it
        // like Cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        
        try {
            init();
            pack();            
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Opens as a modal child of the main view itself. tabIndex keeps its default of 0, so this
     * path always opens on the first tab.
     */
    public CTLinguistOptions(MainView parent, CTLinguist chatGPT) {
        super(parent, "CT-L1 Linguist", true);
        
        this.parent = parent;
        this.linguist = chatGPT;
        setResizable(true);        
        getContentPane().setLayout(new BorderLayout());
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);         
        
        try {
            init();
            pack();            
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates every control from the current preference values first, then groups them into
     * panels, then builds the tabs and buttons. pollyBox and rows must be settled before the
     * integration grid is sized.
     */
    private void init() throws Exception {
        JLabel keyLabel = new JLabel("API key:");
        APIKeyField = new JTextField();
        // Fixes the width at 600 and keeps the field's own preferred height, so the key field does
        // not collapse to the width of its starting text.
        APIKeyField.setPreferredSize(new Dimension(600, APIKeyField.getPreferredSize().height));
        APIKeyField.setText(chatGPTAPIKey);
        APIKeyField.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField.setCaretPosition(0);
        
        JLabel keyLabel2 = new JLabel("API key:");
        APIKeyField2 = new JTextField();
        APIKeyField2.setPreferredSize(new Dimension(600, APIKeyField2.getPreferredSize().height));
        APIKeyField2.setText(claudeGPTAPIKey);
        APIKeyField2.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField2.setCaretPosition(0);
        
        JLabel keyLabel3 = new JLabel("API key:");
        APIKeyField3 = new JTextField();
        APIKeyField3.setPreferredSize(new Dimension(600, APIKeyField3.getPreferredSize().height));
        APIKeyField3.setText(geminiGPTAPIKey);
        APIKeyField3.setMargin(new Insets(0, 2, 0, 0));
        APIKeyField3.setCaretPosition(0);

        String[] modelsArr = {"gpt-5-mini", "gpt-4o-mini", "gpt-4o", ""};
        JLabel modelLabel = new JLabel("Model:");
        modelsBox = new JComboBox<>(modelsArr);
        modelsBox.setEditable(true);
        // An empty stored model leaves the first list entry selected. Because the box is editable,
        // a stored name that is not in the list is still shown as typed text instead of being
        // ignored.
        if (chatGPTModel.length() > 0) modelsBox.setSelectedItem(chatGPTModel);

        String[] modelsArr2 = {"claude-haiku-4-5-20251001", "claude-sonnet-4-5-20250929", "claude-opus-4-1-20250805", ""};
        JLabel modelLabel2 = new JLabel("Model:");
        modelsBox2 = new JComboBox<>(modelsArr2);
        modelsBox2.setEditable(true);
        if (claudeGPTModel.length() > 0) modelsBox2.setSelectedItem(claudeGPTModel);

        String[] modelsArr3 = {"gemini-1.5-flash", "gemini-2.0-flash", ""};
        JLabel modelLabel3 = new JLabel("Model:");
        modelsBox3 = new JComboBox<>(modelsArr3);
        modelsBox3.setEditable(true);
        if (geminiGPTModel.length() > 0) modelsBox3.setSelectedItem(geminiGPTModel);
                
        String[] modelsAudioArr = {"tts-1 optimized for speed", "tts-1-hd optimized for quality"};
        JLabel modelAudioLabel = new JLabel("Audio model:");
        audioModelsBox = new JComboBox<>(modelsAudioArr);
        audioModelsBox.setEditable(true);
        // The preference holds a position in modelsAudioArr, and saving writes the position back,
        // so the array order defines what the stored number means.
        audioModelsBox.setSelectedIndex(chatGPTModelTTS);
        
        String[] actions = {"Manual", "Automatic on the next segment", "Automatic on selection"};
        JLabel actionLabel = new JLabel("Action:");
        actionBox = new JComboBox<>(actions);
        // As with the other index-based boxes, the saved integer is a position in this array, so
        // reordering the entries changes what existing saved values select.
        actionBox.setSelectedIndex(chatGPTAction);
                
        String[] activations = {"Always", "By empty segment", "Below exact match", "Below fuzzy match 90%", 
            "Below fuzzy match 80%", "Below fuzzy match 70%"};
        JLabel activationLabel = new JLabel("Prompt activation:");
        activationBox = new JComboBox<>(activations);
        activationBox.setSelectedIndex(aiServiceActivation);        
        
        // The twelve entries line up with the Prompt 1 to Prompt 12 fields, so index 0 is
        // translateField and index 11 is m10Field.
        String[] defaultMessages = {"Prompt 1", "Prompt 2", "Prompt 3", "Prompt 4", 
            "Prompt 5", "Prompt 6", "Prompt 7", "Prompt 8", "Prompt 9", "Prompt 10", "Prompt 11", "Prompt 12"};
        JLabel defaultLabel = new JLabel("Automatic prompt:");
        defaultBox = new JComboBox<>(defaultMessages);
        defaultBox.setSelectedIndex(chatGPTDefaultPrompt);
                
        JLabel speakLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK") + ":");
        String[] sp = {"Source", "Target", "Selection", "Response"};
        speakBox = new JComboBox<>(sp);
        // A stored value of 4 or more is skipped, leaving the first entry, "Source", selected.
        if (ttsSpeak < sp.length) speakBox.setSelectedIndex(ttsSpeak);
        
        JLabel voicesLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VOICE") + ":");
        String[] voices = {"Alloy", "Echo", "Fable", "Onyx", "Nova", "Shimmer"};
        voiceBox = new JComboBox<>(voices);
        // Same guard for the six voices: a stored index of 6 or more keeps "Alloy".
        if (chatGPTVoiceTTS < voices.length) voiceBox.setSelectedIndex(chatGPTVoiceTTS);
                
        JLabel glossaryLabel = new JLabel("Glossary:");
        glossaryBox = new JComboBox<>();
        glossaryBox.addItem("None");
        
        if (parent != null) {
            // Offers each glossary known to the resource view by name, after the fixed "None"
            // entry.
            List glossaries = parent.getResourceView().getGlossaries();
        
            for (int i = 0; i < glossaries.size(); i++) {
                GlossaryResource get = (GlossaryResource) glossaries.get(i);
                String name = get.getName();
                // Glossaries with a null or empty name are left out, so they can never be chosen
                // here.
                if (name != null && name.length() > 0) glossaryBox.addItem(name);
            }
        }
        
        // This box is not editable, so a stored glossary name that is no longer in the list is
        // ignored and "None", the first item added, stays selected.
        glossaryBox.setSelectedItem(chatGPTGlossary);        
        
        systemArea = new JTextPane();
        systemArea.setText(chatGPTPromptSystem);
        // The context panes use the preferred font family, style and size from the preferences
        // rather than the look-and-feel default.
        systemArea.setFont(new Font(pfontname, pfontstyle, pfontsize));
        systemArea.setMargin(new Insets(3, 3, 3, 3));        
        JScrollPane jScrollPane1 = new JScrollPane(systemArea);
        // applyComponentOrientation also reaches the text pane inside, so with a right-to-left
        // source language both context panes lay out right to left.
        if (RTLSource) jScrollPane1.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        jScrollPane1.setPreferredSize(new Dimension(600, 80));
        
        assistantArea = new JTextPane();
        assistantArea.setText(chatGPTPromptAssistant);
        assistantArea.setFont(new Font(pfontname, pfontstyle, pfontsize));
        assistantArea.setMargin(new Insets(3, 3, 3, 3));        
        JScrollPane jScrollPane2 = new JScrollPane(assistantArea);
        if (RTLSource) jScrollPane2.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        jScrollPane2.setPreferredSize(new Dimension(600, 80));
        
        JLabel contextLabel1 = new JLabel("General context:");
        contextLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        JLabel contextLabel2 = new JLabel("Specific context:");
        contextLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        JLabel translateLabel = new JLabel("Prompt 1:");
        translateField = new JTextField(chatGPTPromptTranslate);
        // Height is taken from APIKeyField so that every single-line field in the dialog has the
        // same row height.
        translateField.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        translateField.setMargin(new Insets(0, 2, 0, 0));
        translateField.setCaretPosition(0);
        
        JLabel checkLabel = new JLabel("Prompt 2:");
        checkField = new JTextField(chatGPTPromptCheck);
        checkField.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        checkField.setMargin(new Insets(0, 2, 0, 0));
        checkField.setCaretPosition(0);

        JLabel m1Label = new JLabel("Prompt 3:");
        m1Field = new JTextField(chatGPTPromptM1);
        m1Field.setPreferredSize(new Dimension(600, APIKeyField.getPreferredSize().height));
        m1Field.setMargin(new Insets(0, 2, 0, 0));
        m1Field.setCaretPosition(0);
        
        JLabel m2Label =  new JLabel("Prompt 4:");
        m2Field = new JTextField(chatGPTPromptM2);
        m2Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m2Field.setMargin(new Insets(0, 2, 0, 0));
        m2Field.setCaretPosition(0);

        JLabel m3Label =  new JLabel("Prompt 5:");
        m3Field = new JTextField(chatGPTPromptM3);
        m3Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m3Field.setMargin(new Insets(0, 2, 0, 0));
        m3Field.setCaretPosition(0);
        
        JLabel m4Label =  new JLabel("Prompt 6:");
        m4Field = new JTextField(chatGPTPromptM4);
        m4Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m4Field.setMargin(new Insets(0, 2, 0, 0));
        m4Field.setCaretPosition(0);
        
        JLabel m5Label =  new JLabel("Prompt 7:");
        m5Field = new JTextField(chatGPTPromptM5);
        m5Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m5Field.setMargin(new Insets(0, 2, 0, 0));
        m5Field.setCaretPosition(0);
        
        JLabel m6Label =  new JLabel("Prompt 8:");
        m6Field = new JTextField(chatGPTPromptM6);
        m6Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m6Field.setMargin(new Insets(0, 2, 0, 0));
        m6Field.setCaretPosition(0);

        JLabel m7Label =  new JLabel("Prompt 9:");
        m7Field = new JTextField(chatGPTPromptM7);
        m7Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m7Field.setMargin(new Insets(0, 2, 0, 0));
        m7Field.setCaretPosition(0);        
        
        JLabel m8Label =  new JLabel("Prompt 10:");
        m8Field = new JTextField(chatGPTPromptM8);
        m8Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m8Field.setMargin(new Insets(0, 2, 0, 0));
        m8Field.setCaretPosition(0);        
        
        JLabel m9Label =  new JLabel("Prompt 11:");
        m9Field = new JTextField(chatGPTPromptM9);
        m9Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m9Field.setMargin(new Insets(0, 2, 0, 0));
        m9Field.setCaretPosition(0);        
        
        JLabel m10Label =  new JLabel("Prompt 12:");
        m10Field = new JTextField(chatGPTPromptM10);
        m10Field.setPreferredSize(new Dimension(800, APIKeyField.getPreferredSize().height));
        m10Field.setMargin(new Insets(0, 2, 0, 0));
        m10Field.setCaretPosition(0);        
        
        JCheckBox transferBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER TO TARGET SEGMENTS"));
        // Starts checked only when the global auto-transfer name equals this linguist's name.
        if (autoTransferMT.equals(linguist.getName())) transferBox.setSelected(true);
        // Writes autoTransferMT at once, outside the OK path. Checking it replaces whatever
        // service name was stored there before, and unchecking it clears the value to empty.
        transferBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    autoTransferMT = linguist.getName();
                }
                else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    autoTransferMT = "";
                }
            }
        });        
         
        String m = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AI-GENERATED VOICE");
        speechBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK") + " " + m + " (ChatGPT)");
        // Checked only when chatGPTSpeak is 1; the other stored values 0 and -1 leave it clear.
        if (chatGPTSpeak == 1) speechBox.setSelected(true);
        
        secondaryAIBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INTEGRATE SECONDARY AI SERVICES WITH THE MATCHBOARD"));
        secondaryAIBox.setSelected(integrateALLAIs);
        
        // Counts the label-and-control pairs added to integrationPanel: action, activation,
        // automatic prompt, glossary, speak, speech, secondary AI and transfer make 8. The
        // AmazonTTS checkbox makes 9.
        int rows = 8;
        
        if (parent != null) {
            AmazonTTS polly = parent.getResourceView().getAmazonTTSService();
            
            if (polly != null) {    
                pollyBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK THROUGH AMAZON POLLY"));
                // Checked only when chatGPTSpeak is 0.
                if (chatGPTSpeak == 0) pollyBox.setSelected(true);
                rows++;
            }
        }            

        JPanel integrationPanel = new JPanel();
        integrationPanel.setBorder(new EmptyBorder(10, 20, 0, 5));
        integrationPanel.setLayout(new SpringLayout());

        JPanel APIPanel1 = new JPanel();
        APIPanel1.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel1.setLayout(new SpringLayout());

        JPanel APIPanel2 = new JPanel();
        APIPanel2.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel2.setLayout(new SpringLayout());
        
        JPanel APIPanel3 = new JPanel();
        APIPanel3.setBorder(new EmptyBorder(10, 20, 0, 5));
        APIPanel3.setLayout(new SpringLayout());

        JPanel promptsPanel = new JPanel();
        promptsPanel.setBorder(new EmptyBorder(10, 20, 0, 5));
        promptsPanel.setLayout(new SpringLayout());
        
        // Each grid panel sits in the NORTH slot of a BorderLayout wrapper, which gives it its
        // preferred height at the top of the tab instead of stretching it. promptsPanel goes into
        // its tab directly.
        JPanel topPanel1 = new JPanel();
        topPanel1.setLayout(new BorderLayout());        
        topPanel1.add(integrationPanel, BorderLayout.NORTH);
        
        JPanel topPanel2 = new JPanel();
        topPanel2.setLayout(new BorderLayout());        
        topPanel2.add(APIPanel1, BorderLayout.NORTH);
        
        JPanel topPanel3 = new JPanel();
        topPanel3.setLayout(new BorderLayout());        
        topPanel3.add(APIPanel2, BorderLayout.NORTH);
        
        JPanel topPanel4 = new JPanel();
        topPanel4.setLayout(new BorderLayout());        
        topPanel4.add(APIPanel3, BorderLayout.NORTH);

        // Components are added as label then control, so each consecutive pair fills one
        // two-column grid row.
        APIPanel1.add(keyLabel);
        APIPanel1.add(APIKeyField);
        APIPanel1.add(modelLabel);
        APIPanel1.add(modelsBox);
        APIPanel1.add(modelAudioLabel);
        APIPanel1.add(audioModelsBox);
        APIPanel1.add(voicesLabel);
        APIPanel1.add(voiceBox);

        APIPanel2.add(keyLabel2);
        APIPanel2.add(APIKeyField2);
        APIPanel2.add(modelLabel2);
        APIPanel2.add(modelsBox2);
        
        APIPanel3.add(keyLabel3);
        APIPanel3.add(APIKeyField3);
        APIPanel3.add(modelLabel3);
        APIPanel3.add(modelsBox3);
        
        integrationPanel.add(actionLabel);
        integrationPanel.add(actionBox);
        integrationPanel.add(activationLabel);
        integrationPanel.add(activationBox);
        integrationPanel.add(defaultLabel);
        integrationPanel.add(defaultBox);
        
        promptsPanel.add(contextLabel1);
        promptsPanel.add(jScrollPane1);
        promptsPanel.add(contextLabel2);
        promptsPanel.add(jScrollPane2);
        promptsPanel.add(translateLabel);
        promptsPanel.add(translateField);
        promptsPanel.add(checkLabel);
        promptsPanel.add(checkField);        
        promptsPanel.add(m1Label);
        promptsPanel.add(m1Field);        
        promptsPanel.add(m2Label);
        promptsPanel.add(m2Field);
        promptsPanel.add(m3Label);
        promptsPanel.add(m3Field);        
        promptsPanel.add(m4Label);
        promptsPanel.add(m4Field);
        promptsPanel.add(m5Label);
        promptsPanel.add(m5Field);         
        promptsPanel.add(m6Label);
        promptsPanel.add(m6Field);
        promptsPanel.add(m7Label);
        promptsPanel.add(m7Field);        
        promptsPanel.add(m8Label);
        promptsPanel.add(m8Field);
        promptsPanel.add(m9Label);
        promptsPanel.add(m9Field);        
        promptsPanel.add(m10Label);
        promptsPanel.add(m10Field);
        
        integrationPanel.add(glossaryLabel);
        integrationPanel.add(glossaryBox);
        integrationPanel.add(speakLabel);
        integrationPanel.add(speakBox);
        // An empty label fills the label column, so the checkbox lands in the control column of
        // its own row.
        integrationPanel.add(new JLabel(""));
        integrationPanel.add(speechBox);
        integrationPanel.add(new JLabel(""));
        integrationPanel.add(secondaryAIBox);
        
        if (pollyBox != null) {
            integrationPanel.add(new JLabel(""));
            integrationPanel.add(pollyBox);
        }
        
        integrationPanel.add(new JLabel(""));
        integrationPanel.add(transferBox);
        
        // The row counts follow the pairs added above: rows for integration (8 or 9), 14 for
        // prompts (2 context panes plus 12 prompt fields), 4 for the first API tab and 2 for each
        // of the other two.
        UITools.makeCompactGrid(integrationPanel, rows, 2,  //rows, cols
                                 0, 0,        //initX, initY
                                 10, 5);      //xPad, yPad

        UITools.makeCompactGrid(promptsPanel, 14, 2,  //rows, cols
                                 0, 0,        //initX, initY
                                 10, 5);      //xPad, yPad
        
        UITools.makeCompactGrid(APIPanel1, 4, 2,  //rows, cols
                                 0, 0,        //initX, initY
                                 10, 5);      //xPad, yPad

        UITools.makeCompactGrid(APIPanel2, 2, 2,  //rows, cols
                                 0, 0,        //initX, initY
                                 10, 5);      //xPad, yPad
        
        UITools.makeCompactGrid(APIPanel3, 2, 2,  //rows, cols
                                 0, 0,        //initX, initY
                                 10, 5);      //xPad, yPad

        final JTabbedPane jTab = new JTabbedPane();
        jTab.addTab("Integration", topPanel1);
        jTab.addTab("Prompts", promptsPanel);
        jTab.addTab("ChatGPT API", topPanel2);
        jTab.addTab("Claude API", topPanel3);
        jTab.addTab("Gemini API", topPanel4);
        
        // First restores the tab last viewed, before the listener exists, so this selection is not
        // written back.
        jTab.setSelectedIndex(CTLinguist.selectedOptionsTab);
        // Every tab change is stored straight into the static selectedOptionsTab, including
        // changes made while the dialog later closes through Cancel.
        jTab.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (e.getSource() instanceof JTabbedPane) {
                    CTLinguist.selectedOptionsTab = jTab.getSelectedIndex();
                }
            }
        });
        
        JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        southPanel.setBorder(new EmptyBorder(5, 20, 5, 5));        

        jb1 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jb2 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jb3 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HELP"));
        jb1.addActionListener(this);
        jb2.addActionListener(this);
        jb3.addActionListener(this);
        southPanel.add(jb1);
        southPanel.add(jb2);
        southPanel.add(jb3);      
               
        getContentPane().add(jTab, BorderLayout.CENTER);
        getContentPane().add(southPanel, BorderLayout.SOUTH);
        
        // Overrides the restored tab with the constructor's argument. The listener is already
        // attached, so this also rewrites selectedOptionsTab. For example, if tab 3 was last
        // viewed and the second constructor is used, tab 0 is shown and selectedOptionsTab becomes
        // 0.
        jTab.setSelectedIndex(tabIndex);
        // Enter clicks OK through doClick, so it takes the same actionPerformed path as a mouse
        // click on the button.
        jTab.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            public void actionPerformed(ActionEvent evt) {
                jb1.doClick();
            }
        });
        
        jTab.getActionMap().put("ESC", new AbstractAction("ESC") {
            public void actionPerformed(ActionEvent evt) {
                jb2.doClick();
            }
        });            

        // These bindings are in the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so they fire while
        // focus is anywhere inside the tabbed pane, unless the focused component handles the key
        // itself first.
        jTab.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        jTab.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    }
    
    @Override
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            cancel();
        
        super.processWindowEvent(e);
    }
    
    /**
     * Only disposes the dialog: no preference from the controls is written. Changes to
     * auto-transfer and the selected tab have already been applied.
     */
    private void cancel() {
        dispose();
    }
    
    /**
     * Tells the three buttons apart by event source. Enter and Escape also arrive here through
     * doClick.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jb3) {
            try {
                String s = "https://help.example/support/solutions/folders/6000242645";
                URI uri = new URI(s);
                // The help page opens through the resource view only when a main view exists. A
                // malformed address is logged rather than thrown.
                if (parent != null) parent.getResourceView().browse(uri);
            } catch (URISyntaxException ex) {
                Logger.getLogger(CTLinguistOptions.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else if (e.getSource() == jb2) 
            cancel();
        else if (e.getSource() == jb1) {
            String mod;
            
            // Keys are trimmed, so spaces pasted around a key are dropped. An empty field stores
            // an empty key.
            geminiGPTAPIKey = APIKeyField3.getText().trim();
            // An empty model, such as the "" entry in each list, keeps the model stored before.
            // Choosing "" in the third box leaves geminiGPTModel unchanged.
            mod = modelsBox3.getSelectedItem().toString();        
            if (mod != null && mod.length() > 0) geminiGPTModel = mod;
            
            claudeGPTAPIKey = APIKeyField2.getText().trim();
            mod = modelsBox2.getSelectedItem().toString();        
            if (mod != null && mod.length() > 0) claudeGPTModel = mod;
            
            chatGPTAPIKey = APIKeyField.getText().trim();
            mod = modelsBox.getSelectedItem().toString();        
            if (mod != null && mod.length() > 0) chatGPTModel = mod;
            
            // Stores the position in the audio list, matching how init restored it with
            // setSelectedIndex.
            chatGPTModelTTS = audioModelsBox.getSelectedIndex();
            chatGPTPromptTranslate = translateField.getText().trim();
            chatGPTPromptCheck = checkField.getText().trim();
            
            chatGPTPromptM1 = m1Field.getText().trim(); 
            chatGPTPromptM2 = m2Field.getText().trim(); 
            chatGPTPromptM3 = m3Field.getText().trim(); 
            chatGPTPromptM4 = m4Field.getText().trim(); 
            chatGPTPromptM5 = m5Field.getText().trim(); 
            chatGPTPromptM6 = m6Field.getText().trim(); 
            chatGPTPromptM7 = m7Field.getText().trim(); 
            chatGPTPromptM8 = m8Field.getText().trim(); 
            chatGPTPromptM9 = m9Field.getText().trim(); 
            chatGPTPromptM10 = m10Field.getText().trim();
            
            chatGPTPromptSystem = systemArea.getText().trim();
            chatGPTPromptAssistant = assistantArea.getText().trim();
            chatGPTDefaultPrompt = defaultBox.getSelectedIndex();
            // Stores the glossary by display name, including the literal "None".
            chatGPTGlossary = glossaryBox.getSelectedItem().toString();
            chatGPTAction = actionBox.getSelectedIndex();
            aiServiceActivation = activationBox.getSelectedIndex();
            ttsSpeak = speakBox.getSelectedIndex();
            chatGPTVoiceTTS = voiceBox.getSelectedIndex();
            integrateALLAIs = secondaryAIBox.isSelected();
            // The default context is reset to 0 on every OK, whatever value it held before.
            chatGPTDefaultContext = 0;
            
            // 1 = ChatGPT voice, 0 = Amazon Polly, -1 = no speech
            if (speechBox.isSelected()) chatGPTSpeak = 1;
            else chatGPTSpeak = -1;
            
            // Runs after the voice checkbox, so the AmazonTTS choice wins: with both boxes ticked
            // chatGPTSpeak ends as 0, and with neither ticked it stays -1.
            if (pollyBox != null && pollyBox.isSelected()) chatGPTSpeak = 0;           
            
            // Runs only after every preference above has been assigned. The dialog is disposed
            // last.
            linguist.setPrompts();
            linguist.setButtonsText();
            cancel();
        }
    }
}
