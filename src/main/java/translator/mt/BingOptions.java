/*
 * Shows a modal dialog for the Microsoft Translator settings held in AppPreferences: source and
 * target language, automatic-translation flag and API key. init builds the controls from the
 * stored values. OK writes them back, hands the language pair to the resource view's MT2 engine
 * when it exists, and disposes the dialog. Cancel, Escape and the window's close button dispose it
 * without saving anything.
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
import java.util.ResourceBundle;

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
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.MT;
import translator.MainView;
import translator.Options;

final class BingOptions extends JDialog implements ActionListener {

    private JComboBox mtSLangs;
    private JComboBox mtTLangs;
    private JCheckBox autoMT = null;
    private JTextField keyField = null;
    private JButton jb1, jb2;
    private MT mt;
    private MainView topui;

    /**
     * init runs before pack so the packed size fits the controls. An exception from init is
     * printed, and the constructor still returns normally.
     */
    BingOptions(Options parent, MT mt, String title) {
        super(parent, title, true);
        this.mt = mt;
        this.topui = parent.getMainView();
        setResizable(false);
        setLayout(new BorderLayout());
        // Required for processWindowEvent to receive the window's closing event.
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
        // Both lists are filled from the same engine's language list, so source and target offer
        // identical choices.
        mtSLangs = new JComboBox(mt.getLanguages());
        mtTLangs = new JComboBox(mt.getLanguages());
        // A null or empty stored language keeps the list's default selection. Because the combo
        // box is not editable, a stored value missing from the list leaves the selection
        // unchanged.
        if (AppPreferences.mtSource2 != null && AppPreferences.mtSource2.length() > 0) {
            mtSLangs.setSelectedItem(AppPreferences.mtSource2);
        }
        if (AppPreferences.mtTarget2 != null && AppPreferences.mtTarget2.length() > 0) {
            mtTLangs.setSelectedItem(AppPreferences.mtTarget2);
        }
        autoMT = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC"));
        autoMT.setSelected(AppPreferences.autoMT2);

        JLabel keylabeL = new JLabel("API key:");
        keyField = new JTextField();
        // Fixes the width at 600 pixels while keeping the natural height. Caret position 0 shows
        // the start of a long key rather than its end.
        keyField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        keyField.setText(AppPreferences.bingAPIKey);
        keyField.setMargin(new Insets(0, 2, 0, 0));
        keyField.setCaretPosition(0);
        JPanel panel1 = new JPanel();
        panel1.setBorder(new EmptyBorder(5, 5, 0, 5));
        panel1.setOpaque(false);
        panel1.setLayout(new FlowLayout());
        panel1.add(mtSLangs);
        panel1.add(mtTLangs);
        panel1.add(autoMT);
        JPanel panel2 = new JPanel();
        panel2.setBorder(new EmptyBorder(5, 5, 0, 5));
        // Left alignment keeps the label and the field together on the dialog's left edge.
        panel2.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel2.setOpaque(false);
        panel2.add(keylabeL);
        panel2.add(keyField);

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

        // Enter and Escape click OK and Cancel, so both routes run the same code in
        // actionPerformed. The bindings fire only while focus is on a component inside panel3,
        // that is, on one of the buttons.
        panel3.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            public void actionPerformed(ActionEvent evt) {
                jb1.doClick();
            }
        });
        panel3.getActionMap().put("ESC", new AbstractAction("ESC") {
            public void actionPerformed(ActionEvent evt) {
                jb2.doClick();
            }
        });
        panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    }

    /**
     * Closing from the title bar behaves like Cancel, and the superclass still processes the
     * event.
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
     * A language is saved only when its list has a selection. If either list has none, MT2 still
     * gets the pair as stored, which then keeps the earlier value for that side.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jb2) {
            cancel();
        }
        else if (e.getSource() == jb1) {
            Object ob = mtSLangs.getSelectedItem();
            if (ob != null) {
                AppPreferences.mtSource2 = ob.toString();
            }
            ob = mtTLangs.getSelectedItem();
            if (ob != null) {
                AppPreferences.mtTarget2 = ob.toString();
            }
            MT mtrans = topui.getResourceView().getMT2();
            if (mtrans != null) {
                mtrans.setLanguagePair(AppPreferences.mtSource2, AppPreferences.mtTarget2);
            }
            // The trimmed key replaces the stored one even when it is empty.
            AppPreferences.bingAPIKey = keyField.getText().trim();
            AppPreferences.autoMT2 = autoMT.isSelected();
            cancel();
        }
    }
}
