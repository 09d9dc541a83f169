/*
 * Builds an Amazon Polly text-to-speech tab and speaks text from the editor panes. setMainView
 * lays out the voice, engine and speak-mode controls and adds the tab. connectToService fetches
 * voice labels on a SwingWorker and fills the voice box in done() on the event thread.
 * speakSelectedText picks text by the stored speak mode, strips tags and hands it to talk, which
 * calls AmazonTTSAPI in the background and shows any error in the status label. Every choice is
 * written straight into static AppPreferences fields, which AmazonTTSAPI reads when it builds
 * requests; the stored voice index refers to the list fetched for the stored engine.
 */
package translator.web;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.MainView;
import translator.Options;
import translator.TabView;
import translator.WorkflowView;
import translator.XMLHelper;
import translator.ui.Colors;
import translator.ui.GridPanel;
import translator.ui.UITools;

public class AmazonTTS extends DefaultResource {

    private String resourceName = "Amazon Polly";
    private AmazonTTSAPI api;
    private MainView topui;
    private TabView tabView;
    private GridPanel mainPanel;
    private JComboBox voicesBox;
    private JLabel statusLabel;
    /**
     * Voice labels in the order the service returned them, which is the order
     * AppPreferences.amazonPollyVoice indexes, not the sorted order shown in voicesBox. Stays null
     * until a fetch succeeds.
     */
    private String[] voices;
    /**
     * Counts successful talk calls in this session; when the trial flag is set, talk stops
     * speaking once this reaches 15.
     */
    int count = 0;

    public AmazonTTS() {
        this.api = new AmazonTTSAPI();
    }

    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        this.tabView = topui.getTabView();
        this.mainPanel = new GridPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(false);
        this.statusLabel = new JLabel("");
        statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JPanel controlPanel = new JPanel();
        // An alpha preference other than -1 leaves the control panel transparent so the grid panel
        // shows through; otherwise it paints its own background.
        if (AppPreferences.alpha != -1) {
            controlPanel.setOpaque(false);
        } else {
            controlPanel.setOpaque(true);
        }
        // A background colour is set only when tbackground2 is non-zero; with the grid on, it uses
        // the main background darkened by the factor 0.92.
        if (AppPreferences.tbackground2 != 0) {
            if (!AppPreferences.backGrid) {
                controlPanel.setBackground(topui.getMainPanelBackgroundColor());
            } else {
                controlPanel.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.92));
            }
        }
        controlPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        controlPanel.setLayout(new SpringLayout());

        JLabel voicesLabel;
        voicesLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VOICE") + ":");
        voicesLabel.setForeground(new Color(AppPreferences.toolBarsForeground));

        this.voicesBox = new JComboBox();
        voicesBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // the box is disabled while it is being filled
                if (voicesBox.isEnabled() && e.getStateChange() == ItemEvent.SELECTED) {
                    // Maps the chosen label back to its position in the unsorted voices array: if
                    // voices is {"B", "A"} and the box lists A first, choosing A stores 1.
                    String s = (String) e.getItem();
                    if (voices != null) {
                        for (int i = 0; i < voices.length; i++) {
                            String voice = voices[i];
                            if (s.equals(voice)) {
                                AppPreferences.amazonPollyVoice = i;
                            }
                        }
                    }
                }
            }
        });

        JLabel engineLabel;
        engineLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ENGINE") + ":");
        engineLabel.setForeground(new Color(AppPreferences.toolBarsForeground));

        String[] engines = {"Standard", "Neural"};
        JComboBox engineBox = new JComboBox(engines);
        engineBox.setSelectedIndex(AppPreferences.amazonPollyEngine);
        engineBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String s = (String) e.getItem();
                    // Switching engines resets the voice index to a fixed preset for that engine,
                    // then refetches voices so the list and the index match the new engine.
                    if (s.equals("Neural")) {
                        AppPreferences.amazonPollyEngine = 1;
                        AppPreferences.amazonPollyVoice = 13;
                    } else {
                        AppPreferences.amazonPollyEngine = 0;
                        AppPreferences.amazonPollyVoice = 26;
                    }
                    connectToService();
                }
            }
        });

        JLabel speakLabel;
        speakLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK") + ":");
        speakLabel.setForeground(new Color(AppPreferences.toolBarsForeground));

        String[] speak = {"Source", "Target", "Selection", "Chat"};
        JComboBox speakBox = new JComboBox(speak);
        // An out-of-range stored mode leaves the box on its first entry, Source.
        if (AppPreferences.ttsSpeak < speak.length) {
            speakBox.setSelectedIndex(AppPreferences.ttsSpeak);
        }
        speakBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String s = (String) e.getItem();

                    // The stored numbers follow the order of the speak array; speakSelectedText
                    // handles 0 and 1 itself and treats any other value as the selection mode.
                    if (s.equals("Source")) {
                        AppPreferences.ttsSpeak = 0;
                    } else if (s.equals("Target")) {
                        AppPreferences.ttsSpeak = 1;
                    } else if (s.equals("Selection")) {
                        AppPreferences.ttsSpeak = 2;
                    } else if (s.equals("Chat")) {
                        AppPreferences.ttsSpeak = 3;
                    }
                }
            }
        });

        JButton speakButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEAK"));
        speakButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                speakSelectedText();
            }
        });
        FontIcon speakIcon = FontIcon.of(MaterialDesign.MDI_TEXT_TO_SPEECH, speakButton.getFont().getSize() + 4, Colors.getIconsColor());
        speakButton.setIcon(speakIcon);

        controlPanel.add(voicesLabel);
        controlPanel.add(voicesBox);
        controlPanel.add(engineLabel);
        controlPanel.add(engineBox);
        controlPanel.add(speakLabel);
        controlPanel.add(speakBox);
        controlPanel.add(new JLabel());
        controlPanel.add(speakButton);

        // Four rows of label and control; the empty label fills the left cell of the last row so
        // the button lines up under the combo boxes.
        UITools.makeCompactGrid(controlPanel,
                4, 2,
                0, 0,
                10, 5);

        mainPanel.add(controlPanel, BorderLayout.NORTH);
        mainPanel.add(statusLabel, BorderLayout.CENTER);

        // The tab is registered under resourceName, which closeResource later uses to remove it.
        this.tabView.addTab(this, resourceName, mainPanel);

    }

    /**
     * Centres the options dialog over the frame: a frame 800 wide at x 100 and a dialog 400 wide
     * give x = (800 - 400) / 2 + 100 = 300. The dialog is modal, so setVisible returns only after
     * it closes.
     */
    public void setOptions(Options frame) {
        AmazonTTSOptions dlg = new AmazonTTSOptions(frame, this, resourceName);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    public void connectToService() {
        // Clears labels from any earlier fetch before the new list arrives.
        this.voicesBox.removeAllItems();

        // The bar spins until done() removes it, whether or not the fetch succeeded.
        JProgressBar bar = topui.getPretranslateProgressBar();
        bar.setIndeterminate(true);
        bar.setStringPainted(true);
        bar.setString("Connecting to Amazon Polly...");

        SwingWorker worker = new SwingWorker() {
            String exception = null;

            @Override
            public String doInBackground() {
                try {
                    // Runs off the event thread; a failure's message is kept for done() to show in
                    // the status label.
                    voices = api.getVoices();

                } catch (Exception ex) {
                    this.exception = ex.getMessage();

                }
                return null;
            }

            @Override
            protected void done() {
                topui.removePretranslateProgressBar(bar);
                if (voices != null && voices.length > 0) {

                    // Sorts a copy so that voices keeps the service order the stored index depends
                    // on.
                    String[] sortedVoices = Arrays.copyOf(voices, voices.length);
                    Arrays.sort(sortedVoices);

                    // Disabled while filling, so the SELECTED event fired when the first item is
                    // added is ignored by the listener and does not overwrite the stored voice
                    // index.
                    voicesBox.setEnabled(false);

                    for (String sortedVoice : sortedVoices) {
                        voicesBox.addItem(sortedVoice);
                    }
                    voicesBox.setEnabled(true);
                    // Restores the stored voice by looking up its label in the unsorted array; an
                    // index past the end leaves the first sorted label shown.
                    if (AppPreferences.amazonPollyVoice < voices.length) {
                        String s = voices[AppPreferences.amazonPollyVoice];
                        voicesBox.setSelectedItem(s);
                    }
                    statusLabel.setText("");

                } else {
                    // An empty list with no exception leaves the status label as it was.
                    if (exception != null) {
                        statusLabel.setText(exception);
                    }
                }
            }
        };
        worker.execute();
    }

    /**
     * Mode 0 speaks the source selection and mode 1 the target selection; other modes take the
     * source selection, falling back to the target selection. The document used when nothing is
     * selected is the named pane's if it is showing, otherwise the other pane's.
     */
    private void speakSelectedText() {

        Document doc;
        final JTextPane sourcePane = topui.getSourcePane();
        final JTextPane targetPane = topui.getTargetPane();
        String s;

        if (AppPreferences.ttsSpeak == 0) {
            s = sourcePane.getSelectedText();
            if (sourcePane.isShowing()) {
                doc = sourcePane.getDocument();
            } else {
                doc = targetPane.getDocument();
            }
        } else if (AppPreferences.ttsSpeak == 1) {
            s = targetPane.getSelectedText();
            if (targetPane.isShowing()) {
                doc = targetPane.getDocument();
            } else {
                doc = sourcePane.getDocument();
            }
        } else {
            s = sourcePane.getSelectedText();
            if (s == null) {
                s = targetPane.getSelectedText();
            }
            if (sourcePane.isShowing()) {
                doc = sourcePane.getDocument();
            } else {
                doc = targetPane.getDocument();
            }
        }

        // With no selection the whole chosen document is spoken.
        if (s == null) {
            try {
                s = doc.getText(0, doc.getLength());
            } catch (BadLocationException ex) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        String parsed = XMLHelper.parseTags(s);

        // Text that is empty after tag removal is not sent to the service.
        if (parsed.length() > 0) {
            talk(parsed);
        }
    }

    public void talk(final String text) {

        // With the trial flag set, the fifteenth successful call is the last one allowed; later
        // calls only show a message.
        if (AppPreferences.isTrialVersion && count >= 15) {
            String s = "CafeTran trial version limit of 15 spoken segments has been reached.";
            statusLabel.setText(s);
            return;
        }

        SwingWorker worker = new SwingWorker() {
            String exception = null;

            @Override
            public String doInBackground() {
                try {
                    // Blocks this worker until playback ends, so count rises and done() runs only
                    // after the audio finishes.
                    api.talk(text, AppPreferences.amazonPollyVoice);
                    count++;
                    
                } catch (Exception ex) {
                    this.exception = ex.getMessage();
                }
                return null;
            }

            @Override
            protected void done() {
                if (exception != null) {
                    statusLabel.setText(exception);
                    
                } else if (voices == null) {
                    connectToService();
                    
                } else {
                    statusLabel.setText("");
                }
            }
        };
        worker.execute();
    }

    @Override
    public void closeResource() {
        // Clears the service entry in the resource view with -1 and removes the tab registered
        // under resourceName.
        topui.getResourceView().setAmazonTTSService(-1);
        tabView.removeTab(resourceName);
    }

}
