/*
 * Shows a modal dialog that collects the settings for loading a translation memory into a database
 * table: the encoding, the source and target languages, the table and its two column names. The
 * fields start from the Memory's loaded TMX, the Memory's own settings and the database view's
 * current term base. OK writes the choices back into the Memory and either reuses the open term
 * base or connects to the chosen one. Cancel, Escape and closing the window all call
 * Memory.cancelLoad.
 */
package translator.tmx;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import translator.AppPreferences;
import translator.MainView;
import translator.TranslationUnitMap;
import translator.database.DBConnection;
import translator.database.DatabaseView;
import translator.database.TermBase;
import translator.ui.GridPanel;

/**
 * The dialog listens to its own OK, Switch and Cancel buttons, and actionPerformed tells them
 * apart by the event source.
 */
public class TMXImportDialog extends JDialog implements ActionListener {
  private JButton cancelButton;
  private JButton switchButton;
  private JButton okButton;
  private JTextField encodingField = null;
  private JTextField sourceColumnField = null;
  private JTextField targetColumnField = null;

  private JComboBox sourceLangCombo, targetLangCombo, tableCombo;
  /**
   * This is the memory being loaded. The constructor reads it for default values, and OK, Cancel
   * and window closing write to it.
   */
  private Memory tm;
  private MainView topui;

  public TMXImportDialog(MainView owner, Memory tm, String title) {
    // The third argument makes the dialog modal, so setVisible(true) blocks the caller until the
    // dialog is closed.
    super(owner, title, true);

    this.tm = tm;
    topui = owner;

    //centerPanel
    JPanel centerPanel = new JPanel();
    centerPanel.setOpaque(false);
    centerPanel.setLayout(new BorderLayout());

    //buttonPanel
    JPanel buttonPanel = new JPanel();
    buttonPanel.setOpaque(false);
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.setBorder( new EmptyBorder(new Insets(10, 0, 0, 0)));

    //topPanel
    JPanel topPanel = new JPanel();
    topPanel.setBorder( new EmptyBorder(new Insets(3, 3, 6, 3)));
    topPanel.setOpaque(false);
    // Zero rows with two columns lets the grid grow one row for each label and field pair that is
    // added.
    topPanel.setLayout(new GridLayout(0, 2, 10, 5));

    //langPanel
    JPanel langPanel = new JPanel();
    langPanel.setOpaque(false);
    langPanel.setBorder(new CompoundBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LANGUAGE PAIR") + " (TMX)"), new EmptyBorder(new Insets(3,3,3,3)) ));
    langPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

    //encodingField
    encodingField = new JTextField();
    // The encoding is filled in only when the memory already has one, for example the one
    // TMXHandler.startDocument takes from the parser, where any UTF-16 variant is reduced to
    // "UTF-16".
    if(tm.encoding != null) encodingField.setText(tm.encoding);
    encodingField.setMargin(new Insets(0,2,0,0));
    encodingField.setPreferredSize(new Dimension(30, encodingField.getPreferredSize().height));

    //language list
    Vector slangs = null;
    Vector tlangs = null;
    // Language lists come from the translation unit map of a TMX that is already loaded. If there
    // is no TMX or no map, both lists stay null and the combos fall back below.
    TMX tmx = tm.getTMX();
    if(tmx != null) {
      TranslationUnitMap map = tmx.getTUMap();
      if(map != null) {
        slangs = map.getSourceLangs();
        tlangs = map.getTargetLangs();
      }
    }

    //sourceLangCombo
    if((slangs != null) && (slangs.size() > 0)) sourceLangCombo = new JComboBox(slangs);
    else {
      String slang = tm.getSourceLangCode();
      tm.getTargetLangCode();
      sourceLangCombo = new JComboBox();
      if(slang != null && slang.length() > 0) sourceLangCombo.addItem(slang);
      else sourceLangCombo.addItem(AppPreferences.fileSLang);
    }
    // The combo is editable so the user can type a language code that is not in the list.
    sourceLangCombo.setEditable(true);

    //targetLangCombo
    if((tlangs != null) && (tlangs.size() > 0)) targetLangCombo = new JComboBox(tlangs);
    else {
      targetLangCombo = new JComboBox();
      String tlang = tm.getTargetLangCode();
      if(tlang != null && tlang.length() > 0) targetLangCombo.addItem(tlang);
      else targetLangCombo.addItem(AppPreferences.fileTLang);
    }
    targetLangCombo.setEditable(true);

    //encoding:
    JLabel label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ENCODING:"));
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    topPanel.add(label);
    topPanel.add(encodingField);

    //MEMORY TABLE:
    label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY TABLE:"));
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    DatabaseView dv = topui.getDatabaseView();
    // The table choices are the names the database view reports. If the list is empty,
    // getSelectedItem later returns null and OK skips the table setup.
    List list = dv.getTableNames();
    tableCombo = new JComboBox(list.toArray());
    TermBase base = dv.getTermBase();
    // The current term base is preselected by name. If that name is not among the items, the
    // non-editable combo keeps its first entry.
    if(base != null) tableCombo.setSelectedItem(base.getName());
    topPanel.add(label);
    topPanel.add(tableCombo);

    //columns
    JPanel columnsPanel = new JPanel();
    columnsPanel.setOpaque(false);
    columnsPanel.setBorder(new CompoundBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COLUMNS") ), new EmptyBorder(new Insets(3,3,3,3)) ));
    columnsPanel.setLayout(new GridLayout(0, 2, 10, 3));

    //sourceColumnField
    sourceColumnField = new JTextField();
    sourceColumnField.setMargin(new Insets(0,2,0,0));
    sourceColumnField.setPreferredSize(new Dimension(30, sourceColumnField.getPreferredSize().height));

    //targetColumnField
    targetColumnField = new JTextField();
    targetColumnField.setMargin(new Insets(0,2,0,0));
    targetColumnField.setPreferredSize(new Dimension(30, targetColumnField.getPreferredSize().height));

    // The column fields are filled from the open connection's language settings. If they are left
    // blank, OK uses the chosen language codes instead.
    if(base != null) {
      DBConnection conn = base.getConnection();
      if(conn != null) {
        String s = conn.getSourceLang();
        String t = conn.getTargetLang();
        if(s != null) sourceColumnField.setText(s);
        if(t != null) targetColumnField.setText(t);
      }
    }
    columnsPanel.add(sourceColumnField);
    columnsPanel.add(targetColumnField);

    setResizable(false);

    //okButton
    okButton = new JButton();
    okButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
    okButton.addActionListener(this);

    //cancelButton
    cancelButton = new JButton();
    cancelButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
    cancelButton.addActionListener(this);

    //switchButton
    switchButton = new JButton();
    // Alt+W triggers Switch from the keyboard.
    switchButton.setMnemonic(KeyEvent.VK_W);
    switchButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SWITCH"));
    switchButton.addActionListener(this);

    langPanel.add(sourceLangCombo);
    langPanel.add(switchButton);
    langPanel.add(targetLangCombo);
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    centerPanel.add(langPanel, BorderLayout.CENTER);
    // The column fields sit above the language pair inside the centre panel, and the encoding and
    // table rows are above both.
    centerPanel.add(columnsPanel, BorderLayout.NORTH);

    JPanel con = new GridPanel();
    setContentPane(con);
    Border border = BorderFactory.createEmptyBorder(20, 20, 10, 20);
    con.setBorder(border);
    con.setLayout(new BorderLayout());
    con.add(topPanel, BorderLayout.NORTH);
    con.add(centerPanel, BorderLayout.CENTER);
    con.add(buttonPanel, BorderLayout.SOUTH);

    // Enter and Escape call doClick on OK and Cancel, so the keys take the same path through
    // actionPerformed as a mouse click.
    con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
      public void actionPerformed(ActionEvent evt) {
        okButton.doClick();
      }
    });

    con.getActionMap().put("ESC", new AbstractAction("ESC") {
      public void actionPerformed(ActionEvent evt) {
        cancelButton.doClick();
      }
    });

    // The WHEN_ANCESTOR_OF_FOCUSED_COMPONENT bindings work whichever field inside the content pane
    // has focus.
    con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        // Closing the window goes through cancel, so the memory's load is cancelled just as with
        // the Cancel button.
        cancel();
      }
    });

    // pack sizes the dialog to its preferred layout. Placing it on screen is left to the caller.
    pack();
  }

  void showStartDialog() {
    TMXFilterDialog dlg = new TMXFilterDialog(this, topui, tm, "Memory Filter");
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = topui.getSize();
    Point loc = topui.getLocation();
    // The filter dialog is centred on the main frame. For a 1000-pixel-wide frame at x=100 and a
    // 400-pixel dialog, x = (1000-400)/2+100 = 400.
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setVisible(true);
  }

  void closeDialog() {
    setVisible(false);
    // dispose runs after hiding to release the window's native resources.
    dispose();
  }

  void cancel() {
    // The memory is told to stop loading before the dialog goes away.
    tm.cancelLoad();
    closeDialog();
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      // The text is stored exactly as typed, including an empty string.
      tm.encoding = encodingField.getText();
      String slang = (String)sourceLangCombo.getSelectedItem();
      String tlang = (String)targetLangCombo.getSelectedItem();
      tm.setSourceLangCode(slang);
      tm.setTargetLangCode(tlang);
      DatabaseView dv = topui.getDatabaseView();
      String baseName = (String)tableCombo.getSelectedItem();
      if(baseName != null) {
        TermBase base = dv.getTermBase();
        if(base != null) {
          String name = base.getName();
          // The open term base is reused only when its name matches the chosen table, ignoring
          // case. Otherwise base is set to null, which forces a new connection below.
          if(name.equalsIgnoreCase(baseName)) {
            tm.setTable(base);
          } else base = null;
        }
        if(base == null) {
          String s = sourceColumnField.getText();
          // Blank column fields default to the language codes. For example, source "en" with an
          // empty field connects with the source column "en".
          if(s.length() == 0) s = slang;
          String t = targetColumnField.getText();
          if(t.length() == 0) t = tlang;
          // If the connection returns null, the memory's table is left as it was, and the dialog
          // still closes.
          base = dv.connectToTermBase(baseName, s, t);
          if(base != null) {
            base.setMainView(topui);
            tm.setTable(base);
          }
        }
      }
      closeDialog();
    } else if (e.getSource() == switchButton) {
      String s1 = (String)sourceLangCombo.getSelectedItem();
      String s2 = (String)targetLangCombo.getSelectedItem();
      // Only the selected values are swapped. For example, en/de becomes de/en, and the items in
      // each list stay where they are.
      sourceLangCombo.setSelectedItem(s2);
      targetLangCombo.setSelectedItem(s1);
    } else {
      // Only the OK, Switch and Cancel buttons register this listener, so any remaining event
      // comes from Cancel.
      cancel();
    }
  }
}
