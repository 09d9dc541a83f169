/*
 * Shows a modal dialog that turns a key=value template into an edit form and writes the edited
 * values to a resource information file ending in .res. The constructor maps the numeric type to a
 * target folder or file (infoPath) and to mode flags. initForm then reads the template at
 * defaultPath and fills the ordered map hm with one fixed string or widget per key. On OK,
 * actionPerformed chooses the target file and saveResourceInfo writes hm in template order, or one
 * mode passes the values to a database import dialog instead. Path pickers use JavaFX when it is
 * ready and hand their results back to the Swing thread.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.tmx.DatabaseSaveChooser;
import translator.ui.GridPanel;

/**
 * Resource form creator and editor
 */

public class NewResource extends JDialog implements ActionListener {
    /**
     * Maps each template key, in template order, to either a fixed String that is written back
     * unchanged or the widget whose current value is read on save. Because it is a LinkedHashMap,
     * the written file keeps the same key order as the template.
     */
    private Map hm;
    /**
     * Key/value pairs read from an imported .ini file. It is created only when imported is 1, and
     * only its Start, Finish and Encoding keys are used when the form is built.
     */
    private Map importhm;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JComboBox combo1;
    private JComboBox combo2;
    private JComboBox combo3;
    private JComboBox combo4;
    private JComboBox combo5;
    private JCheckBox chooseFolderBox;
    private JTextField classPathField;

    /**
     * Choices for the source/target separator combo. The combo is editable, so any other typed
     * text is also saved. New resources whose template value is empty start on TAB.
     */
    private String[] ews = new String[]{"=", ",", ";", ":", "TAB", ""};
    /**
     * Line-ending choices for the entries separator combo. A template value of Linux is shown as
     * OS X/Unix and is therefore saved under that name.
     */
    private String[] es = new String[]{"Windows", "OS X/Unix"};
    private String[] td = new String[]{"\""};
    /**
     * Choices for the Service combo, which templates may also name Style.
     */
    private String[] services = new String[]{"Reference and research", "Translation", "Use system browser"};
    private MainView parent;
    /**
     * Becomes true only when OK reaches a save or Remove finds an existing file. Cancel or closing
     * the window leaves it false, so the caller can check it once the modal dialog returns.
     */
    public boolean approve = false;
    /**
     * True for every type that creates a new resource (0, 1, 3, 6, 8, 9 and 10). It hides Remove
     * and makes an empty separator value default to TAB.
     */
    boolean newres = false;

    /**
     * defaultPath first names the template to read. A pick in the Path dialog overwrites it with
     * the chosen path, and OK later uses that path to name the info file when imported is 0. dir
     * is the subfolder used for the default browse folder, importPath is the .ini file, and
     * resourcePath is a glossary path preset by chooseGlossary.
     */
    private String defaultPath, dir, importPath, resourcePath;
    /**
     * Either the folder in which a new info file is created or, for types handled by the final
     * constructor branch, the existing info file itself. After a save it holds the path that was
     * written.
     */
    public String infoPath;
    /**
     * True only for type 7. It hides Name and Path, drives office class path detection and adds
     * the Open in tab option.
     */
    private boolean isEditor = false;
    /**
     * True only for type 8. OK then hands the form values to a database import instead of writing
     * a file, and Remove is not offered.
     */
    private boolean toTable = false;
    /**
     * The constructor's type code. initForm and the button handlers test it, mostly for the value
     * 9.
     */
    private int type;
    /**
     * -1 when nothing is imported, 0 for type 10 with a path not ending in .ini, and 1 for type 10
     * with an .ini path. OK uses it to pick how the info file is named.
     */
    private int imported = -1;


    /**
     * Types 6, 8, 9, 1, 3, 0 and 10 set infoPath to a folder under packagePath + infos and treat
     * path as a template. Any other type treats path as an existing info file that is both read as
     * the template and overwritten on save. Type 9 builds no form here, so chooseGlossary has to
     * run before the dialog has any content. Example: type 8 sets dir to Glossaries, infoPath to
     * packagePath + infos/resources/Glossaries, and toTable to true.
     */
    public NewResource(MainView owner, String title, String path, int type) {
        super(owner, title, true);
        setResizable(false);
        defaultPath = path;
        parent = owner;
        hm = new LinkedHashMap();
        this.type = type;

        if (type == 6) {
            dir = "databases";
            infoPath = AppPreferences.packagePath + "infos/" + dir;
            newres = true;
        } else if (type == 8) {
            dir = "Glossaries";
            infoPath = AppPreferences.packagePath + "infos/resources/" + dir;
            newres = true;
            toTable = true;
        } else if (type == 9) {
            dir = "Glossaries";
            infoPath = AppPreferences.packagePath + "infos/resources/" + dir;
            newres = true;
        } else if (type == 0 || type == 10) {
            dir = "Internet";
            infoPath = AppPreferences.packagePath + "infos/resources/" + dir;
            newres = true;

            if (type == 10) {
                // An .ini import replaces the template with the built-in Internet form and reads
                // the .ini first, because initForm overlays the .ini's Start, Finish and Encoding
                // values on that form.
                if (path.endsWith(".ini")) {
                    imported = 1;
                    importPath = path;
                    initImportMap();
                    defaultPath = AppPreferences.packagePath + "forms/InternetAddResource";
                } else {
                    imported = 0;
                }
            }
        } else if (type == 1) {
            dir = "Images";
            infoPath = AppPreferences.packagePath + "infos/resources/" + dir;
            newres = true;
        } else if (type == 3) {
            dir = "";
            infoPath = AppPreferences.packagePath + "infos/resources";
            newres = true;
        } else {
            // Type 7 is the editor. It and every other unlisted type read and rewrite the info
            // file given as path.
            if (type == 7) {
                isEditor = true;
            }

            dir = "";
            infoPath = path;
        }

        if (type != 9)
            initForm();

        // Runs after initForm because it reads classPathField, which initForm creates only when
        // the template has a Class path key. Without that key nothing is detected.
        if (isEditor)
            setLibreOfficeEditor();
    }

    /**
     * Fills the editor's class path by searching a fixed install root for the current operating
     * system: /Applications, C:\Program Files or /opt. The search runs when the field is empty, or
     * on operatingSystem 0 when the field lacks officebean.jar. It is deferred with invokeLater so
     * it runs after the current event. It changes the field and the dialog title only when
     * getLibreOfficePath returns a complete set.
     */
    private void setLibreOfficeEditor() {
        if (classPathField != null) {
            String val = classPathField.getText();
            boolean findOOBeanJar = false;

            if (AppPreferences.operatingSystem == 0) {
                if (val != null && val.length() > 0) {
                    int i = val.indexOf("officebean.jar");
                    if (i == -1)
                        findOOBeanJar = true;
                }
            }

            // On operatingSystem 0, a filled class path without officebean.jar counts as
            // incomplete and is searched again. On other systems only an empty field triggers the
            // search.
            if (val == null || val.length() == 0 || findOOBeanJar) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        File file = null;

                        if (AppPreferences.operatingSystem == 1) {
                            file = new File("/Applications");
                        } else if (AppPreferences.operatingSystem == 0) {
                            file = new File("C:\\Program Files");
                        } else if (AppPreferences.operatingSystem == 2) {
                            file = new File("/opt");
                        }

                        // Other operatingSystem values have no root, and a root that does not
                        // exist leaves the field as it is.
                        if (file != null && file.exists() && file.isDirectory()) {
                            String p = getLibreOfficePath(file);

                            // An empty string means no complete set of office entries was found.
                            if (p.length() > 0) {
                                classPathField.setText(p);
                                NewResource.this.setTitle("LibreOffice is ready to connect.");
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Second step for type 9. The preset path replaces the template value in the Path field and,
     * when it is an existing folder, ticks Choose a folder. The form is built only at this point.
     */
    public void chooseGlossary(String path) {
        resourcePath = path;
        initForm();
    }

    /**
     * Writes one key=value line per hm entry in UTF-8, in hm's order. Plain strings are written as
     * they are, text fields give their text and checkboxes give yes or no. Priority gives the
     * selected index and other combos give the selected item; for example, with HIGH PRIORITY
     * chosen the line is Priority=2. An IOException is printed and not passed on to the caller.
     */
    private void saveResourceInfo(String path) {
        try {
            File file = new File(path);
            FileOutputStream out = new FileOutputStream(file);
            BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            Iterator i = hm.keySet().iterator();

            while (i.hasNext()) {
                String key = (String) i.next();
                Object o = hm.get(key);

                String val = null;

                // A plain string entry comes from a hidden key such as Type and is written back
                // exactly as it was read from the template.
                if (o instanceof String) {
                    val = o.toString();
                } else if (o instanceof JTextField) {
                    JTextField jtf = (JTextField) hm.get(key);
                    val = jtf.getText();
                } else if (o instanceof JComboBox) {
                    JComboBox jcb = (JComboBox) hm.get(key);
                    if (key.equals("Priority")) {
                        int ind = jcb.getSelectedIndex();
                        val = Integer.toString(ind);
                    } else
                        val = (String) jcb.getSelectedItem();
                } else if (o instanceof JCheckBox) {
                    JCheckBox jcb = (JCheckBox) hm.get(key);

                    if (jcb.isSelected())
                        val = "yes";
                    else
                        val = "no";
                }

                awriter.write(key + "=" + val);
                awriter.newLine();
            }

            awriter.close();
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used in place of saving when toTable is set. The form values become a ResourceInfo, which is
     * wrapped in a DictionaryResource tied to the main view, and a DatabaseSaveChooser titled with
     * the resource name is opened.
     */
    private void loadGlossaryToDatabase() {
        ResourceInfo info = getResourceInfo();
        DictionaryResource dr = new DictionaryResource(info);
        dr.setMainView(parent);

        DatabaseSaveChooser dlg = new DatabaseSaveChooser(parent, dr.getName() + " -> Total Recall", dr);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = parent.getSize();
        Point loc = parent.getLocationOnScreen();
        // Centres the dialog over the main window. For example, a 1000-pixel-wide window at x 200
        // and a 400-pixel-wide dialog give x = (1000 - 400) / 2 + 200 = 500.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    /**
     * Builds the key-to-value map for ResourceInfo from the widgets in hm. Unlike
     * saveResourceInfo, Priority keeps the shown label instead of its index, and entries stored as
     * plain strings are put with a null value.
     */
    private ResourceInfo getResourceInfo() {

        HashMap hmap = new HashMap(8);
        Iterator i = hm.keySet().iterator();

        while (i.hasNext()) {
            String key = (String) i.next();
            Object o = hm.get(key);

            String val = null;

            if (o instanceof JTextField) {
                JTextField jtf = (JTextField) hm.get(key);
                val = jtf.getText();
            } else if (o instanceof JComboBox) {
                JComboBox jcb = (JComboBox) hm.get(key);
                val = (String) jcb.getSelectedItem();
            } else if (o instanceof JCheckBox) {
                JCheckBox jcb = (JCheckBox) hm.get(key);
                if (jcb.isSelected())
                    val = "yes";
                else
                    val = "no";
            }
            hmap.put(key, val);
        }

        ResourceInfo info = new ResourceInfo(hmap);
        return info;
    }

    /**
     * Depth-first search below file for an OpenOffice-style class path. It records the folder
     * holding soffice or soffice.bin and the paths of ridl.jar, jurt.jar, juh.jar and unoil.jar,
     * plus officebean.jar when operatingSystem is 0. A complete set therefore has 5 or 6 entries.
     * The same map is filled in place and returned, and a later match for a key already found
     * replaces its value but keeps its first position.
     */
    private LinkedHashMap getOOClassPath(File file, LinkedHashMap jars) {
        // The target count is 5 entries, plus one when officebean.jar is also required.
        int size = 5;
        if (AppPreferences.operatingSystem == 0)
            size++;

        // listFiles returns null for a non-directory or an unreadable folder, and the map is then
        // returned unchanged.
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file1 = files[i];
                String jpath = file1.getPath();

                // The soffice key stores the containing folder, not the file. The class path
                // therefore carries a folder entry, which the Open in tab option later picks out
                // as the one entry not ending in .jar.
                if (jpath.endsWith("soffice.bin") || jpath.endsWith("soffice"))
                    jars.put("soffice.bin", file1.getParent());
                else if (jpath.endsWith("ridl.jar"))
                    jars.put("ridl.jar", jpath);
                else if (jpath.endsWith("jurt.jar"))
                    jars.put("jurt.jar", jpath);
                else if (jpath.endsWith("juh.jar"))
                    jars.put("juh.jar", jpath);
                else if (jpath.endsWith("unoil.jar"))
                    jars.put("unoil.jar", jpath);
                else if (AppPreferences.operatingSystem == 0 &&
                        jpath.endsWith("officebean.jar"))
                    jars.put("officebean.jar", jpath);
                else if (jars.size() < size && file1.isDirectory())
                    getOOClassPath(file1, jars);

                // Returns as soon as every entry is found, so the rest of the tree is not scanned.
                // The size check before recursing also stops descent into further folders once the
                // set is full.
                if (jars.size() == size)
                    return jars;
            }

            return jars;
        } else {
            return jars;
        }
    }

    /**
     * Returns a class path for an office installation under file, or an empty string. If file is
     * named Applications or Program Files in any letter case, its first child whose name starts
     * with libreoffice is searched; otherwise file itself is judged by its own name. Only a
     * complete set is joined, with each entry followed by the path separator. For example, a full
     * LibreOffice set off operatingSystem 0 gives the soffice folder and libreoffice.jar, in the
     * order found, each with a trailing separator.
     */
    private String getLibreOfficePath(File file) {
        String path = "";
        String sep = System.getProperty("path.separator");

        String dname = file.getName().toLowerCase();
        File f = null;

        if (dname.equals("applications") || dname.equals("program files")) {
            File[] files = file.listFiles();

            for (int i = 0; i < files.length; i++) {
                File file1 = files[i];
                String n = file1.getName().toLowerCase();

                if (n.startsWith("libreoffice")) {
                    f = file1;
                    dname = n;
                    break;
                }
            }
        }

        // If no libreoffice child was found, dname is still the root's name, so neither branch
        // below matches and the result is empty.
        if (f == null)
            f = file;

        // A name starting with libreoffice uses getLOClassPath and needs exactly 2 entries, or 3
        // when operatingSystem is 0. A partial set adds nothing.
        if (dname.startsWith("libreoffice")) {
            LinkedHashMap jars = new LinkedHashMap();
            LinkedHashMap jjars = getLOClassPath(f, jars);

            int size = 2;
            if (AppPreferences.operatingSystem == 0)
                size++;

            if (jjars.size() == size) {
                Collection col = jjars.values();
                Iterator it = col.iterator();

                while (it.hasNext()) {
                    String jar = (String) it.next();
                    path += jar + sep;
                }
            }
        } else if (dname.startsWith("openoffice") || dname.startsWith("neooffice")) {
            // OpenOffice and NeoOffice folders need 5 entries, or 6 when operatingSystem is 0.
            // Only a name taken from file itself can reach this branch, since the root scan keeps
            // only libreoffice children.
            LinkedHashMap jars = new LinkedHashMap();
            LinkedHashMap jjars = getOOClassPath(f, jars);

            int size = 5;
            if (AppPreferences.operatingSystem == 0)
                size++;

            if (jjars.size() == size) {
                Collection col = jjars.values();
                Iterator it = col.iterator();

                while (it.hasNext()) {
                    String jar = (String) it.next();
                    path += jar + sep;
                }
            }
        }

        return path;
    }


    /**
     * Same depth-first search as getOOClassPath, but with LibreOffice rules. It looks for the
     * soffice folder and libreoffice.jar, plus officebean.jar when operatingSystem is 0, so a full
     * set has 2 or 3 entries and the scan stops once that count is reached.
     */
    private LinkedHashMap getLOClassPath(File file, LinkedHashMap jars) {
        int size = 2;
        if (AppPreferences.operatingSystem == 0)
            size++;

        File[] files = file.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file1 = files[i];
                String jpath = file1.getPath();

                if (jpath.endsWith("soffice.bin") || jpath.endsWith("soffice"))
                    jars.put("soffice.bin", file1.getParent());
                else if (jpath.endsWith("libreoffice.jar"))
                    jars.put("libreoffice.jar", jpath);
                else if (AppPreferences.operatingSystem == 0 &&
                        jpath.endsWith("officebean.jar"))
                    jars.put("officebean.jar", jpath);
                else if (jars.size() < size && file1.isDirectory())
                    getLOClassPath(file1, jars);

                if (jars.size() == size)
                    return jars;
            }
            return jars;
        } else {
            return jars;
        }
    }

    /**
     * Reads the .ini at importPath into importhm using the platform default charset. Each line is
     * split at its first '=', so a=b=c gives key a and value b=c. Empty lines and lines without
     * '=' are skipped, and a repeated key keeps its last value. A read error is printed and leaves
     * the map as filled so far.
     */
    private void initImportMap() {
        importhm = new LinkedHashMap();

        try {
            File file = new File(importPath);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            int i;

            while (true) {
                String line = in.readLine();

                if (line == null)
                    break;

                if (line.length() > 0 && (i = line.indexOf('=')) != -1) {
                    String key = line.substring(0, i);
                    String value = line.substring(i + 1);
                    if (value != null && key != null)
                        importhm.put(key, value);
                }
            }

            fis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Reads the template at defaultPath as UTF-8 key=value lines, split at the first '=' as in
     * initImportMap. It then walks the keys in order, turning each into a hidden string entry, a
     * dropped key, or a label and widget pair in a two-column grid. Every kept entry goes into hm
     * under its key, so the save order matches the template. An unreadable template is printed and
     * gives a form with only the buttons.
     */
    private void initForm() {
        Map<String, String> entrieshm = new LinkedHashMap<>();

        try {
            File file = new File(defaultPath);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            int i;

            while (true) {
                String line = in.readLine();

                if (line == null)
                    break;

                if (line.length() > 0 && (i = line.indexOf('=')) != -1) {
                    String key = line.substring(0, i);
                    String value = line.substring(i + 1);
                    if (value != null && key != null)
                        entrieshm.put(key, value);
                }
            }

            in.close();
            fis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // jPanel2 holds the form as rows of two cells, a label or blank cell followed by a widget.
        // jPanel3 holds the buttons, aligned right.
        JPanel jPanel2 = new JPanel();
        jPanel2.setOpaque(false);
        jPanel2.setLayout(new GridLayout(0, 2, 10, 5));
        JPanel jPanel3 = new JPanel();
        jPanel3.setLayout(new FlowLayout(FlowLayout.RIGHT));
        jPanel3.setOpaque(false);
        jPanel3.setBorder(new EmptyBorder(new Insets(10, 0, 5, 0)));

        // Entries are visited in template order. A key may be renamed below, so hm can hold
        // Service where the template said Style.
        for (Map.Entry<String, String> entry : entrieshm.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Type is never shown. It is kept as a string and written back unchanged.
            if (key.equals("Type")) {
                hm.put(key, value);
            } else if ((isEditor || type == 9) && key.equals("Name")) {
                hm.put(key, value);
            } else if (isEditor && key.equals("Path")) {
                String s = AppPreferences.packagePath + "lib" + AppPreferences.fs + "editors-1.0.zip";
                File f = new File(s);
                if (f.exists()) {
                    String ss = AppPreferences.packagePath + "lib" + AppPreferences.fs + "editors-1.0.jar";
                    File ff = new File(ss);
                    f.renameTo(ff);
                }

                s = AppPreferences.packagePath + "lib" + AppPreferences.fs + "editors.jar";
                f = new File(s);
                if (f.exists())
                    f.delete();

                if (value.equals("lib/editors.jar"))
                    value = "lib/editors-1.0.jar";

                hm.put(key, value);
            } else {
                // For an .ini import, Address start, Address end and Encoding take the .ini's
                // Start, Finish and Encoding values. A key absent from the .ini keeps the template
                // value.
                if (imported == 1) {
                    if (key.equals("Address start")) {
                        String imval = (String) importhm.get("Start");
                        if (imval != null)
                            value = imval;
                    } else if (key.equals("Address end")) {
                        String imval = (String) importhm.get("Finish");
                        if (imval != null)
                            value = imval;
                    } else if (key.equals("Encoding")) {
                        String imval = (String) importhm.get("Encoding");
                        if (imval != null)
                            value = imval;
                    }
                }

                // Most rows use the key itself as the label text. Some branches below change that
                // text or use a blank label cell instead.
                JLabel jLabel = new JLabel();
                jLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                jLabel.setText(key + ":");

                if (key.equals("Entry word separator")) {
                    jLabel.setText("Source/Target separator:");
                    combo1 = new JComboBox(ews);
                    combo1.setEditable(true);

                    // An empty value on an existing resource stays empty rather than becoming TAB.
                    if (newres && value.length() == 0)
                        combo1.setSelectedItem("TAB");
                    else
                        combo1.setSelectedItem(value);

                    combo1.setPreferredSize(new Dimension(400, combo1.getPreferredSize().height));

                    jPanel2.add(jLabel);
                    jPanel2.add(combo1);
                    hm.put(key, combo1);
                } else if (key.equals("Entries separator")) {
                    combo2 = new JComboBox(es);
                    combo2.setEditable(true);

                    // An empty value defaults by operating system: Windows when operatingSystem is
                    // 0, otherwise OS X/Unix.
                    if (value.length() == 0) {
                        if (AppPreferences.operatingSystem == 0)
                            combo2.setSelectedItem("Windows");
                        else
                            combo2.setSelectedItem("OS X/Unix");
                    } else if (value.equals("Linux")) {
                        combo2.setSelectedItem("OS X/Unix");
                    } else {
                        combo2.setSelectedItem(value);
                    }

                    combo2.setPreferredSize(new Dimension(400, combo2.getPreferredSize().height));

                    jPanel2.add(jLabel);
                    jPanel2.add(combo2);
                    hm.put(key, combo2);
                } else if (key.equals("Text delimiter")) {
                    // Type 9 hides the text delimiter and saves it as an empty value.
                    if (type == 9) {
                        hm.put(key, "");
                    } else {
                        combo3 = new JComboBox(td);
                        combo3.setEditable(true);
                        combo3.setSelectedItem(value);

                        combo3.setPreferredSize(new Dimension(400, combo3.getPreferredSize().height));

                        jPanel2.add(jLabel);
                        jPanel2.add(combo3);
                        hm.put(key, combo3);
                    }
                } else if (key.equals("Priority")) {
                    // Four localised labels. The saved value is the selected index, 0 to 3, not
                    // the label.
                    String[] priorities = new String[]{
                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                            getString("LOW PRIORITY"),
                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                            getString("MEDIUM PRIORITY"),
                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                            getString("HIGH PRIORITY"),
                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                            getString("KEEP OUT OF AUTO-ASSEMBLING")};

                    combo5 = new JComboBox(priorities);

                    // An empty value selects index 1, the medium priority. A value that is not an
                    // integer from 0 to 3 makes parseInt or setSelectedIndex throw, and that
                    // exception is not caught here.
                    if (value.length() == 0)
                        combo5.setSelectedIndex(1);
                    else {
                        int ind = Integer.parseInt(value);
                        combo5.setSelectedIndex(ind);
                    }

                    combo5.setPreferredSize(new Dimension(400, combo5.getPreferredSize().height));

                    jPanel2.add(jLabel);
                    jPanel2.add(combo5);
                    hm.put(key, combo5);
                } else if (key.equals("Path") || key.equals("Driver file")) {
                    JTextField jtf = new JTextField();
                    jtf.setPreferredSize(new Dimension(400, jtf.getPreferredSize().height));
                    jtf.setMargin(new Insets(0, 2, 0, 0));
                    jtf.setFont(jtf.getFont().deriveFont(Font.BOLD));

                    if (resourcePath != null)
                        jtf.setText(resourcePath);
                    else
                        jtf.setText(value);

                    jtf.setCaretPosition(0);
                    final JTextField ftf = jtf;

                    // The button carries the key as its name and the template value as a client
                    // property. The click handler reads both from the button, so the start folder
                    // follows the template value, not any text typed into the field.
                    JButton jb = new JButton(key + "...");
                    jb.setName(key);
                    jb.putClientProperty("value", value);
                    jb.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            JButton button = (JButton) e.getSource();
                            final String k = button.getName();
                            String v = (String) button.getClientProperty("value");
                            final String loc;

                            // Driver file opens in the user's home folder. An empty value opens
                            // the glossary folder for type 9 when one is set, otherwise
                            // packagePath/resources/ plus dir in lower case. A value starting with
                            // resources is taken relative to packagePath, and anything else is
                            // used as given.
                            if (k.equals("Driver file"))
                                loc = System.getProperty("user.home");
                            else if (v.length() == 0) {
                                if (type == 9 && AppPreferences.glossaryDir.length() > 0)
                                    loc = AppPreferences.glossaryDir;
                                else
                                    loc = AppPreferences.packagePath + "resources/" + dir.toLowerCase();
                            } else if (v.startsWith("resources")) {
                                loc = AppPreferences.packagePath + v;
                            } else {
                                loc = v;
                            }

                            // With JavaFX ready, the chooser runs on the JavaFX thread and the
                            // result is applied back on the Swing thread. Otherwise a Swing
                            // JFileChooser is shown directly.
                            if (AppPreferences.isJavaFXReady()) {
                                Platform.runLater(new Runnable() {
                                    public void run() {
                                        try {
                                            File file = null;

                                            // chooseFolderBox is the box from the most recently
                                            // built Path or Driver file row. It switches between a
                                            // folder chooser and a file chooser.
                                            if (chooseFolderBox != null && chooseFolderBox.isSelected()) {
                                                DirectoryChooser fileChooser = new DirectoryChooser();

                                                if (type == 9)
                                                    fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                                            AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));

                                                // If loc is not an existing folder, its parent is
                                                // used as the start folder, so a stored file path
                                                // opens beside that file.
                                                if (loc != null && loc.length() > 0) {
                                                    File f = new File(loc);
                                                    if (f.isDirectory())
                                                        fileChooser.setInitialDirectory(f);
                                                    else
                                                        fileChooser.setInitialDirectory(f.getParentFile());

                                                }

                                                file = fileChooser.showDialog(null);
                                            } else {
                                                FileChooser fileChooser = new FileChooser();

                                                if (type == 9)
                                                    fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                                            AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));

                                                // Same start rule as for folders. The file chooser
                                                // also pre-fills the file name when loc names a
                                                // file.
                                                if (loc != null && loc.length() > 0) {
                                                    File f = new File(loc);
                                                    if (f.isDirectory())
                                                        fileChooser.setInitialDirectory(f);
                                                    else {
                                                        fileChooser.setInitialDirectory(f.getParentFile());
                                                        fileChooser.setInitialFileName(f.getName());
                                                    }

                                                }

                                                file = fileChooser.showOpenDialog(null);
                                            }

                                            // A cancelled chooser returns null and leaves the
                                            // field unchanged.
                                            if (file != null) {
                                                final File f = file;
                                                SwingUtilities.invokeLater(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            // The prefix test below runs on the URL path form,
                                                            // which uses '/' and writes a space as %20. Example:
                                                            // with packagePath /app/, picking
                                                            // /app/resources/glossaries/my terms.txt gives
                                                            // resources/glossaries/my terms.txt after the prefix
                                                            // is cut and %20 is turned back into a space. No
                                                            // other escape is decoded.
                                                            defaultPath = f.toURI().toURL().getPath();
                                                        } catch (MalformedURLException ex) {
                                                            ex.printStackTrace();
                                                        }

                                                        if (defaultPath.startsWith(AppPreferences.packagePath + "resources") ||
                                                                defaultPath.startsWith(AppPreferences.packagePath + "lib")) {
                                                            defaultPath = defaultPath.substring(AppPreferences.packagePath.length());
                                                            defaultPath = defaultPath.replaceAll("%20", " ");
                                                            ftf.setText(defaultPath);
                                                        } else {
                                                            // Outside resources and lib, the native path is
                                                            // kept. A folder gets a trailing separator. For type
                                                            // 9, a path that does not exist yet and contains no
                                                            // dot anywhere gets .txt, so a new name terms
                                                            // becomes terms.txt.
                                                            defaultPath = f.getPath();

                                                            if (f.isDirectory()) {
                                                                defaultPath += AppPreferences.fs;
                                                            } else if (type == 9 && !f.exists() && defaultPath.indexOf('.') == -1)
                                                                defaultPath += ".txt";

                                                            ftf.setText(defaultPath);
                                                        }
                                                    }
                                                });
                                            }
                                        } catch (Exception ex) {
                                            // Any failure while choosing is shown to the user as a
                                            // message on the Swing thread.
                                            final String s = ex.getMessage();
                                            SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                    JOptionPane.showMessageDialog(parent, s);
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // Swing fallback with the same start folder. It accepts files and
                                // folders and applies the same path rules as the JavaFX branch.
                                JFileChooser jch = new JFileChooser(loc);

                                if (type == 9)
                                    jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle",
                                            AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
                                else
                                    jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle",
                                            AppPreferences.getUserLocale()).getString("CHOOSE FILE"));

                                jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

                                if (JFileChooser.APPROVE_OPTION == jch.showOpenDialog(parent)) {
                                    File file = jch.getSelectedFile();

                                    try {
                                        defaultPath = file.toURI().toURL().getPath();
                                    } catch (MalformedURLException ex) {
                                        ex.printStackTrace();
                                    }

                                    if (defaultPath.startsWith(AppPreferences.packagePath + "resources") ||
                                            defaultPath.startsWith(AppPreferences.packagePath + "lib")) {
                                        defaultPath = defaultPath.substring(AppPreferences.packagePath.length());
                                        defaultPath = defaultPath.replaceAll("%20", " ");
                                        ftf.setText(defaultPath);
                                    } else {
                                        defaultPath = file.getPath();
                                        if (file.isDirectory())
                                            defaultPath += AppPreferences.fs;
                                        else if (type == 9 && !file.exists() &&
                                                defaultPath.indexOf('.') == -1)
                                            defaultPath += ".txt";

                                        ftf.setText(defaultPath);
                                    }
                                }
                            }
                        }
                    });

                    jPanel2.add(jb);
                    jPanel2.add(jtf);
                    hm.put(key, jtf);

                    // A new box is made for each Path or Driver file row, replacing the field's
                    // previous box. It starts ticked only for type 9 when the preset glossary path
                    // is an existing folder.
                    chooseFolderBox = new JCheckBox("Choose a folder");
                    chooseFolderBox.setOpaque(false);

                    if (type == 9 && resourcePath != null &&
                            resourcePath.length() > 0 && new File(resourcePath).isDirectory())
                        chooseFolderBox.setSelected(true);

                    jPanel2.add(new JLabel());
                    jPanel2.add(chooseFolderBox);
                } else if (key.equals("Style") || key.equals("Service")) {
                    // A Style key is shown and saved as Service.
                    key = "Service";
                    jLabel.setText(key + ":");
                    combo4 = new JComboBox(services);
                    combo4.setSelectedItem(value);
                    combo4.setPreferredSize(new Dimension(400, combo4.getPreferredSize().height));

                    jPanel2.add(jLabel);
                    jPanel2.add(combo4);
                    hm.put(key, combo4);
                } else if (key.equals("Class path")) {
                    JTextField jtf = new JTextField();
                    jtf.setPreferredSize(new Dimension(400, jtf.getPreferredSize().height));
                    jtf.setMargin(new Insets(0, 2, 0, 0));
                    jtf.setFont(jtf.getFont().deriveFont(Font.BOLD));
                    jtf.setText(value);
                    jtf.setCaretPosition(0);
                    final JTextField ftf = jtf;

                    final JButton but = new JButton(key + "...");

                    if (isEditor)
                        but.setToolTipText(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("CHOOSE LIBREOFFICE INSTALLATION DIRECTORY"));
                    else
                        but.setToolTipText(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("CHOOSE RESOURCE CLASS PATH"));

                    but.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            JButton but = (JButton) e.getSource();

                            // JavaFX branch: outside the editor, one chosen file replaces the
                            // field text. In the editor a folder is chosen, and getLibreOfficePath
                            // runs on the Swing thread and replaces the field only when it finds a
                            // complete set.
                            if (AppPreferences.isJavaFXReady()) {
                                Platform.runLater(new Runnable() {
                                    public void run() {
                                        try {
                                            File file;

                                            if (!isEditor) {
                                                FileChooser fileChooser = new FileChooser();
                                                fileChooser.setTitle(but.getToolTipText());
                                                file = fileChooser.showOpenDialog(null);
                                            } else {
                                                DirectoryChooser fileChooser = new DirectoryChooser();
                                                fileChooser.setTitle(but.getToolTipText());
                                                file = fileChooser.showDialog(null);
                                            }

                                            // A cancelled chooser returns here and changes
                                            // nothing.
                                            if (file == null)
                                                return;

                                            if (isEditor && file.isDirectory()) {
                                                SwingUtilities.invokeLater(new Runnable() {
                                                    public void run() {
                                                        String p = getLibreOfficePath(file);

                                                        if (p.length() > 0) {
                                                            classPathField.setText(p);
                                                        }
                                                    }
                                                });

                                            } else {
                                                String path = file.getPath();
                                                ftf.setText(path);
                                            }

                                        } catch (Exception ex) {
                                            final String s = ex.getMessage();
                                            SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                    JOptionPane.showMessageDialog(parent, s);
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // Swing fallback, used the same way in and out of the editor.
                                // Several files and folders can be chosen, each becomes a
                                // separator-terminated entry, and the new entries are appended to
                                // the current text.
                                JFileChooser jch = new JFileChooser();

                                jch.setDialogTitle(but.getToolTipText());

                                jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                                jch.setMultiSelectionEnabled(true);

                                if (JFileChooser.APPROVE_OPTION == jch.showOpenDialog(parent)) {
                                    File[] files = jch.getSelectedFiles();
                                    String path = "";
                                    String sep = System.getProperty("path.separator");

                                    for (int i = 0; i < files.length; i++) {
                                        File file = files[i];

                                        if (!file.isDirectory()) {
                                            path += file.getPath() + sep;
                                        } else {
                                            String dname = file.getName().toLowerCase();
                                            // An office folder is always searched with the
                                            // OpenOffice rules and must yield exactly 5 entries
                                            // (6 on Windows).
                                            // When it does, the field is cleared first, so the
                                            // result replaces earlier text. Otherwise nothing is
                                            // added for it.
                                            if (dname.startsWith("openoffice") || dname.startsWith("neooffice") ||
                                                    dname.startsWith("libreoffice")) {
                                                LinkedHashMap jars = new LinkedHashMap();
                                                LinkedHashMap jjars = getOOClassPath(file, jars);
                                                if (jjars.size() == (AppPreferences.operatingSystem == 0 ? 6 : 5)) {
                                                    Collection col = jjars.values();
                                                    Iterator it = col.iterator();

                                                    while (it.hasNext()) {
                                                        String jar = (String) it.next();
                                                        path += jar + sep;
                                                    }
                                                    ftf.setText("");
                                                    JOptionPane.showMessageDialog(parent,
                                                            ResourceBundle.getBundle("translator/Bundle",
                                                                    AppPreferences.getUserLocale()).
                                                                    getString("LIBREOFFICE CLASSPATH SET SUCCESSFULLY!"));
                                                }
                                            } else
                                                path += file.getPath() + sep;
                                        }
                                    }

                                    // Example: the text a.jar: plus a picked b.jar gives
                                    // a.jar:b.jar: where the path separator is ':'.
                                    String field = ftf.getText();
                                    ftf.setText(field + path);
                                }
                            }
                        }
                    });

                    jPanel2.add(but);
                    jPanel2.add(jtf);
                    hm.put(key, jtf);
                    classPathField = jtf;
                } else if (key.equals("Read only")) {
                    // These checkboxes are ticked when the value is yes in any letter case; every
                    // other value, empty included, leaves them clear. Saving writes yes or no.
                    JCheckBox box1 = new JCheckBox(key);
                    box1.setOpaque(false);

                    if (value.equalsIgnoreCase("yes"))
                        box1.setSelected(true);
                    else
                        box1.setSelected(false);

                    jPanel2.add(new JLabel());
                    jPanel2.add(box1);
                    hm.put(key, box1);
                } else if (key.equals("Match case")) {
                    JCheckBox box1 = new JCheckBox(key);
                    box1.setOpaque(false);

                    if (value.equalsIgnoreCase("yes"))
                        box1.setSelected(true);
                    else
                        box1.setSelected(false);

                    jPanel2.add(new JLabel());
                    jPanel2.add(box1);
                    hm.put(key, box1);
                } else if (key.equals("Regular expressions only")) {
                    JCheckBox box1 = new JCheckBox(key);
                    box1.setOpaque(false);

                    if (value.equalsIgnoreCase("yes"))
                        box1.setSelected(true);
                    else
                        box1.setSelected(false);

                    jPanel2.add(new JLabel());
                    jPanel2.add(box1);
                    hm.put(key, box1);
                } else if (key.equals("Non-translatable fragments only")) {
                    JCheckBox box1 = new JCheckBox(key);
                    box1.setOpaque(false);

                    if (value.equalsIgnoreCase("yes"))
                        box1.setSelected(true);
                    else
                        box1.setSelected(false);

                    jPanel2.add(new JLabel());
                    jPanel2.add(box1);
                    hm.put(key, box1);
                } else if (key.equals("POST method")) {
                    JCheckBox box1 = new JCheckBox(key);
                    // Unlike the other checkboxes, POST method is aligned right.
                    box1.setHorizontalAlignment(SwingConstants.RIGHT);
                    box1.setOpaque(false);

                    if (value.equalsIgnoreCase("yes"))
                        box1.setSelected(true);
                    else
                        box1.setSelected(false);

                    jPanel2.add(new JLabel());
                    jPanel2.add(box1);
                    hm.put(key, box1);
                } else if (key.equals("Block JavaScript") || key.equals("Page start") || key.equals("Page end")) {
                    // these keys are neither shown nor kept
                } else {
                    // Any other key gets a plain labelled text field.
                    JTextField jTextField = new JTextField();
                    jTextField.setMargin(new Insets(0, 2, 0, 0));
                    jTextField.setFont(jTextField.getFont().deriveFont(Font.BOLD));
                    jTextField.setPreferredSize(new Dimension(400, jTextField.getPreferredSize().height));
                    jTextField.setText(value);
                    jTextField.setCaretPosition(0);

                    jPanel2.add(jLabel);
                    jPanel2.add(jTextField);
                    hm.put(key, jTextField);
                }
            }
        }

        // Only type 9 gets a Definitions button, with a settings icon sized and coloured to match
        // the button text.
        if (type == 9) {
            JButton optionsButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                    getString("DEFINITIONS"));

            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_SETTINGS, optionsButton.getFont().getSize(),
                    optionsButton.getForeground());
            optionsButton.setIcon(ficon);

            optionsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    parent.showOptions(null, 1);
                }
            });

            jPanel3.add(optionsButton);
        }

        // The Open in tab box exists only in the editor when operatingSystem is 0, and it mirrors
        // AppPreferences.editorEmbeded.
        if (isEditor && AppPreferences.operatingSystem == 0) {
            JCheckBox optionBox = new JCheckBox("Open in tab");
            optionBox.setSelected(AppPreferences.editorEmbeded);
            optionBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    int k = e.getStateChange();

                    if (k == ItemEvent.SELECTED) {
                        AppPreferences.editorEmbeded = true;

                        // When the box is ticked and the class path is not empty, setx UNO_PATH
                        // runs through cmd.exe with the first non-empty entry not ending in .jar,
                        // in quotes; the soffice folder found by the class path search is such an
                        // entry. The finally block returns after that first entry whether or not
                        // the process started, and a start failure is only logged.
                        String p = classPathField.getText();

                        if (p.length() > 0) {
                            String sep = System.getProperty("path.separator");
                            String[] arr = p.split(sep);

                            for (String string : arr) {
                                if (string.length() > 0 && !string.endsWith(".jar")) {
                                    string = "\"" + string + "\"";
                                    String cmdCommand = "setx UNO_PATH " + string;

                                    ProcessBuilder processBuilder = new ProcessBuilder();
                                    processBuilder.command("cmd.exe", "/c", cmdCommand);

                                    try {
                                        processBuilder.start();
                                    } catch (IOException ex) {
                                        Logger.getLogger(NewResource.class.getName()).log(Level.SEVERE, null, ex);
                                    } finally {
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        AppPreferences.editorEmbeded = false;
                    }
                }
            });

            jPanel3.add(optionBox);
        }

        // OK, Cancel and Remove all report to actionPerformed, which tells them apart by event
        // source.
        jButton1 = new JButton();
        jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jButton1.addActionListener(this);

        jButton2 = new JButton();
        jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton2.addActionListener(this);

        jButton3 = new JButton();
        jButton3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE"));
        jButton3.addActionListener(this);

        jPanel3.add(jButton1);

        // Remove is offered only when editing an existing info file: not a new resource, not the
        // editor and not the database import.
        if (!newres && !isEditor && !toTable)
            jPanel3.add(jButton3);

        jPanel3.add(jButton2);

        GridPanel con = new GridPanel();
        con.setLayout(new java.awt.BorderLayout());
        setContentPane(con);
        con.setBorder(new EmptyBorder(new Insets(10, 10, 5, 10)));
        con.add(jPanel2, java.awt.BorderLayout.CENTER);
        con.add(jPanel3, java.awt.BorderLayout.SOUTH);

        // Enter clicks OK and Escape clicks Cancel. Input map condition 1 is
        // JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys work while focus is anywhere
        // inside the form.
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

        con.getInputMap(1).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        con.getInputMap(1).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        // Closing the window acts like Cancel and leaves approve false.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog();
            }
        });

        // Sizes the non-resizable dialog to fit the rows built above.
        pack();
    }

    /**
     * Hides and disposes the dialog; for a modal dialog this lets the call that showed it return.
     */
    void closeDialog() {
        setVisible(false);
        dispose();
    }

    /**
     * OK first resolves a target file. When infoPath is not a folder it is used directly;
     * otherwise a name is derived, and if none can be, a save dialog asks for one. A save ends in
     * .res, updates infoPath and, for type 9, refreshes the resource menu. Remove deletes the file
     * at infoPath.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jButton2) {
            closeDialog();
        } else if (e.getSource() == jButton1) {
            // The database import mode closes first and then opens its chooser, writing no info
            // file.
            if (toTable) {
                closeDialog();
                loadGlossaryToDatabase();
                return;
            }

            File f = null;

            final File file = new File(infoPath);

            // If infoPath is not a folder, it is either the existing info file or a path that does
            // not exist yet, and it is written directly in both cases.
            if (!file.isDirectory()) {
                f = file;
            } else {
                // Naming rules are tried in order and the first one whose condition holds decides,
                // even if it yields nothing: a Name field, then the imported modes, then the Path
                // field. An empty Name field leaves no file, which leads to the save dialog.
                Object o = hm.get("Name");

                if (o != null && o instanceof JTextField) {
                    JTextField field = (JTextField) o;

                    String n = field.getText();
                    if (n.length() > 0)
                        f = new File(infoPath + "/" + n);
                } else if (imported == 0) {
                    // When imported is 0, the name is taken from defaultPath, from its last
                    // separator up to .res. A path lacking either gives no file.
                    int sn = defaultPath.lastIndexOf(AppPreferences.fs);

                    if (sn != -1) {
                        int en = defaultPath.lastIndexOf(".res");

                        if (en != -1) {
                            String n = defaultPath.substring(sn, en);
                            f = new File(infoPath + "/" + n);
                        }
                    }
                } else if (imported == 1) {
                    // When imported is 1, the same rule is applied to the .ini path, and .res is
                    // added later. A path lacking a separator or .ini gives no file.
                    int sn = importPath.lastIndexOf(AppPreferences.fs);

                    if (sn != -1) {
                        int en = importPath.lastIndexOf(".ini");

                        if (en != -1) {
                            String n = importPath.substring(sn, en);
                            f = new File(infoPath + "/" + n);
                        }
                    }
                } else {
                    // Otherwise the Path field must name an existing file. Its name, with the last
                    // extension changed to .res, becomes the info file, so /data/terms.csv gives
                    // terms.res in infoPath. A path to a file that does not exist gives no file.
                    o = hm.get("Path");

                    if (o != null && o instanceof JTextField) {
                        JTextField field = (JTextField) o;

                        String p = field.getText();

                        if (p.length() > 0) {
                            f = new File(p);

                            if (f.exists()) {
                                String n = f.getName();
                                int i = n.lastIndexOf(".");

                                if (i != -1)
                                    n = n.substring(0, i) + ".res";

                                f = new File(infoPath + "/" + n);
                            } else
                                f = null;
                        }
                    }
                }
            }

            // A resolved file is written straight away, with .res added when the path lacks it.
            // approve is set before the write.
            if (f != null) {
                approve = true;

                String fpath = f.getPath();

                if (fpath.endsWith(".res")) {
                    saveResourceInfo(fpath);
                    infoPath = fpath;
                } else {
                    fpath += ".res";
                    saveResourceInfo(fpath);
                    infoPath = fpath;
                }

                if (type == 9) {
                    ResourceView rv = parent.getResourceView();
                    rv.refreshResourceMenu();
                }

                closeDialog();
            } else {
                // No name could be derived, so a save dialog opens in the infoPath folder and the
                // file is written only if the user picks one. Cancelling either save dialog keeps
                // this dialog open with approve false.
                if (AppPreferences.isJavaFXReady()) {
                    final String fileName;

                    if (f != null)
                        fileName = f.getName();
                    else
                        fileName = null;

                    Platform.runLater(new Runnable() {
                        public void run() {
                            try {
                                FileChooser fileChooser = new FileChooser();

                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                        AppPreferences.getUserLocale()).getString("SAVE RESOURCE INFORMATION"));

                                if (file.isDirectory())
                                    fileChooser.setInitialDirectory(file);
                                else
                                    fileChooser.setInitialDirectory(file.getParentFile());

                                if (fileName != null && fileName.length() > 0)
                                    fileChooser.setInitialFileName(fileName);

                                File fileChosen = fileChooser.showSaveDialog(null);

                                if (fileChosen != null) {
                                    final File f = fileChosen;
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            // Back on the Swing thread, the chosen path goes
                                            // through the same .res, refresh and close steps as a
                                            // direct save.
                                            approve = true;
                                            String path = f.getPath();
                                            if (path.endsWith(".res")) {
                                                saveResourceInfo(path);
                                                infoPath = path;
                                            } else {
                                                path += ".res";
                                                saveResourceInfo(path);
                                                infoPath = path;
                                            }

                                            if (type == 9) {
                                                ResourceView rv = parent.getResourceView();
                                                rv.refreshResourceMenu();
                                            }

                                            closeDialog();
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                final String s = ex.getMessage();
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        JOptionPane.showMessageDialog(parent, s);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Swing fallback for the same save choice, limited to files.
                    JFileChooser jch = new JFileChooser(file);
                    jch.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("SAVE RESOURCE INFORMATION"));

                    if (f != null)
                        jch.setSelectedFile(f);

                    if (JFileChooser.APPROVE_OPTION == jch.showSaveDialog(parent)) {
                        approve = true;
                        String path = jch.getSelectedFile().getPath();

                        if (path.endsWith(".res")) {
                            saveResourceInfo(path);
                            infoPath = path;
                        } else {
                            path += ".res";
                            saveResourceInfo(path);
                            infoPath = path;
                        }

                        if (type == 9) {
                            ResourceView rv = parent.getResourceView();
                            rv.refreshResourceMenu();
                        }

                        closeDialog();
                    }
                }
            }
        } else if (e.getSource() == jButton3 && jButton3.isEnabled()) {
            // Remove deletes the info file at infoPath. approve is set when the file existed,
            // whatever delete returns, and the dialog closes either way.
            File file = new File(infoPath);

            if (file.exists()) {
                file.delete();
                approve = true;
            }

            closeDialog();
        }
    }
}
