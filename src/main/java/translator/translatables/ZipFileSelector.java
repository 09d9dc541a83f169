/*
 * Modal dialog that lets the user pick one archive entry from a combo box. Only names ending in
 * ".xml" or ".apxl" are kept, and a common main-content entry is preselected when present.
 * Pressing OK or closing the window stores the selection in fname, then hides and disposes the
 * dialog. Callers read fname after setVisible(true) returns.
 */
package translator.translatables;

import java.awt.BorderLayout;
import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import translator.AppPreferences;
import translator.MainView;

final class ZipFileSelector extends JDialog implements ActionListener {

    private JComboBox filebox;
    private JButton okButton;
    
    private MainView parent;
    
    /**
     * Null until accept runs.
     */
    public String fname = null;    

    ZipFileSelector(MainView parent, String title, String[] names, boolean modal) {
        super(parent, title, modal);
        
        this.parent = parent;
        // Window events must be enabled for processWindowEvent to see the closing event.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            filebox = new JComboBox(names);
            filebox.setPreferredSize(new Dimension(200, 26));
            
//Remove files we cannot process and preselect the usual main entry
            String s = null;
            for (int i = 0; i < names.length; i++) {
                s = names[i];
                // The names array can hold null slots, which are skipped.
                if (s != null) {
                    // The suffix test is case-sensitive, so for example "DATA.XML" is removed from
                    // the list.
                    if (!(s.endsWith(".xml") || s.endsWith(".apxl"))) {
                        filebox.removeItem(s);
                    } else if (s.equals("word/document.xml") || s.equals("xl/sharedStrings.xml") || s.equals("ppt/slides/slide1.xml") || s.equals("content.xml") || s.equals("maindoc.xml")) {
                        filebox.setSelectedItem(s);
                    }
                }
            }
                        
            okButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
            okButton.addActionListener(this);
        
            JPanel centerPanel = new JPanel();
            JPanel buttonPanel = new JPanel();            
            
            centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            JPanel contentPanel = (JPanel) this.getContentPane();
            contentPanel.setLayout(new BorderLayout());
            this.setResizable(false);
            centerPanel.add(filebox);
            
            buttonPanel.add(okButton);
            
            contentPanel.add(centerPanel, BorderLayout.CENTER);
            contentPanel.add(buttonPanel, BorderLayout.SOUTH);
            
            this.pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Closing the window also accepts the current selection, so the dialog offers no way to
        // cancel.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            accept();
        }
        // The superclass still handles the event, so the normal close behaviour runs after accept.
        super.processWindowEvent(e);
    }

    /**
     * Accepts the current selection. fname stays null only when no entry was left in the list.
     */
    private void accept() {
        fname = (String) filebox.getSelectedItem();
        setVisible(false);
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            accept();
        }
    }

}
