/*
 * Modal dialog that edits the Polly access key, secret key and region. init lists the SDK's
 * non-global regions by description in a TreeMap, so the box shows them alphabetically and a
 * chosen description maps back to its region id. OK writes the region and trimmed keys to
 * AppPreferences and closes; Cancel, Escape and the window close button dispose without saving.
 * Enter and Escape are bound on the button panel to click the matching button.
 */
package translator.web;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import software.amazon.awssdk.regions.Region;

import translator.AppPreferences;
import translator.MainView;
import translator.Options;
import translator.ui.UITools;

final class AmazonTTSOptions extends JDialog implements ActionListener {

    private JComboBox regionsBox;
    private JTextField keyField = null;
    private JTextField keyField2 = null;
    private JButton okButton, cancelButton;
    private AmazonTTS amazonTTS;
    private MainView topui;
    /**
     * Maps region description to region id; since descriptions are keys, two regions sharing a
     * description keep only the last id seen.
     */
    private TreeMap<String, String> regionsMap;

    AmazonTTSOptions(Options parent, AmazonTTS tts, String title) {
        super(parent, title, true);
        this.amazonTTS = tts;
        this.topui = parent.getMainView();
        setResizable(false);
        this.setLayout(new BorderLayout());
        // Window events must be enabled for processWindowEvent to receive the closing event.
        this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // Exceptions from init or pack are printed and the constructor still returns normally.
        try {
            init();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void init() throws Exception {
        this.regionsMap = new TreeMap<>();

        List regions = Region.regions();

        int j = 0;
        String selectedRegion = null;
        for (int i = 0; i < regions.size(); i++) {
            Region reg = (Region) regions.get(i);
            // Global regions and regions without a description are left out of the list.
            if (reg.isGlobalRegion()) continue;
            String des = reg.metadata().description();
            if (des != null) {
                String id = reg.id();                
                regionsMap.put(des, id);
                // Remembers the description whose id matches the stored region, so the box opens
                // on it.
                if (id.equals(AppPreferences.amazonAPIRegion)) selectedRegion = des;
                j++;
            }
        }

        // Copies keys in TreeMap order, giving an alphabetically sorted array for the combo box.
        String[] regionsArr = new String[regionsMap.size()];
        int i = 0;
        for (String str : regionsMap.keySet()) {
            regionsArr[i] = str;
            i++;
        }

        JLabel keyLabel = new JLabel("API Access key:");
        keyField = new JTextField();
        keyField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        keyField.setText(AppPreferences.amazonAPIAccessKey);
        keyField.setMargin(new Insets(0, 2, 0, 0));
        keyField.setCaretPosition(0);

        JLabel keyLabel2 = new JLabel("API Secret key:");
        keyField2 = new JTextField();
        // Uses the first field's preferred height so both key rows come out the same height.
        keyField2.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        keyField2.setText(AppPreferences.amazonAPISecretKey);
        keyField2.setMargin(new Insets(0, 2, 0, 0));
        keyField2.setCaretPosition(0);

        JLabel regionLabel = new JLabel("Region:");
        this.regionsBox = new JComboBox(regionsArr);
        regionsBox.setSelectedItem(selectedRegion);

        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setBorder(new EmptyBorder(5, 10, 0, 5));

        fieldsPanel.setLayout(new SpringLayout());
        fieldsPanel.setOpaque(false);

        fieldsPanel.add(keyLabel);
        fieldsPanel.add(keyField);

        fieldsPanel.add(keyLabel2);
        fieldsPanel.add(keyField2);

        fieldsPanel.add(regionLabel);
        fieldsPanel.add(regionsBox);

        // Three rows of label and field, with 10 pixels between columns and 5 between rows.
        UITools.makeCompactGrid(fieldsPanel,
                3, 2,
                0, 0,
                10, 5);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        okButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        cancelButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        add(fieldsPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        buttonPanel.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                okButton.doClick();
            }
        });

        buttonPanel.getActionMap().put("ESC", new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButton.doClick();
            }
        });

        // These bindings fire only while the focused component sits inside buttonPanel, that is,
        // while one of the two buttons has focus.
        buttonPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        buttonPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Closing the window is handled as Cancel, so nothing is saved.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }

    private void cancel() {
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            cancel();

        } else if (e.getSource() == okButton) {
            // The region changes only when the description maps to an id. An AmazonTTSAPI client
            // that already exists is not rebuilt here, so new values apply once that client is
            // closed.
            String reg = this.regionsBox.getSelectedItem().toString();
            if (reg != null) {
                String code = regionsMap.get(reg);
                if (code != null) {
                    AppPreferences.amazonAPIRegion = code;
                }
            }

            AppPreferences.amazonAPIAccessKey = keyField.getText().trim();
            AppPreferences.amazonAPISecretKey = keyField2.getText().trim();
            cancel();
        }
    }

}
