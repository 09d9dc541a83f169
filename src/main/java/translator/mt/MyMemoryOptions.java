/*
 * Shows a modal dialog that edits one group of preferences: a source and a target language picked
 * from the list the given MT returns from getLanguages, an automatic flag and a free-text
 * parameter string. All of them are read from and written back to the static AppPreferences fields
 * ending in 3. The constructor builds the widgets through init, which seeds them from those
 * fields. OK copies the values back, passes the new language pair to the resource view's getMT3
 * object when one exists, and closes the dialog. Cancel, Escape or closing the window only
 * disposes the dialog.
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

/**
 * Acts as its own ActionListener for both buttons; actionPerformed tells them apart by event
 * source.
 */
final class MyMemoryOptions extends JDialog implements ActionListener {
    private JComboBox mtSLangs;
    private JComboBox mtTLangs;
    private JCheckBox autoMT = null;
    private JTextField keyField = null;
    private JButton jb1;
    private JButton jb2;
    /**
     * Used only in init, to fill the two language lists.
     */
    private MT mt;
    /**
     * Taken from the Options parent; on OK it leads to the resource view whose getMT3 result
     * receives the new languages.
     */
    private MainView topui;

    MyMemoryOptions(Options parent, MT mt, String title) {
        // The true flag makes the dialog modal, so the caller blocks until one of the paths
        // reaches dispose.
        super(parent, title, true);
        this.mt = mt;
        this.topui = parent.getMainView();
        setResizable(false);
        setLayout(new BorderLayout());
        // Window events are enabled so processWindowEvent receives WINDOW_CLOSING and can route it
        // to cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        try {
            init();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void init() throws Exception {
        // Each combo builds its own model, so choosing in one does not move the other.
        mtSLangs = new JComboBox<>(mt.getLanguages());
        mtTLangs = new JComboBox<>(mt.getLanguages());
        // A saved language is restored only when non-empty; on a non-editable combo, a value
        // missing from the list leaves the first entry selected.
        if (AppPreferences.mtSource3 != null && AppPreferences.mtSource3.length() > 0) {
            mtSLangs.setSelectedItem(AppPreferences.mtSource3);
        }
        if (AppPreferences.mtTarget3 != null && AppPreferences.mtTarget3.length() > 0) {
            mtTLangs.setSelectedItem(AppPreferences.mtTarget3);
        }
        autoMT = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC"));
        autoMT.setSelected(AppPreferences.autoMT3);

        JLabel keylabeL = new JLabel("API parameters:");
        keyField = new JTextField();
        // Fixes the width at 600 pixels but keeps the height the field computes for itself.
        keyField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
        keyField.setText(AppPreferences.mymemoryParameters);
        keyField.setMargin(new Insets(0, 2, 0, 0));
        // Puts the caret at 0 so a long saved string shows from its start.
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

        // keyboard bindings
        panel3.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jb1.doClick();
            }
        });
        panel3.getActionMap().put("ESC", new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jb2.doClick();
            }
        });
        // The bindings sit on the button panel with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they
        // fire only while focus is on OK or Cancel.
        panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Closing the window is handled like Cancel, and the event still goes on to the
        // superclass.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }

    private void cancel() {
        // Only disposes the dialog; nothing entered in it is saved on this path.
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jb2) {
            cancel();
        } else if (e.getSource() == jb1) {
            // A null selection, as with an empty language list, keeps the previously saved value.
            Object ob = mtSLangs.getSelectedItem();
            if (ob != null) {
                AppPreferences.mtSource3 = ob.toString();
            }
            ob = mtTLangs.getSelectedItem();
            if (ob != null) {
                AppPreferences.mtTarget3 = ob.toString();
            }
            // The preferences are written first, so setLanguagePair receives the new pair; when
            // getMT3 returns null, only the preferences change.
            MT mtrans = topui.getResourceView().getMT3();
            if (mtrans != null) {
                mtrans.setLanguagePair(AppPreferences.mtSource3, AppPreferences.mtTarget3);
            }
            // Surrounding whitespace is dropped; an empty field stores an empty string.
            AppPreferences.mymemoryParameters = keyField.getText().trim();
            AppPreferences.autoMT3 = autoMT.isSelected();
            cancel();
        }
    }
}
