/*
 * Shows a modal dialog that edits the Amazon Translate settings held in AppPreferences: source and
 * target language, automatic-translation flag, access key, secret key and region. init fills every
 * control from the stored preferences and lays out three panels. OK copies the values back, passes
 * the language pair to the resource view's MT8 engine when one exists, and disposes the dialog.
 * Cancel, Escape and the window's close button dispose it without saving anything.
 */
package translator.mt;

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
import javax.swing.JCheckBox;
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
import translator.MT;
import translator.MainView;
import translator.Options;
import translator.ui.UITools;

final class AmazonTranslateOptions extends JDialog implements ActionListener {

    private JComboBox mtSLangs;
    private JComboBox mtTLangs;
    private JComboBox regionsBox;
    private JCheckBox autoMT = null;
    private JTextField keyField = null;
    private JTextField keyField2 = null;
    private JButton jb1, jb2;
    private MT mt;
    private MainView topui;
    /**
     * Maps each region's readable description to its region id. As a TreeMap it yields the
     * descriptions in alphabetical order for the combo box, and it lets OK turn the chosen
     * description back into the id that AppPreferences stores.
     */
    private TreeMap<String, String> regionsMap;

    /**
     * init runs before pack so the packed size fits every control. An exception from init is only
     * printed, and the constructor still returns normally.
     */
    AmazonTranslateOptions(Options parent, MT mt, String title) {
        super(parent, title, true);
        this.mt = mt;
        this.topui = parent.getMainView();
        setResizable(false);
        setLayout(new BorderLayout());
        // Without this mask processWindowEvent would not receive the window's closing event.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            init();
            pack();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void init() throws Exception {

        regionsMap = new TreeMap<String, String>();
        List regions = Region.regions();
        int j = 0;
        String selectedRegion = null;
        for (int i = 0; i < regions.size(); i++) {
            Region reg = (Region) regions.get(i);
            // Global regions are left out, and so are regions whose metadata has no description,
            // because the description is the map key shown to the user.
            if (reg.isGlobalRegion()) {
                continue;
            }
            String des = reg.metadata().description();
            if (des != null) {
                String id = reg.id();
                regionsMap.put(des, id);
                // Records the description of the stored region for preselection. If no region id
                // matches amazonAPIRegion, selectedRegion stays null.
                if (id.equals(AppPreferences.amazonAPIRegion)) {
                    selectedRegion = des;
                }
                j++;
            }
        }
        // Copies the sorted descriptions into an array because the JComboBox constructor used here
        // takes an array.
        String[] regionsArr = new String[regionsMap.size()];
        int i = 0;
        for (String str : regionsMap.keySet()) {
            regionsArr[i] = str;
            i++;
        }

        mtSLangs = new JComboBox(mt.getLanguages());
        mtTLangs = new JComboBox(mt.getLanguages());

        // A stored language is applied only when non-empty. Because the combo box is not editable,
        // setSelectedItem leaves the current selection unchanged for a value not in the list.
        if (AppPreferences.mtSource8 != null && AppPreferences.mtSource8.length() > 0) {
            mtSLangs.setSelectedItem(AppPreferences.mtSource8);
        }
        if (AppPreferences.mtTarget8 != null && AppPreferences.mtTarget8.length() > 0) {
            mtTLangs.setSelectedItem(AppPreferences.mtTarget8);
        }

        autoMT = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC"));
        autoMT.setSelected(AppPreferences.autoMT8);

        JLabel keyLabel = new JLabel("API Access key:");
        keyField = new JTextField();
        // Fixes the width at 600 pixels while keeping the field's natural height. Moving the caret
        // to 0 shows the start of a long key rather than its end.
        keyField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        keyField.setText(AppPreferences.amazonAPIAccessKey);
        keyField.setMargin(new Insets(0, 2, 0, 0));
        keyField.setCaretPosition(0);

        JLabel keyLabel2 = new JLabel("API Secret key:");
        keyField2 = new JTextField();
        // Takes its height from the first field so both key rows line up.
        keyField2.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        keyField2.setText(AppPreferences.amazonAPISecretKey);
        keyField2.setMargin(new Insets(0, 2, 0, 0));
        keyField2.setCaretPosition(0);

        JLabel regionLabel = new JLabel("Region:");
        regionsBox = new JComboBox(regionsArr);
        regionsBox.setSelectedItem(selectedRegion);

        JPanel panel1 = new JPanel();
        panel1.setBorder(new EmptyBorder(5, 5, 0, 5));
        panel1.setOpaque(false);
        panel1.setLayout(new FlowLayout());
        panel1.add(mtSLangs);
        panel1.add(mtTLangs);
        panel1.add(autoMT);

        JPanel panel2 = new JPanel();
        panel2.setBorder(new EmptyBorder(5, 5, 0, 5));
        panel2.setLayout(new SpringLayout());
        panel2.setOpaque(false);
        panel2.add(keyLabel);
        panel2.add(keyField);
        panel2.add(keyLabel2);
        panel2.add(keyField2);
        panel2.add(regionLabel);
        panel2.add(regionsBox);

        // Arranges the six components as three rows of label and field in two columns.
        UITools.makeCompactGrid(panel2, 3, 2,
                0, 0, //initX, initY
                10, 5); //xPad, yPad

        JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel3.setBorder(new EmptyBorder(5, 5, 5, 5));
        jb1 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jb2 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jb1.addActionListener(this);
        jb2.addActionListener(this);
        panel3.add(jb1);
        panel3.add(jb2);
        add(panel1, BorderLayout.NORTH);
        add(panel2, BorderLayout.CENTER);
        add(panel3, BorderLayout.SOUTH);

        // Enter and Escape click OK and Cancel, so keyboard and mouse share one path through
        // actionPerformed. Because the bindings sit on panel3 with
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, they fire only while focus is on a component inside
        // panel3, that is, on one of the buttons.
        panel3.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            public void actionPerformed(ActionEvent evt) {
                jb1.doClick();
            }
        }
        );
        panel3.getActionMap().put("ESC", new AbstractAction("ESC") {
            public void actionPerformed(ActionEvent evt) {
                jb2.doClick();
            }
        }
        );
        panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    }

    /**
     * Treats the title-bar close like Cancel, then lets the superclass handle the event as usual.
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }

    private void cancel() {
        dispose();
    }

    /**
     * A null selection leaves the stored language or region untouched. The region description is
     * turned back into its id through regionsMap; for example, the description of the stored
     * region maps back to the same id.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jb2) {
            cancel();
        }
        else if (e.getSource() == jb1) {
            Object ob = mtSLangs.getSelectedItem();
            if (ob != null) {
                AppPreferences.mtSource8 = ob.toString();
            }
            ob = mtTLangs.getSelectedItem();
            if (ob != null) {
                AppPreferences.mtTarget8 = ob.toString();
            }
            String reg = (String) regionsBox.getSelectedItem();
            if (reg != null) {
                String code = regionsMap.get(reg);
                if (code != null) {
                    AppPreferences.amazonAPIRegion = code;
                }
            }
            // The live MT8 engine gets the new pair at once, whereas the keys and the auto flag
            // below are only written to AppPreferences.
            MT mtrans = topui.getResourceView().getMT8();
            if (mtrans != null) {
                mtrans.setLanguagePair(AppPreferences.mtSource8, AppPreferences.mtTarget8);
            }

            // Surrounding blanks are trimmed off both keys, and an empty result is stored as it
            // is.
            AppPreferences.amazonAPIAccessKey = keyField.getText().trim();
            AppPreferences.amazonAPISecretKey = keyField2.getText().trim();
            AppPreferences.autoMT8 = autoMT.isSelected();
            cancel();
        }
    }
}
