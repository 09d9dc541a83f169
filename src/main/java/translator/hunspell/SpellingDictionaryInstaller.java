/*
 * Modal dialog that installs a Hunspell dictionary for a language picked by name into the
 * spellchecker resources folder. Pressing OK turns the chosen name into a code such as en_US,
 * stores it in langCode, then opens a file chooser; the chosen archive or .dic/.aff pair is copied
 * so the targets are named langCode.dic and langCode.aff. After an archive or pair install
 * succeeds, a shared user.dic (and user.aff) is copied to a per-language user file when none
 * exists, the dialog closes and a restart message is shown. Three link buttons pass their page
 * address to ResourceView.browse.
 */
package translator.hunspell;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import translator.AppPreferences;
import translator.LanguageCodes;
import translator.MainView;
import translator.ResourceView;

@SuppressWarnings("serial")
final class SpellingDictionaryInstaller extends JDialog implements ActionListener {
  /**
   * Language display names from LanguageCodes.getNames, or a single placeholder entry when that
   * array is empty.
   */
  private JComboBox<String> enbox;
  /**
   * jb1 confirms the language and starts installation; jb2 only closes the dialog.
   */
  private JButton jb1, jb2;
  private MainView parent;
  /**
   * Underscore form of the chosen code, for example en_US; set in actionPerformed just before
   * installDictionary runs and read by every install method to name the copied files.
   */
  private String langCode;

  SpellingDictionaryInstaller(MainView parent, String title) {
    super(parent, title, true);
    this.parent = parent;
    // Needed so processWindowEvent receives WINDOW_CLOSING and can dispose through cancel.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      init();
      pack();
    } catch (Exception ex) {
      // If init throws, the trace is printed and pack is skipped.
      ex.printStackTrace();
    }
  }

  private void init() throws Exception {
    String langs[] = LanguageCodes.getNames();
    enbox = new JComboBox<>(langs);
    int count = enbox.getItemCount();
    // Placeholder so the combo is never empty when LanguageCodes returns no names.
    if (count == 0) {
      enbox.addItem("No spell-check dictionaries");
    }

    jb1 = new JButton(
      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
    jb2 =
      new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
        .getString("CANCEL"));

    jb1.addActionListener(this);
    jb2.addActionListener(this);

    // Top row: OK, the language list and Cancel side by side under a titled border.
    JPanel panel3 = new JPanel();

    panel3.setLayout(new FlowLayout());

    setResizable(false);

    panel3.setBorder(new javax.swing.border.TitledBorder(ResourceBundle.getBundle("translator/Bundle",
      AppPreferences.getUserLocale()).getString("CHOOSE LANGUAGE")));

    panel3.add(jb1);
    panel3.add(enbox);
    panel3.add(jb2);

    JPanel panel4 = new JPanel();
    // Five rows: intro label, three link buttons, closing hint label.
    panel4.setLayout(new GridLayout(5, 1));
    panel4.setBorder(new EmptyBorder(new java.awt.Insets(10, 20, 10, 20)));
    JLabel label = new JLabel("A collection of spelling dictionaries is available at the following links:");
    JLabel label2 = new JLabel("After downloading select your language from the list above and press OK to install.");
    String html1 =
      "<html><body>" + "<a href=" + "\"https://ftp5.gwdg.de/pub/openoffice/contrib/dictionaries/\">"
        + "As zipped files at https://ftp5.gwdg.de/pub/openoffice/contrib/dictionaries/</a></body></html>";
    JButton button = new JButton(html1);
    // The action command carries the page address, so the listener parses that plain string into a
    // URI rather than the HTML label text.
    button.setActionCommand("https://ftp5.gwdg.de/pub/openoffice/contrib/dictionaries/");
    button.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        try {
          URI uri = new URI(action);
          parent.getResourceView();
          ResourceView.browse(uri);
        } catch (URISyntaxException ex) {
          // A malformed address is only logged; the user sees no message.
          Logger.getLogger(SpellingDictionaryInstaller.class.getName()).log(Level.SEVERE, null, ex);
        }
      }

    });
    String html2 = "<html><body>" + "<a href=" + "\"https://extensions.libreoffice.org/\">"
      + "As LibreOffice dictionaries (*.oxt)" + "</a></body></html>";
    JButton button2 = new JButton(html2);
    button2.setActionCommand("https://extensions.libreoffice.org/");
    // Same pattern as the first link: the command string becomes the URI passed to
    // ResourceView.browse.
    button2.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        try {
          URI uri = new URI(action);
          parent.getResourceView();
          ResourceView.browse(uri);
        } catch (URISyntaxException ex) {
          Logger.getLogger(SpellingDictionaryInstaller.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    });
    String html3 = "<html><body>" + "<a href=" + "\"https://www.freeoffice.com/en/download/dictionaries\">"
      + "As FreeOffice dictionaries (*.sox)" + "</a></body></html>";
    JButton button3 = new JButton(html3);
    button3.setActionCommand("https://www.freeoffice.com/en/download/dictionaries");
    button3.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        try {
          URI uri = new URI(action);
          parent.getResourceView();
          ResourceView.browse(uri);
        } catch (URISyntaxException ex) {
          Logger.getLogger(SpellingDictionaryInstaller.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    });
    panel4.add(label);
    panel4.add(button);
    panel4.add(button2);
    panel4.add(button3);
    panel4.add(label2);

    JPanel con = new JPanel();
    con.setBorder(new EmptyBorder(new java.awt.Insets(10, 5, 5, 5)));
    setContentPane(con);
    // Language row in the centre, link panel below it.
    con.setLayout(new BorderLayout());

    con.add(panel3, BorderLayout.CENTER);
    con.add(panel4, BorderLayout.SOUTH);
  }

  protected void processWindowEvent(WindowEvent e) {
    // Closing the window disposes it the same way as Cancel before the default handling runs.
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
    if (e.getSource() == jb2) {
      cancel();
    } else if (e.getSource() == jb1) {
      String s = (String) enbox.getSelectedItem();
      if (s != null) {
        // Maps the display name back to a code; only codes containing a hyphen are accepted, so
        // any other code leaves the dialog open and does nothing.
        String code = LanguageCodes.getCode(s);
        if (code.indexOf('-') != -1) {
          // Worked example: en-US becomes en_US, the base name for the copied .dic and .aff files.
          langCode = code.replace('-', '_');
          installDictionary();
        }
      }
    }
  }

  private void installDictionary() {

    // Uses the JavaFX file chooser when JavaFX is ready, otherwise a Swing JFileChooser; both
    // branches apply the same extension rules.
    if (AppPreferences.isJavaFXReady()) { // JavaFX set up

      // The JavaFX chooser has to be shown on the JavaFX application thread, and the install
      // afterwards is handed back to the Swing event thread because it shows Swing dialogs and
      // disposes this one.
      Platform.runLater(new Runnable() { // JavaFX-Thread
        @Override
        public void run() {
          FileChooser fileChooser = new FileChooser();
          fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
            .getString("INSTALL DICTIONARY"));
          // A null return means the user cancelled, and nothing further happens.
          File file = fileChooser.showOpenDialog(null);
          if (file != null) { // chose file

            SwingUtilities.invokeLater(new Runnable() { // Swing-Thread
              @Override
              public void run() {
                String name = file.getName().toLowerCase();
                // The check is case-insensitive because name was lowercased; archive types go to
                // installZippedDictionary, and any other extension outside .dic/.aff is ignored
                // without a message.
                if (name.endsWith(".zip") || name.endsWith(".oxt") || name.endsWith(".xpi") || name.endsWith(".sox")) {
                  installZippedDictionary(file);
                } else if (name.endsWith(".dic") || name.endsWith(".aff")) {
                  String fpath = file.getPath();
                  // The partner file is found by swapping the extension on the full path, e.g.
                  // /x/en_GB.dic looks for /x/en_GB.aff; the new extension is always lowercase
                  // even if the chosen file's was not.
                  int dot = fpath.lastIndexOf('.');
                  if (name.endsWith(".dic")) {
                    fpath = fpath.substring(0, dot) + ".aff";
                  } else if (name.endsWith(".aff")) {
                    fpath = fpath.substring(0, dot) + ".dic";
                  }
                  File file2 = new File(fpath);
                  // Install proceeds only when both halves exist; a lone .dic or .aff is dropped
                  // without a message.
                  if (file2.exists()) {
                    installFromFile(file, file2);
                  }
                }
              }

            });
          }
        }
      });
    } else { // simple file chooser from Swing
      JFileChooser jFileChooser = new JFileChooser();
      jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
        .getString("INSTALL DICTIONARY"));

      // Cancelling or closing the Swing chooser skips installation entirely.
      if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(parent)) {

        File file = jFileChooser.getSelectedFile();

        String name = file.getName().toLowerCase();
        if (name.endsWith(".zip") || name.endsWith(".oxt") || name.endsWith(".xpi") || name.endsWith(".sox")) {
          installZippedDictionary(file);
        } else if (name.endsWith(".dic") || name.endsWith(".aff")) {
          String fpath = file.getPath();
          int dot = fpath.lastIndexOf('.');
          if (name.endsWith(".dic")) {
            fpath = fpath.substring(0, dot) + ".aff";
          } else if (name.endsWith(".aff")) {
            fpath = fpath.substring(0, dot) + ".dic";
          }
          File file2 = new File(fpath);
          if (file2.exists()) {
            installFromFile(file, file2);
          }
        }
      }
    }
  }

  /**
   * Copies the .dic and .aff entries of a zip-format archive into the spellchecker folder, each
   * renamed to langCode plus its extension.
   */
  private void installZippedDictionary(File file) {

    // Target folder is packagePath followed by resources/spellchecker/ joined with fs; it is not
    // created here, so FileOutputStream throws if it is missing.
    String dirPath =                 // directory path
      (AppPreferences.packagePath + "resources" + AppPreferences.fs + "spellchecker" + AppPreferences.fs);

    boolean extract,
      found;  // dictionary found
    // extract stays true in this method, so every matching entry is written; found records whether
    // any entry matched.
    extract = true;
    found = false;

    try {
      ZipFile zipFile = new ZipFile(file);
      Enumeration<?> entries = zipFile.entries();

      while (entries.hasMoreElements()) {

        ZipEntry entry = (ZipEntry) entries.nextElement();
        String entryName = entry.getName();

        // fix slash path separator
        int fs = entryName.indexOf(AppPreferences.fs);
        // An entry name without the platform separator, when that separator is a slash, gets its
        // backslashes turned into slashes, e.g. dict\en.dic becomes dict/en.dic, so the next step
        // can strip the folder.
        if (fs == -1 && AppPreferences.fs.equals("/"))
          entryName = entryName.replace('\\', '/');

        // strip the leading directory
        fs = entryName.indexOf('/');
        // Only the text up to the first slash is removed: de/de_DE.dic becomes de_DE.dic while
        // a/b/c.dic becomes b/c.dic; this affects only the checks below, since matches are renamed
        // anyway.
        if (fs != -1)
          entryName = entryName.substring(fs + 1);

        // reject hyphenation files containing "hyph"
        int hyph = entryName.indexOf("hyph");

        // look for a suitable dictionary
        if (entryName.endsWith(".dic") && hyph == -1
          || entryName.endsWith(".aff")) {
          // Because && binds tighter than ||, the hyph exclusion applies only to .dic names; every
          // .aff entry matches.
          found = true;
          if (entryName.endsWith(".dic")) {
            // Every match is renamed to langCode plus its extension, so with several .dic entries
            // each copy overwrites the previous one and the last in archive order remains.
            entryName = langCode + ".dic";
          } else if (entryName.endsWith(".aff")) {
            entryName = langCode + ".aff";
          }
          if (extract) {
            // copy a spellcheck helper to
            // the spellchecker subdirectory
            InputStream in = zipFile.getInputStream(entry);
            OutputStream out = new FileOutputStream(dirPath + entryName);
            // Copies in 1 KB chunks; read returns -1 at the end of the entry, which ends the loop.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) >= 0)
              out.write(buffer, 0, len);
            in.close();
            out.close();
          }
        }
      }
      zipFile.close();

      // When no entry matched, nothing else happens: no message appears and the dialog stays open.
      if (found) {
        // check whether we need to copy additional dictionary
        File dst = new File(dirPath + "user-" + langCode + ".dic");
        File src = new File(dirPath + "user.dic");
        File dst2 = new File(dirPath + "user-" + langCode + ".aff");
        File src2 = new File(dirPath + "user.aff");
        // user.dic is copied to user-<langCode>.dic only when that file is missing, so an existing
        // per-language user file is not replaced; user.aff is copied only inside this branch, so
        // only when the .dic was copied in the same call.
        if (src.exists() && !dst.exists()) {
          copyFile(src, dst);
          if (src2.exists() && !dst2.exists()) {
            copyFile(src2, dst2);
          }
        }
        // The dialog is disposed before the completion message, which is shown over parent.
        cancel();
        JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle",
          AppPreferences.getUserLocale()).getString("INSTALLATION COMPLETED. PLEASE RESTART CAFETRAN."));
      }
    } catch (IOException ioe) {
      String m = ioe.getMessage();
      // An IOException without a message gets no dialog, only the printed stack trace, and the
      // dialog stays open.
      if (m != null)
        JOptionPane.showMessageDialog(parent, m,
          ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
            .getString("FILE CREATION FAILED!"), JOptionPane.ERROR_MESSAGE);
      ioe.printStackTrace();
    }
  }

  /**
   * Copies a matched .dic/.aff pair from disk into the spellchecker folder under langCode names;
   * argument order does not matter because each file is renamed by its own extension.
   */
  private void installFromFile(File file1, File file2) {
    String dirPath =                 // directory path
      (AppPreferences.packagePath + "resources" + AppPreferences.fs + "spellchecker" + AppPreferences.fs);

    boolean found = false; // dictionary found

    File[] files = {file1, file2};
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      String entryName = file.getName();
      // found is reset for each file, so its value after the loop is the outcome of the second
      // copy.
      found = true;
      try {

        if (entryName.endsWith(".dic")) {
          entryName = langCode + ".dic";
        } else if (entryName.endsWith(".aff")) {
          entryName = langCode + ".aff";
        }
        String dst = dirPath + entryName;
        // transferFrom writes up to size bytes from position 0; FileOutputStream creates or
        // truncates the destination first.
        FileChannel srcChannel = new FileInputStream(file.getPath()).getChannel();

        FileChannel dstChannel = new FileOutputStream(dst).getChannel();

        // Copy file contents from source to destination
        dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

        // Close the channels
        srcChannel.close();
        dstChannel.close();
      } catch (IOException e) {

        String m = e.getMessage();
        if (m != null)
          JOptionPane.showMessageDialog(parent, m,
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
              .getString("FILE CREATION FAILED!"), JOptionPane.ERROR_MESSAGE);
        found = false;
      }
    }

    // Same user-dictionary copy, dispose and completion message as installZippedDictionary.
    if (found) {
      // check whether we need to copy additional dictionary
      File dst = new File(dirPath + "user-" + langCode + ".dic");
      File src = new File(dirPath + "user.dic");
      File dst2 = new File(dirPath + "user-" + langCode + ".aff");
      File src2 = new File(dirPath + "user.aff");
      if (src.exists() && !dst.exists()) {
        copyFile(src, dst);
        if (src2.exists() && !dst2.exists()) {
          copyFile(src2, dst2);
        }
      }
      cancel();
      JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle",
        AppPreferences.getUserLocale()).getString("INSTALLATION COMPLETED. PLEASE RESTART CAFETRAN."));

    }
  }

  /**
   * Streams the resource at ftpUrl into a file called name inside savePath; nothing is extracted
   * or installed here, and progress is only printed to standard output.
   */
  private void downloadAndInstall(String ftpUrl, String name) {

    long startTime = System.currentTimeMillis();

    String savePath;

    // When AppPreferences.operatingSystem is 0, a Documents folder in the home directory is
    // preferred if present; any other value, or a missing folder, falls back to the home
    // directory.
    if (AppPreferences.operatingSystem == 0) {
      // test if Documents directory
      String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
      File f = new File(wloc);

      if (f.exists())
        savePath = wloc;
      else
        // use home directory
        savePath = System.getProperty("user.home");
    } else {
      //use home directory
      savePath = System.getProperty("user.home");
    }
    savePath = savePath + AppPreferences.fs + name;

    System.out.println("Connecting to FTP server");
    try {
      URL url = new URL(ftpUrl);
      URLConnection conn = url.openConnection();
      InputStream inputStream = conn.getInputStream();
      // getContentLength gives -1 when the size is unknown, which prints as 0 because -1 / 1024 is
      // 0 in integer division; a 300000-byte file prints 292.
      long filesize = conn.getContentLength();
      System.out.println("Size of the file to download in kb is:-"
        + (filesize / 1024));
      FileOutputStream outputStream = new FileOutputStream(new File(savePath));
      byte[] buffer = new byte[4096];
      int bytesRead = -1;
      // 4 KB chunks until read returns -1; the elapsed time printed afterwards is truncated to
      // whole seconds, e.g. 2999 ms prints 2.
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
      }
      long endTime = System.currentTimeMillis();
      System.out.println("File downloaded");
      System.out.println("Download time in sec. is:-"
        + ((endTime - startTime) / 1000));
      outputStream.close();
      inputStream.close();
    } catch (IOException ex) {
      // Failures are only printed; no dialog is shown.
      ex.printStackTrace();
    }
  }

  /**
   * Copies each plain .dic and .aff file directly inside the given folder to the spellchecker
   * folder under langCode names; subfolders are skipped, and since all names collapse to two
   * targets, later files overwrite earlier ones in listFiles order.
   */
  private void installFromDirectory(File file) {
    String dirPath =                 // directory path
      (AppPreferences.packagePath + "resources" + AppPreferences.fs + "spellchecker" + AppPreferences.fs);

    boolean found = false; // dictionary found

    File[] files = file.listFiles();

    for (int i = 0; i < files.length; i++) {
      File file1 = files[i];
      if (!file1.isDirectory()) {
        String entryName = file1.getName();
        if (entryName.endsWith(".dic") || entryName.endsWith(".aff")) {
          found = true;

          try {

            if (entryName.endsWith(".dic")) {
              entryName = langCode + ".dic";
            } else if (entryName.endsWith(".aff")) {
              entryName = langCode + ".aff";
            }
            String dst = dirPath + entryName;
            FileChannel srcChannel = new FileInputStream(file1.getPath()).getChannel();

            FileChannel dstChannel = new FileOutputStream(dst).getChannel();

            // Copy file contents from source to destination
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

            // Close the channels
            srcChannel.close();
            dstChannel.close();
          } catch (IOException e) {

            String m = e.getMessage();
            if (m != null)
              JOptionPane.showMessageDialog(parent, m,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                  .getString("FILE CREATION FAILED!"), JOptionPane.ERROR_MESSAGE);
            // A failure clears found, but a later successful copy sets it again, so the message
            // depends on the last matching file.
            found = false;
          }
        }
      }
    }

    // Success here only shows the message; the user dictionary is not copied and the dialog is not
    // disposed.
    if (found) {
      JOptionPane.showMessageDialog(parent, ResourceBundle.getBundle("translator/Bundle",
        AppPreferences.getUserLocale()).getString("INSTALLATION COMPLETED. PLEASE RESTART CAFETRAN."));

    }
  }

  /**
   * Copies src to dst in one channel transfer, creating or truncating dst; an IOException with a
   * message is shown in a dialog, one without is ignored.
   */
  private void copyFile(File src, File dst) {
    try {
      FileChannel srcChannel = new FileInputStream(src.getPath()).getChannel();

      FileChannel dstChannel = new FileOutputStream(dst).getChannel();

      // Copy file contents from source to destination
      dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

      // Close the channels
      srcChannel.close();
      dstChannel.close();
    } catch (IOException e) {
      String m = e.getMessage();
      if (m != null)
        JOptionPane.showMessageDialog(parent, m,
          ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
            .getString("FILE CREATION FAILED!"), JOptionPane.ERROR_MESSAGE);
    }
  }
}
