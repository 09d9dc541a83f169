/*
 * Keeps two maps of text shortcuts for the main window. The first maps a user-chosen abbreviation
 * to its expansion and is read from and written to a UTF-8 file of key=value lines in the
 * shortcuts folder. The second maps punctuation to French replacements and is rebuilt for each
 * locale. addShortcut and the dialog in showShortcuts change the first map in memory only, and
 * saveShortcuts makes those changes persistent. saveShortcuts reuses the file name that
 * loadShortcuts recorded, and asks the user for a name when none was recorded.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.ui.GridPanel;

public class TextShortcuts {

    private MainView topui;
    private String name;
    /**
     * Shared by all instances. loadShortcuts creates this folder with mkdir when it is missing,
     * which makes only the last level of the path.
     */
    static String path = AppPreferences.packagePath + "resources" + AppPreferences.fs + "shortcuts";
    /**
     * Abbreviation to expansion. This is the only map that is loaded, shown and saved.
     */
    private ConcurrentHashMap shortcutsMap;
    /**
     * Punctuation key to replacement text. It is filled only by setDefaultShortcuts and is never
     * written to disk.
     */
    private ConcurrentHashMap shortcutsMap2;

    public TextShortcuts(MainView topui) {
        this.topui = topui;
        shortcutsMap = new ConcurrentHashMap<>();
        shortcutsMap2 = new ConcurrentHashMap<>();
    }

    public Map getShortcutsMap() {
        return shortcutsMap;
    }

    public Map getShortcutsMap2() {
        return shortcutsMap2;
    }

    /**
     * Clears the map first, so a locale that is not French leaves it empty. Canadian French adds a
     * non-breaking space only before a colon, while other French regions add one before the colon,
     * semicolon, exclamation mark and question mark. In both cases a straight double quote becomes
     * an opening guillemet, and each replacement depends on its own preference flag.
     */
    public void setDefaultShortcuts(Locale locale) {
        shortcutsMap2.clear();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if (lang != null && lang.equals("fr")) {
            if (country != null && country.equals("CA")) {
                if (AppPreferences.addNonBreakingSpaceFrench) {
                    String nb = Character.toString('\u00A0');
                    shortcutsMap2.put(":", nb + ":");
                }
                if (AppPreferences.changeQuotesToGuillemetsFrench) {
                    String guillemet = Character.toString('\u00AB');
                    shortcutsMap2.put("\"", guillemet);
                }
            } else {
                if (AppPreferences.addNonBreakingSpaceFrench) {
                    String nb = Character.toString('\u00A0');
                    shortcutsMap2.put(":", nb + ":");
                    shortcutsMap2.put(";", nb + ";");
                    shortcutsMap2.put("!", nb + "!");
                    shortcutsMap2.put("?", nb + "?");
                }
                if (AppPreferences.changeQuotesToGuillemetsFrench) {
                    String guillemet = Character.toString('\u00AB');
                    shortcutsMap2.put("\"", guillemet);
                }
            }
        }
    }

    /**
     * Builds a suggested abbreviation from the first letter of each word and rebuilds the phrase
     * with single spaces. For example, "big   red dog" splits into three words, giving the
     * suggestion "brd" and the expansion "big red dog". The user may edit the suggestion.
     * Cancelling or entering nothing stores nothing, and reusing an existing key overwrites it
     * silently.
     */
    public void addShortcut(String shortcut) {
        String[] ws = shortcut.split("\\s+");

        StringBuilder mem = new StringBuilder();
        StringBuilder full = new StringBuilder();
        for (int i = 0; i < ws.length; i++) {
            String w = ws[i];
            // A leading blank produces an empty first element from split, and this check skips it.
            if (w != null && w.length() > 0) {
                mem.append(w.charAt(0));
                full.append(w);
                if (i < ws.length - 1) {
                    full.append(" ");
                }
            }
        }
        // The parameter is reused as the prompt text, so the original phrase survives only in
        // full.
        shortcut = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("THE SHORTCUT FOR") + " " + shortcut;
        Object o = JOptionPane.showInputDialog(topui, shortcut, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TEXT SHORTCUTS"), JOptionPane.PLAIN_MESSAGE, null, null, mem.toString());
        if (o != null) {
            shortcut = o.toString();
            if (shortcut != null && shortcut.length() > 0) {
                // The expansion passes through XMLHelper.hexToUnicode before it is stored, so the
                // stored value can differ from the typed text.
                String fullString = XMLHelper.hexToUnicode(full.toString());
                if (shortcut.length() > 0 && fullString.length() > 0) {
                    shortcutsMap.put(shortcut, fullString);
                }
            }
        }
    }

    /**
     * Does nothing when there are no shortcuts. Otherwise it opens a modal dialog with one button
     * per shortcut plus Remove, Save and Close buttons.
     */
    public void showShortcuts() {

        if (!shortcutsMap.isEmpty()) {
            // The column count grows with the size of the map. For example, 15 entries give 2
            // columns, 25 give 3, and 10 or fewer give 1.
            int cols = 1;
            if (shortcutsMap.size() > 20) {
                cols = 3;
            } else if (shortcutsMap.size() > 10) {
                cols = 2;
            }

            JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TEXT SHORTCUTS"));
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setLayout(new BorderLayout());
            dialog.setModal(true);
            dialog.setResizable(false);

            GridPanel panel = new GridPanel();

            panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
            panel.setLayout(new GridLayout(0, cols, 2, 2));
            JScrollPane scroll = new JScrollPane(panel);
            scroll.setBorder(new EmptyBorder(0, 5, 0, 5));
            scroll.getVerticalScrollBar().setUnitIncrement(10);
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            // Only above 60 entries is the scroll area fixed at 500 by 500; smaller maps let the
            // dialog size itself to its content.
            if (shortcutsMap.size() > 60) {
                scroll.setPreferredSize(new Dimension(500, 500));
            }
            dialog.add(scroll, BorderLayout.CENTER);

            //sorted alphabetically
            Set entries = shortcutsMap.entrySet();
            // Each entry is turned into its "key=value" string, so sorting these strings orders
            // the buttons mainly by abbreviation.
            String[] arr = new String[entries.size()];
            int i = 0;
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                String pair = it.next().toString();
                arr[i] = pair;
                i++;
            }
            FontIcon ficon = null;
            Arrays.sort(arr);
            for (i = 0; i < arr.length; i++) {
                String pair = arr[i];
                // Splits at the first '=' to recover the abbreviation and the expansion.
                int sep = pair.indexOf('=');
                String acr = pair.substring(0, sep);
                String full = pair.substring(sep + 1);
                // Clicking a shortcut's button closes the dialog and removes that abbreviation,
                // read back from the button text, from the map. The file is not rewritten.
                JButton menuFileItem = new JButton(new AbstractAction(acr) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        dialog.setVisible(false);
                        dialog.dispose();
                        JButton menu = (JButton) event.getSource();
                        String ac = menu.getText();
                        shortcutsMap.remove(ac);
                    }
                });
                menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
                menuFileItem.setToolTipText(full);
                menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
                // A single close icon is built from the first button's font size and colour and
                // shared by every button.
                if (ficon == null) {
                    ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, menuFileItem.getFont().getSize() + 4, menuFileItem.getForeground());
                }
                menuFileItem.setIcon(ficon);
                menuFileItem.setIconTextGap(16);
                menuFileItem.setHorizontalTextPosition(SwingConstants.RIGHT);
                panel.add(menuFileItem);
            }

            GridPanel southPanel = new GridPanel();

            // Remove empties the whole map and saves at once, so the shortcuts file is rewritten
            // with no entries.
            JButton jb = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE"));
            jb.setHorizontalAlignment(SwingConstants.LEFT);
            jb.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    shortcutsMap.clear();
                    saveShortcuts();
                }
            });
            southPanel.add(jb);

            JButton jbs = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE"));
            jbs.setHorizontalAlignment(SwingConstants.LEFT);
            jbs.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    saveShortcuts();
                }
            });
            southPanel.add(jbs);

            jb = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE"));
            jb.setHorizontalAlignment(SwingConstants.LEFT);
            jb.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            southPanel.add(jb);

            dialog.add(southPanel, BorderLayout.SOUTH);

            // The position is worked out from the preferred size before pack, centring the dialog
            // over the main window's bounds.
            Dimension dlgSize = dialog.getPreferredSize();
            Dimension frmSize = topui.getSize();
            Point loc = topui.getLocation();
            dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                    (frmSize.height - dlgSize.height) / 2 + loc.y);
            dialog.pack();
            jbs.requestFocusInWindow();
            // The dialog is modal, so this call blocks until one of the buttons or the window
            // close disposes it.
            dialog.setVisible(true);
        }
    }

    /**
     * Clears the map, then reads the file named in the preferences from the shortcuts folder. The
     * file name is recorded for later saves only when the file exists. An I/O error is logged, and
     * the map keeps whatever lines were read before the error.
     */
    public void loadShortcuts() {
        shortcutsMap.clear();
        FileInputStream fis = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(path + AppPreferences.fs + AppPreferences.textShortcutsFile);
            if (file.exists()) {
                name = file.getName();
                fis = new FileInputStream(file);

                BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                String line = null;
                int i;
                // Reading stops at the end of the file or at the first empty line, so any entries
                // after a blank line are ignored.
                while ((line = in.readLine()) != null && line.length() > 0) {
                    // Splitting at the first '=' lets a value contain '='. Lines without '=', or
                    // with an empty key or value, are skipped.
                    if ((i = line.indexOf('=')) != -1) {
                        String key = line.substring(0, i);
                        String value = line.substring(i + 1);
                        if (value != null && key != null && value.length() > 0 && key.length() > 0) {
                            shortcutsMap.put(key, value);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(TextShortcuts.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(TextShortcuts.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * When no name is known the user is asked for one, and cancelling or entering nothing saves
     * nothing. ".txt" is appended unless the name already ends with it in any case, so "mine"
     * becomes "mine.txt" while "A.TXT" is kept. The name then becomes the preferred shortcuts
     * file.
     */
    public void saveShortcuts() {
        if (name == null) {
            name = JOptionPane.showInputDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NAME") + ":", "");
        }
        if (name != null && name.length() > 0) {
            if (!name.toLowerCase().endsWith(".txt")) {
                name += ".txt";
            }
            AppPreferences.textShortcutsFile = name;
            try {
                File file = new File(path + AppPreferences.fs + name);
                // The temporary file is created in the target's own folder, so the rename below
                // stays within one directory.
                File tempFile = File.createTempFile("old", null, file.getParentFile());
                FileOutputStream fout = new FileOutputStream(tempFile);
                BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(fout, "UTF-8"));
                Set entries = shortcutsMap.entrySet();
                Iterator it = entries.iterator();
                // Entries are written in the map's iteration order rather than sorted, one
                // key=value pair per line, each followed by the platform line separator.
                while (it.hasNext()) {
                    String pair = it.next().toString();
                    awriter.write(pair + AppPreferences.ls);
                }
                awriter.close();
                fout.close();
                // The old file is deleted before the rename. If the rename still fails, an
                // IOException is raised and its stack trace is printed.
                if (file.exists()) {
                    file.delete();
                }
                if (tempFile.renameTo(file));
                else {
                    throw new IOException();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
