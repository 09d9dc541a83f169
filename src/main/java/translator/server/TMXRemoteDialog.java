/*
 * Modal dialog that collects a server host, port, integration mode and read-only flag for a remote
 * memory. On OK it builds a RemoteMemory into the public field rm, which the caller reads after
 * setVisible returns. Cancel, or Escape, sets cancelled. Closing the window from its title bar
 * sets neither, so the caller then sees rm null and cancelled false.
 */
package translator.server;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import translator.AppPreferences;
import translator.MainView;

/**
 *
 * A dialog allowing to choose the server name or IP
 * and the mode of access (automatic or manual)   
 */

public class TMXRemoteDialog extends javax.swing.JDialog
                                    implements ActionListener {

    /**
     * Read-only choice, copied to the RemoteMemory on OK.
     */
    private JCheckBox ro;
    private JButton jButton1;
    private JButton jButton2;
    private JTextField jTextField0 = null;
    private JTextField jTextField1 = null;
    /**
     * Index 0 is automatic and 1 manual; actionPerformed relies on this order.
     */
    private JComboBox combo4;
    /**
     * Null until OK succeeds.
     */
    public RemoteMemory rm;
    /**
     * True only when the Cancel button fires, by click or by Escape.
     */
    public boolean cancelled;
    private MainView topui;

    /**
     * Labels are looked up in the user's locale when the dialog is built; their order sets the
     * index meanings of combo4.
     */
    private String[] translationType = {
        ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("AUTOMATIC"),
        ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("MANUAL")
              };

    /**
     * Creates a dialog allowing to define the parameters for the remote server.
     * 
     * @param owner the parent window this dialog depends on
     * @param title a title for the dialog
     */
    public TMXRemoteDialog(MainView owner, String title) {
        // Modal, so showing the dialog blocks the caller until closeDialog hides it.
        super (owner, title, true);

        topui = owner;

        combo4 = new JComboBox(translationType);
        // Automatic is preselected.
        combo4.setSelectedIndex(0);

        ro = new JCheckBox(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("READ ONLY"));
        ro.setOpaque(false);

        JPanel jPanel1 = new JPanel();
        jPanel1.setOpaque(false);
        // Two columns, with as many rows as needed.
        jPanel1.setLayout(new GridLayout(0,2,10,3));
        jPanel1.setBorder(new CompoundBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).
                        getString("SERVER MEMORY INTEGRATION")), new EmptyBorder(new Insets(3, 3, 3, 3))));
        jPanel1.add(combo4);
        jPanel1.add(ro);

        JPanel jPanel2 = new JPanel();
        jPanel2.setLayout(new BorderLayout());
        jPanel2.setBorder(new EmptyBorder(new Insets(0, 0, 5, 0)));
        JPanel jPanel3 = new JPanel();
        jPanel3.setOpaque(false);

        JLabel label1 = new JLabel("Server name or IP address:");
        label1.setToolTipText("Type the name or IP address of the server");
        JLabel label2 = new JLabel("Port:");
        jPanel3.setBorder(new EmptyBorder(new Insets(3, 3, 3, 3)));
        // show property values
        jTextField0 = new JTextField(AppPreferences.host);
        jTextField0.setMargin(new Insets(0, 2, 0, 0));
        // Fixes the width and keeps the field's natural height.
        jTextField0.setPreferredSize(new Dimension(200, jTextField0.getPreferredSize().height));

        String sport = String.valueOf(AppPreferences.port);
        jTextField1 = new JTextField(sport);
        jTextField1.setMargin(new Insets(0, 2, 0, 0));
        jTextField1.setPreferredSize(new Dimension(100, jTextField1.getPreferredSize().height));

        jPanel3.add(label1);
        jPanel3.add(jTextField0);
        jPanel3.add(label2);
        jPanel3.add(jTextField1);

        jPanel2.add(jPanel3, BorderLayout.NORTH);
        jPanel2.add(jPanel1, BorderLayout.CENTER);

        setResizable(false);

        // create buttons
        jButton1 = new JButton();
        jButton1.setText(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("OK"));
        jButton1.addActionListener(this);
        jButton2 = new JButton();
        jButton2.setText(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton2.addActionListener(this);

        // button panel
        JPanel jPanel0 = new JPanel();
        jPanel0.setLayout(new GridLayout(0,2,10,0));
        jPanel0.setBorder(new EmptyBorder(new Insets(5,0,5,0)));
        jPanel0.add(jButton1);
        jPanel0.add(jButton2);

        // main panel
        JPanel con = (JPanel)getContentPane();
        con.setBorder(new EmptyBorder(new Insets(10,10,0,10)));
        con.setLayout(new BorderLayout());
        con.add(jPanel2, BorderLayout.CENTER);
        con.add(jPanel0, BorderLayout.SOUTH);

        // action and input maps for key events
        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            public void actionPerformed(ActionEvent evt) {
                jButton1.doClick();
            }
        });

        con.getActionMap().put("ESC", new AbstractAction("ESC") {
            public void actionPerformed(ActionEvent evt) {
                jButton2.doClick();
            }
        });

        con.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).
                    put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");

        con.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).
                    put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        // Title-bar close calls cancel directly, which does not set cancelled.
        addWindowListener (new WindowAdapter() {
            public void windowClosing (WindowEvent evt) {
                cancel();
            }
        });

        // Sizes the dialog to its contents; it cannot be resized afterwards.
        pack();
    }

    // ******************************
    // ***** DIALOG DISPOSAL  ******
    // ****************************

    /**
     * closes the TMX remote dialog
     *
     */
    void closeDialog() {
        // Hiding a modal dialog returns control to the code that showed it; dispose then releases
        // its native resources.
        setVisible(false);
        dispose();
    }

    /**
     * cancels this dialog (closes without saving)
     */
    void cancel() {
        closeDialog();
    }

    /**
     * Port text that is not a number makes Integer.parseInt throw before rm is built, so the
     * dialog stays open, with the host already stored in AppPreferences.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jButton1) {
            String address = jTextField0.getText();
            AppPreferences.host = address;
            String port = jTextField1.getText();
            int p = Integer.parseInt(port);
            int mode = combo4.getSelectedIndex();
            boolean readonly = ro.isSelected();

            rm = new RemoteMemory(address, p);
            rm.setMainView(topui);

            rm.readonly = readonly;
            // manual
            if (mode == 1) rm.auto = false;

            closeDialog();
        }
        else {
            cancelled = true;
            cancel(); 
        }
    }

}
