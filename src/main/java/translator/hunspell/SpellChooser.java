package translator.hunspell;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.LanguageCodes;
import translator.MainView;
import translator.ui.GridPanel;

@SuppressWarnings("serial")
final class SpellChooser extends JDialog implements ActionListener {
  private JComboBox<String> enbox;
  private JButton jb1, jb2, jb3;
  private HunSpellChecker spellchecker;
  private MainView parent;
  /**
   * Maps each shown language name back to the dictionary name it was built from.
   */
  private LinkedHashMap<String, String> langMap;

  SpellChooser(MainView parent, String title, HunSpellChecker spellchecker) {
    super(parent, title, true);
    this.parent = parent;
    // Needed so processWindowEvent gets WINDOW_CLOSING even though no window listener is added.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      this.spellchecker = spellchecker;
      init();
      pack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void init() throws Exception {
    langMap = new LinkedHashMap<>();
    enbox = new JComboBox<>();

    Set<?> langs =        // get list of names
      spellchecker.getLanguages();

    String currentLang =       // current language setting
      spellchecker.getCurrentLanguage();

    // index counts only the items really added to enbox, so currentLangIndex matches the combo
    // position. It stays 0 when the current language is not listed.
    int currentLangIndex = 0, index = 0;

    if (langs != null && langs.size() > 0) {

      String locs[] = new String[langs.size()];    // alphabetical array
      int i = 0;

      // copy the list to array

      Iterator<?> it = langs.iterator();
      while (it.hasNext()) {
        String s = it.next().toString();
        locs[i] = s;  // get name
        i++;
      }

      if (i > 0) {
        // sort the dictionary list
        Arrays.sort(locs);
        // Items are added in the order of the sorted raw dictionary names, not of the shown names.
        enbox = new JComboBox<>();

        // add to the combo box

        // Test for real language names and
        // weed out spurious locale information

        for (int j = 0; j < locs.length; j++) {
          String string = locs[j];

          // suppress user dictionaries
          if (string.startsWith("user"))
            continue;

          // is it a system language name?
          if (string.indexOf('_') != -1) {

            // substitute hyphen for underscore
            // and get regular human name of language

            String string2 = string.replace('_', '-');
            String name = LanguageCodes.getName(string2);

            if (name != null) {
              // Keeps the text before the space that precedes '(', e.g. "English (United States)"
              // becomes "English". When that text is already used, the full name is kept so each
              // entry keeps its own langMap key.
              String shortName = (name.substring(0, name.indexOf('(') - 1));
              if (!langMap.containsKey(shortName))
                name = shortName;
              enbox.addItem(name);
              langMap.put(name, string);
              if (currentLang != null && currentLang.equals(string))
                currentLangIndex = index;
            } else
              enbox.addItem(string);  // not recognized, use original name
          } else
            enbox.addItem(string);
          index++;
        }
      }
    }
    int count = enbox.getItemCount();
    if (count == 0) {
      // Placeholder so the box is never empty. It has no langMap entry, so OK ignores it.
      enbox.addItem("No spell-check dictionaries");
    }
    enbox.setSelectedIndex(currentLangIndex);

    jb1 = new JButton(
      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
    jb2 =
      new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
        .getString("CANCEL"));
    jb3 =
      new JButton(
        ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
          .getString("INSTALL DICTIONARY"));

    jb1.addActionListener(this);
    jb2.addActionListener(this);
    jb3.addActionListener(this);
    JPanel panel3 =       // set up the languages list
      new GridPanel();

    setContentPane(panel3); // now goes to main display area

    // flow Layout puts buttons side by side from left to right
    panel3.setLayout(new FlowLayout());

    setResizable(false);

    panel3.setBorder(new EmptyBorder(
      new java.awt.Insets(10, 10, 10, 10)));

    panel3.add(jb3);
    panel3.add(enbox);
    panel3.add(jb1);
    panel3.add(jb2);
  }

  protected void processWindowEvent(WindowEvent e) {
    // Closing the window takes the same path as Cancel.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      cancel();
    super.processWindowEvent(e);
  }

  private void cancel() // cancel button or pull window down
  {
    dispose();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == jb3) {
      // This chooser is disposed first; the installer then opens as its own modal dialog.
      cancel();
      SpellingDictionaryInstaller dlg = new SpellingDictionaryInstaller(parent, ResourceBundle.getBundle(
        "translator/Bundle", AppPreferences.getUserLocale()).getString("INSTALL DICTIONARY"));
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension frmSize = parent.getSize();
      Point loc = parent.getLocationOnScreen();
      // Centres the dialog over the main window, e.g. frame 800 wide, dialog 400 wide: x = 200 +
      // loc.x.
      dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
      dlg.setVisible(true);
    } else if (e.getSource() == jb2) {
      cancel();
    } else if (e.getSource() == jb1) {
      String s = (String) enbox.getSelectedItem();
      if (s != null) {
        // Only names that came from langMap lead anywhere. Items shown under their raw name map to
        // null and leave the setting unchanged.
        s = langMap.get(s);
        if (s != null) {

          // is it a system language name?

          int i = s.indexOf('_');
          if (i != -1) {
            // set target language dictionary
            spellchecker.setTargetLanguageDictionary(s);
          }
        }
      }

      cancel();
      return;
    }
  }
}
