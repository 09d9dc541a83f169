/*
 * A modal dialog, titled with the term base name, for choosing which text columns of the base's
 * table act as the source and target languages, swapping them, or deleting the table. The
 * constructor reads the column names and types from the base's connection and fills two combo
 * boxes with display names. It keeps the raw column names in a parallel list, so a selected index
 * in either combo leads back to a column name. OK writes changed languages to the connection and
 * reloads its rows. Delete drops the table on a background worker and then rebuilds the main
 * view's table menu.
 */
package translator.database;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import translator.AppPreferences;
import translator.LanguageCodes;
import translator.MainView;

public class TableInfoDialog extends JDialog implements ActionListener {

    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JComboBox combo1;
    private JComboBox combo2;
    private TermBase base;
    private DBConnection connection;
    private MainView parent;
    /**
     * Raw column names in the same order as the items of both combos. Each name is added in the
     * same branch as its two combo items, so index i in combo1, combo2 and this list names the
     * same column.
     */
    private List fields;

    /**
     * All column information comes from the base's connection, so the connection must have run a
     * query (or be able to run one) before the dialog is built.
     */
    public TableInfoDialog(MainView parent, TermBase base) {
        super(parent, base.getName(), true);

        this.parent = parent;

        this.base = base;

        this.connection = base.getConnection();

        int count = -1;

        String version = connection.getVersion();

        int[] ctypes = connection.getColumnTypes();

        if (ctypes == null) { // info query was not successful

            // Without column types, a row query is run so the connection can report them: the
            // pending next-rows query if there is one, otherwise a select of all rows. Then the
            // types are read again.
            String nq = connection.getNextRowsQuery();

            if (nq == null) {

                connection.selectAllRows();

            } else {

                connection.selectRows(nq);
            }

            ctypes = connection.getColumnTypes();
        }

        String[] cnames = connection.getColumnNamesArray();

        JPanel jPanel2 = new JPanel();

        jPanel2.setOpaque(false);

        jPanel2.setLayout(new BorderLayout());

        JPanel jPanel0 = new JPanel();

        jPanel0.setBorder(new EmptyBorder(new Insets(10, 0, 0, 0)));

        jPanel0.setLayout(new GridLayout(0, 3, 10, 0));

        jPanel0.setOpaque(false);

        JPanel jPanel4 = new JPanel();

        jPanel4.setOpaque(false);

        jPanel4.setBorder(new CompoundBorder(
                new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LANGUAGE PAIR")),
                new EmptyBorder(new Insets(3, 3, 3, 3))));

        jPanel4.setLayout(new GridLayout(0, 3, 10, 3));

        jPanel2.add(jPanel4, BorderLayout.CENTER);

        fields = new ArrayList();

        combo1 = new JComboBox();

        combo2 = new JComboBox();

        // Only VARCHAR and NVARCHAR columns that have a non-null name at the same index become
        // language choices. Other column types, and types without a matching name, are skipped.
        for (int i = 0; i < ctypes.length; i++) {

            int type = ctypes[i];

            if (type == Types.NVARCHAR || type == Types.VARCHAR) {

                if (i < cnames.length) {

                    String name = cnames[i];

                    if (name != null) {

                        fields.add(name);

                        // Column names use underscores where language codes use hyphens, so a
                        // column named en_US is looked up as en-US. When the lookup gives no name,
                        // the raw column name itself is shown.
                        String val = LanguageCodes.getName(name.replace("_", "-"));

                        if (val != null) {

                            name = val;
                        }

                        combo1.addItem(name);

                        combo2.addItem(name);
                    }

                }

            }

        }

        String source = connection.getSourceLang();

        String target = connection.getTargetLang();

        // The preset prefers the display name of the connection's source language and falls back
        // to the application's default file source language.
        String val = val = LanguageCodes.getName(source);

        if (val == null) {

            val = LanguageCodes.getName(AppPreferences.fileSLang);
        }

        if (val != null) {

            combo1.setSelectedItem(val);

        } else {

            // On a non-editable JComboBox, setSelectedItem ignores values that are not in the
            // list. So the upper-case code takes over only when a column is listed that way;
            // otherwise the raw code's selection, or the first item, remains.
            combo1.setSelectedItem(source); //preset

            combo1.setSelectedItem(source.toUpperCase());
        }

        val = LanguageCodes.getName(target);

        if (val == null) {

            val = LanguageCodes.getName(AppPreferences.fileTLang);
        }

        if (val != null) {

            combo2.setSelectedItem(val);

        } else {

            combo2.setSelectedItem(target); //preset

            combo2.setSelectedItem(target.toUpperCase());
        }

        setResizable(false);

        jButton1 = new JButton();
        jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jButton1.addActionListener(this);

        jButton3 = new JButton();

        jButton3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));

        jButton3.addActionListener(this);

        jButton2 = new JButton();

        // Alt+W triggers the swap button from the keyboard.
        jButton2.setMnemonic(KeyEvent.VK_W);

        jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SWITCH"));

        jButton2.addActionListener(this);

        jButton4 = new JButton();

        jButton4.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE"));

        jButton4.addActionListener(this);

        jPanel4.add(combo1);

        jPanel4.add(jButton2);

        jPanel4.add(combo2);

        jPanel0.add(jButton1);

        jPanel0.add(jButton4);

        jPanel0.add(jButton3);

        JPanel con = (JPanel) getContentPane();

        setContentPane(con);

        Border border = BorderFactory.createEmptyBorder(5, 10, 5, 10);

        con.setBorder(border);

        con.setLayout(new BorderLayout());

        if (count != -1) {

            String s = " (" + Integer.toString(count) + " entries)";

            String t = getTitle() + s;

            if (version != null) {

                t = t + " in " + version + " database";
            }

            setTitle(t);

        } else {

            String t = getTitle();

            if (version != null) {

                t = t + " in " + version + " database";
            }

            setTitle(t);
        }

        con.add(jPanel2, BorderLayout.CENTER);

        con.add(jPanel0, BorderLayout.SOUTH);

        // Enter and Escape anywhere inside the content pane press OK and Cancel through doClick,
        // so they take the same path through actionPerformed as mouse clicks.
        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {

            public void actionPerformed(ActionEvent evt) {

                jButton1.doClick();
            }
        });

        con.getActionMap().put("ESC", new AbstractAction("ESC") {

            public void actionPerformed(ActionEvent evt) {

                jButton3.doClick();
            }
        });

        con.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");

        con.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        // Closing the window from its frame goes through cancel, so no language change is applied.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {

                cancel();
            }
        });

        pack();

    }

    /**
     * Closes the dialog
     */
    void closeDialog() {

        // The dialog is hidden first, then dispose releases its native window resources.
        setVisible(false);

        dispose();

    }

    /**
     * Leaves the connection untouched; only OK applies the selections.
     */
    void cancel() {

        closeDialog();

    }

    /**
     * Dispatches on the pressed button. Any source other than OK, swap or delete is treated as
     * Cancel.
     */
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == jButton1) {

            // Selected indices are mapped back through fields to the raw column names, not the
            // display names shown in the combos.
            String slang = (String) fields.get(combo1.getSelectedIndex());

            String tlang = (String) fields.get(combo2.getSelectedIndex());

            String sl = connection.getSourceLang();

            String tl = connection.getTargetLang();

            boolean change = false;

            // The comparison ignores case, so a column EN against a stored language en counts as
            // unchanged and triggers no reload.
            if (!sl.equalsIgnoreCase(slang)) {

                change = true;

                connection.setSourceLang(slang);
            }

            if (!tl.equalsIgnoreCase(tlang)) {

                change = true;

                connection.setTargetLang(tlang);
            }

            // Nothing is reloaded unless at least one language actually changed.
            if (change) {

                // The offset is reset before the rows are reselected, so paging starts again from
                // the beginning under the new column pair.
                connection.setOffset(-1);

                String nq = connection.getNextRowsQuery();

                if (nq == null) {

                    connection.selectAllRows();

                } else {

                    connection.selectRows(nq);
                }

                // Loads the first batch of terms from the fresh selection before the base's UI, if
                // it has one, is redrawn.
                connection.nextTerms();

                DataBaseUI ui = base.getUI();

                if (ui != null) {

                    ui.refreshUI();
                }

            }

            closeDialog();

        } else if (e.getSource() == jButton2) {

            // The swap exchanges display names. Both combos hold the same items, so each name is
            // found in the other combo. If two columns share a display name, the first one in the
            // list is the one selected.
            String s1 = (String) combo1.getSelectedItem();

            String s2 = (String) combo2.getSelectedItem();

            combo1.setSelectedItem(s2);

            combo2.setSelectedItem(s1);

        } else if (e.getSource() == jButton4) {

            // Deletion goes ahead only when the user confirms with OK. Cancelling or closing the
            // confirmation leaves the dialog open.
            int i = JOptionPane.showConfirmDialog(parent, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("THE SELECTED TABLE WILL BE DELETED PERMANENTLY!"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE MEMORY TABLE?"), JOptionPane.OK_CANCEL_OPTION);

            if (i == JOptionPane.OK_OPTION) {

                // The name is captured before the worker starts, because the worker runs after the
                // dialog is hidden and reads it from another thread.
                final String name = base.getName();

                final JProgressBar bar = parent.getPretranslateProgressBar();

                bar.setIndeterminate(true);

                bar.setStringPainted(true);

                bar.setString("Deleting " + getTitle() + "...");

                // The dialog is only hidden here; it is disposed later, in done, once the deletion
                // has finished.
                setVisible(false);

                // The table drop and resource close run off the event thread, so the main window
                // stays responsive while the indeterminate bar is shown.
                SwingWorker worker = new SwingWorker() {

                    @Override
                    public String doInBackground() {

                        connection.deleteTable(name);

                        base.closeResource();

                        return null;
                    }

                    @Override
                    protected void done() {

                        // done runs on the event thread after doInBackground returns. It is safe
                        // to rebuild the tables menu from a fresh list of table names there, then
                        // dispose the dialog and remove the progress bar.
                        DatabaseView dv = parent.getDatabaseView();

                        List list = dv.getTableNames();

                        dv.setTablesMenu(list);

                        closeDialog();

                        parent.removePretranslateProgressBar(bar);
                    }

                };

                worker.execute();

            }

        } else {

            cancel();
        }

    }

}
