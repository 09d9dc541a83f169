/*
 * Builds and runs the modal dialog that creates a new translation project or edits the settings of
 * an open one, filling the dialog from the XliffFile's attributes and writing the user's choices
 * back to it. The constructor reads the file's attributes, the current Project and AppPreferences,
 * and lays out a top panel of paths plus four tabs: document settings, memory and glossary,
 * project properties, and filter options. Most layout and control choices depend on the integer
 * mode, which the constructor can override from the file header or its datatype. Pressing the
 * confirm button runs actionPerformed, which checks the input, sets attributes on the XliffFile
 * and Project, and updates several AppPreferences statics. It then calls setSegmentAttributes,
 * setProjectTM and setProjectGlossary, which read their values from the panels by walking
 * component pairs. Callers check the public cancelled flag after the dialog closes to learn
 * whether the user backed out.
 */
package translator.xliff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.FileFilters;
import translator.FormatChooser;
import translator.LanguageCodes;
import translator.MainView;
import translator.Project;
import translator.Segmentation;
import translator.XMLHelper;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.translatables.AutoCadDocument;
import translator.ui.GridPanel;
import translator.ui.UITools;
import translator.ui.kodo.KodoButton;
import translator.ui.kodo.KodoTabbedPaneUI;

/**
 * Modal dialog that edits one XliffFile's attributes and the related Project settings. It is its
 * own listener for the confirm and cancel buttons. Helpers read values back from the panels by
 * relying on the order in which the constructor added the components.
 */
public class XliffFileEditor extends JDialog implements ActionListener {

    /**
     * Two-column grid of name button and editor pairs on the project properties tab, which
     * setSegmentAttributes walks after confirmation.
     */
    private JPanel propsPanel;
    /**
     * Rebuilt each time the filter options tab is selected, and read by setDocumentFilter as label
     * or button followed by its editor.
     */
    private JPanel filterPanel;
    /**
     * Two-column grid on the document settings tab holding label and control pairs for the file
     * attributes; actionPerformed walks it in pairs to set attributes.
     */
    private JPanel jPanel1;
    /**
     * SpringLayout panel at the top of the dialog with the project name, location and document
     * path rows; rows counts its rows for makeCompactGrid.
     */
    private JPanel orgPanel;
    /**
     * jButton1 confirms (FINISH when creating a project, OK when editing) and jButton2 cancels;
     * actionPerformed tells them apart by event source.
     */
    private JButton jButton1, jButton2;


    /**
     * ofield holds the first document path and exists only in modes 0, 4 and 5; ofield2 holds the
     * second document path and exists only in mode 4.
     */
    private JTextField ofield, ofield2, fieldProjectName;
    private JComboBox projectLocationBox;
    /**
     * combo1 and combo2 pick the source and target language, combo8 picks the segmentation kind,
     * and combo9 picks the file format. Each is created only when the matching attribute or mode
     * is present, so each can stay null.
     */
    private JComboBox combo1, combo2, combo8, combo9;
    private XliffFile projectFile;
    /**
     * Set to true by the cancel button, Escape, the window close box, and by selectSourceFile when
     * it hands a bilingual file to the project view; left false after a confirmed close.
     */
    public boolean cancelled = false;
    private MainView topui;
    /**
     * Property names mapped to their values: the project's own segment attributes, or defaults
     * built from preferences when the project has none.
     */
    private LinkedHashMap segAttrs;
    /**
     * False when segAttrs was built from defaults; only then does setSegmentAttributes save the
     * edited names back to AppPreferences.segmentAttributes.
     */
    private boolean segAttrsSet = true;
    private boolean isNewFile;
    private boolean withLibreOffce;
    /**
     * Dialog mode passed by the caller; the constructor may change it to 4 or 5, and
     * actionPerformed may change it to 5.
     */
    private int mode;
    /**
     * Number of rows added to orgPanel; it must match the components added, because
     * makeCompactGrid lays out rows times 2 cells.
     */
    private int rows = 0;
    private JCheckBox folderBox;
    private JLabel filterLabel;
    private JTextField documentsFilterField;
    /**
     * New memory that the memory view creates when the dialog opens; it is installed as the
     * project memory only if the user ticks newMemBox.
     */
    private Memory projectTM;
    private JCheckBox newMemBox;
    private JCheckBox newGlossaryBox;
    private Project project;

    /**
     * Builds the whole dialog from projFile's attributes and the current project. isNew decides
     * which fields can be edited and what the confirm button says. mode picks which document rows
     * and file types appear, and the constructor can change it. title is the window title. The
     * dialog is modal, so the caller blocks in setVisible until closeDialog runs.
     */
    public XliffFileEditor(MainView topui, XliffFile projFile, int mode, boolean isNew, String title) {
        super(topui, title, true);
        setResizable(false);
        projectFile = projFile;
        this.topui = topui;
        isNewFile = isNew;
        // Availability is read once; it controls whether the extra office-document format entry is
        // offered in combo9.
        withLibreOffce = topui.getResourceView().isLibreOfficeAvailable();
        String projectName = null;
        String projectLocation = null;
        // Starts from the project's .xlf path, which sits in the project folder, which sits in the
        // location folder. For a path such as /home/u/Projects/Book/Book.xlf, projectName becomes
        // Book and projectLocation becomes /home/u/Projects. Both stay null if any level does not
        // exist.
        project = topui.getProjectView().getProject();
        if (project != null) {
            String projectPath = project.getProjectPath();
            if (projectPath != null) {
                File file = new File(projectPath);
                if (file.exists()) {  // project's xlf file
                    file = file.getParentFile(); // project folder
                    if (file.exists()) {
                        projectName = file.getName();
                        file = file.getParentFile(); // project location;
                        if (file.exists()) {
                            projectLocation = file.getPath();
                        }
                    }
                }
            }
        }
        // A header reference named "Aligned document" forces mode 4 whatever the caller passed, so
        // an existing aligned project reopens with both document rows.
        FileHeader header = projectFile.getHeader();
        Reference ref = null;
        if (header != null) {
            ref = header.getReference("Aligned document");
            if (ref != null) {
                mode = 4;
            }
        }
        this.mode = mode;
        // Scroll tab layout keeps the four tabs on one row; the custom tab UI is skipped when the
        // Nimbus look and feel is active.
        JTabbedPane jTab = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        if (!AppPreferences.laf.equals("Nimbus")) {
            KodoTabbedPaneUI ui = new KodoTabbedPaneUI();
            jTab.setUI(ui);
        }

        jPanel1 = new JPanel(); // Document Settings
        jPanel1.setOpaque(false);
        jPanel1.setLayout(new GridLayout(0, 2, 10, 10));

        orgPanel = new JPanel(); // Document to translate
        orgPanel.setOpaque(false);
        orgPanel.setLayout(new SpringLayout());
        orgPanel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));


        // The fixed preferred and maximum size stop long paths from widening the SpringLayout
        // column beyond 600 pixels.
        projectLocationBox = new JComboBox();
        projectLocationBox.setPreferredSize(new Dimension(600, 32));
        projectLocationBox.setMaximumSize(new Dimension(600, 32));

        // Earlier project locations are stored as one semicolon-separated preference string. Only
        // folders that still exist are offered, and only when a new project is being created.
        if (AppPreferences.projectLocations.length() > 0 && isNew) {
            String[] arr = AppPreferences.projectLocations.split(";");
            for (int i = 0; i < arr.length; i++) {
                String string = arr[i];
                if (string.length() > 0) {
                    File f = new File(string);
                    if (f.exists()) {
                        projectLocationBox.addItem(string);
                    }
                }
            }
        }

        projectLocationBox.setEditable(true);
        // The selection falls back in order: the open project's location, then the last used
        // location, then a Projects folder under the user's home. For example, with no project and
        // an empty preference, home /home/u gives /home/u/Projects. The box is editable, so the
        // text need not match a listed item.
        if (projectLocation != null && projectLocation.length() > 0) {
            projectLocationBox.setSelectedItem(projectLocation);
        } else if (AppPreferences.projectLocationDir.length() > 0) {
            projectLocationBox.setSelectedItem(AppPreferences.projectLocationDir);
        } else {
            String loc = System.getProperty("user.home") + AppPreferences.fs + "Projects";
            // When operatingSystem is 0 and a Documents folder exists in the home directory, the
            // default moves into Documents.
            if (AppPreferences.operatingSystem == 0) {
                String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                File f = new File(wloc);
                if (f.exists()) {
                    loc = wloc + AppPreferences.fs + "Projects";
                }
            }

            projectLocationBox.setSelectedItem(loc);
        }

        String plocation = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT LOCATION") + "...";
        JButton projectLocationButton = new KodoButton(plocation);
        projectLocationButton.setName("ProjectLocation");
        projectLocationButton.setBackground(topui.getMainPanelBackgroundColor());

        projectLocationButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        projectLocationButton.setHorizontalAlignment(JButton.LEFT);
        // Opens a folder chooser for the project location. The JavaFX DirectoryChooser is used
        // when JavaFX is ready, and the Swing JFileChooser otherwise.
        projectLocationButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (AppPreferences.isJavaFXReady()) {
                    // JavaFX choosers must run on the JavaFX application thread, so the dialog is
                    // shown through Platform.runLater with no owner window.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DirectoryChooser fileChooser = new DirectoryChooser();
                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT LOCATION"));
                                File f = new File(AppPreferences.projectLocationDir);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                                File file = fileChooser.showDialog(null);

                                if (file != null) {
                                    final String path = file.getPath();
                                    // The result comes back on the JavaFX thread, so the Swing
                                    // combo box is updated through invokeLater on the event
                                    // dispatch thread.
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            projectLocationBox.setSelectedItem(path);
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // Any exception from the JavaFX chooser is shown as a message on
                                // the Swing thread and leaves the current selection as it was.
                                final String s = ex.getMessage();

                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        JOptionPane.showMessageDialog(topui, s);
                                    }
                                });

                            }
                        }
                    });

                } else {
                    // Swing fallback; it starts in the last used location only if that is a
                    // folder. It is called on the event dispatch thread, so invokeLater here just
                    // defers the update.
                    JFileChooser jFileChooser = new JFileChooser();
                    jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                    jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT LOCATION"));
                    jFileChooser.setSelectedFile(new File(""));
                    File f = new File(AppPreferences.projectLocationDir);
                    if (f.isDirectory()) {
                        jFileChooser.setCurrentDirectory(f);
                    }
                    if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
                        File file = jFileChooser.getSelectedFile();
                        if (file != null) {
                            final String path = file.getPath();
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    projectLocationBox.setSelectedItem(path);
                                }
                            });
                        }
                    }
                }
            }
        });

        // Pre-filled with the folder name found above. It can be edited only for a new project,
        // because an existing project's folder name is fixed.
        fieldProjectName = new JTextField();
        if (projectName != null) {
            fieldProjectName.setText(projectName);
        }
        fieldProjectName.setName("ProjectName");
        fieldProjectName.setEnabled(isNew);
        fieldProjectName.setCaretPosition(0);
        fieldProjectName.setMargin(new Insets(0, 2, 0, 0));
        fieldProjectName.setFont(fieldProjectName.getFont().deriveFont(Font.BOLD));
        fieldProjectName.setPreferredSize(new Dimension(600, fieldProjectName.getPreferredSize().height));
        // On GTK the caret is given the text colour, so it stays visible in the bold field.
        if (AppPreferences.linuxGTK) {
            fieldProjectName.setCaretColor(fieldProjectName.getForeground());
        }
        String pname = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT NAME:");
        JLabel label = new JLabel(pname);
        label.setName("ProjectName");
        label.setHorizontalAlignment(JLabel.RIGHT);
        orgPanel.add(label);
        orgPanel.add(fieldProjectName);
        // Each orgPanel row is two cells, a label or button and its field, and the counter must
        // grow with every row.
        rows++;

        orgPanel.add(projectLocationButton);
        orgPanel.add(projectLocationBox);
        rows++;

        // Builds controls from the file's attributes in map order. Keys beginning with text: and
        // the date attribute are not shown.
        LinkedHashMap attr = projectFile.getAttributes();
        if (attr != null) {
            Set keys = attr.keySet();
            Iterator i = keys.iterator();
            while (i.hasNext()) {
                String name = (String) i.next();
                if (name.startsWith("text:") || name.equals("date")) {
                    continue;
                }
                String value = (String) attr.get(name);
                // The original attribute becomes the document path row in orgPanel, and in mode 4
                // also the second document row. In other modes it gets no control here, and
                // actionPerformed later sets it from the project name.
                if (name.equals("original")) {
                    if (mode == 0 || mode == 4 || mode == 5) {

                        ofield = new JTextField(value);
                        ofield.setCaretPosition(0);
                        ofield.setMargin(new Insets(0, 2, 0, 0));
                        ofield.setPreferredSize(new Dimension(600, 32));
                        ofield.setName(name);

                        String display;
                        // In mode 4 the button reads DOCUMENT 1, to pair with the DOCUMENT 2 row
                        // added below.
                        if (mode == 0 || mode == 5) {
                            display = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT") + "...";
                        } else {
                            display = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT 1") + "...";
                        }
                        JButton jb = new KodoButton(display);
                        jb.setBackground(topui.getMainPanelBackgroundColor());

                        jb.setForeground(new Color(AppPreferences.toolBarsForeground));
                        jb.setName(name);
                        jb.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET FILE PATH"));
                        jb.setHorizontalAlignment(JButton.LEFT);
                        jb.addActionListener(new ActionListener() {

                            public void actionPerformed(ActionEvent e) {
                                // When the folder box is ticked and the format is not the
                                // office-document entry, a whole folder is chosen through
                                // chooseFolder instead of a single file.
                                String sel = (String) combo9.getSelectedItem();
                                if (folderBox != null && folderBox.isSelected() && !sel.equals("LibreOffice Document")) {  // lots of source files in a folder
                                    chooseFolder();
                                    return;
                                }

                                // The JavaFX FileChooser has no format filters; the chosen file's
                                // format description is taken from combo9's current selection.
                                if (AppPreferences.isJavaFXReady()) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                FileChooser fileChooser = new FileChooser();
                                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE DOCUMENT"));

                                                File f = new File(AppPreferences.sourceFilesDirectory);
                                                if (f.isDirectory() && f.canRead()) {
                                                    fileChooser.setInitialDirectory(f);
                                                }
                                                File file = fileChooser.showOpenDialog(null);

                                                if (file != null) {
                                                    // selectSourceFile updates Swing fields and may
                                                    // close the dialog, so it is run on the event
                                                    // dispatch thread.
                                                    SwingUtilities.invokeLater(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            String desc = combo9.getSelectedItem().toString();
                                                            selectSourceFile(file, desc);
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                final String s = ex.getMessage();

                                                SwingUtilities.invokeLater(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        JOptionPane.showMessageDialog(topui, s);
                                                    }
                                                });
                                            }
                                        }
                                    });

                                } else {
                                    // In the Swing path, FileFilters installs a filter for each
                                    // format type with filterName preselected. The filter the user
                                    // leaves active becomes the format passed on.
                                    FileFilters filters = new FileFilters();
                                    String filterName = combo9.getSelectedItem().toString();
                                    JFileChooser jFileChooser = new JFileChooser();
                                    jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                                    filters.setFileFilters(FormatChooser.formatType, filterName, jFileChooser);
                                    jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE DOCUMENT"));
                                    File f = new File(AppPreferences.sourceFilesDirectory);
                                    if (f.isDirectory()) {
                                        jFileChooser.setCurrentDirectory(f);
                                    }
                                    if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
                                        FileFilter filter = jFileChooser.getFileFilter();
                                        String desc = filter.getDescription();
                                        // The generic accept-all filter is mapped to the Text
                                        // format name so that combo9 gets a real entry.
                                        if (desc.equals("All Files")) {
                                            desc = "Text";
                                        }
                                        File file = jFileChooser.getSelectedFile();
                                        selectSourceFile(file, desc);
                                    }
                                }
                            }
                        });
                        orgPanel.add(jb);
                        orgPanel.add(ofield);
                        rows++;

                        // The folder option exists only when a new project is created in mode 0,
                        // so folderBox and documentsFilterField stay null otherwise. Later code
                        // checks folderBox for null before use.
                        if (mode == 0 && isNewFile) {
                            folderBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE FOLDER WITH DOCUMENTS"));
                            folderBox.addItemListener(new ItemListener() {

                                // Ticking the box shows and enables the filter field and its
                                // label; unticking hides and disables them.
                                public void itemStateChanged(ItemEvent e) {
                                    if (e.getStateChange() == ItemEvent.SELECTED) {
                                        documentsFilterField.setEnabled(true);
                                        documentsFilterField.setVisible(true);
                                        filterLabel.setVisible(true);
                                    } else {
                                        documentsFilterField.setEnabled(false);
                                        documentsFilterField.setVisible(false);
                                        filterLabel.setVisible(false);
                                    }
                                }
                            });
                            folderBox.setName("TranslateFolder");
                            // An empty label fills the first column, so the checkbox lines up
                            // under the path fields and the two-column grid stays in step.
                            orgPanel.add(new JLabel());
                            orgPanel.add(folderBox);
                            rows++;
                            filterLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FILTER FILES (E.G. DOCX|XLSX):"));
                            orgPanel.add(filterLabel);
                            documentsFilterField = new JTextField();
                            documentsFilterField.setName("TextFieldFilterFiles");
                            // The box starts unticked, so the filter row starts hidden. It still
                            // counts as a grid row and keeps its cells in the layout.
                            if (!folderBox.isSelected()) {
                                documentsFilterField.setEnabled(false);
                                documentsFilterField.setVisible(false);
                                filterLabel.setVisible(false);
                            }
                            orgPanel.add(documentsFilterField);
                            rows++;
                        }
                    }
                    // Mode 4 adds a second document row. It is pre-filled from the href of the
                    // aligned-document reference's external file when the header has that
                    // reference.
                    if (mode == 4) {
                        ofield2 = new JTextField();
                        if (ref != null) {
                            String sref = ref.getExternalFile().getAttribute("href");
                            if (sref != null) {
                                ofield2.setText(sref);
                            }
                        }
                        ofield2.setCaretPosition(0);
                        ofield2.setMargin(new Insets(0, 2, 0, 0));
                        ofield2.setPreferredSize(new Dimension(600, 32));

                        // This button reuses the original attribute's name; it goes only into
                        // orgPanel, which actionPerformed does not walk for attributes.
                        JButton jb = new KodoButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT 2") + "...");
                        jb.setName(name);
                        jb.setHorizontalAlignment(JButton.LEFT);
                        jb.setBackground(topui.getMainPanelBackgroundColor());
                        jb.setForeground(new Color(AppPreferences.toolBarsForeground));
                        jb.addActionListener(new ActionListener() {

                            public void actionPerformed(ActionEvent e) {
                                // Same JavaFX and Swing split as the first document button, but
                                // the chosen path is only written into ofield2. No format or
                                // project name is derived from it.
                                if (AppPreferences.isJavaFXReady()) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                FileChooser fileChooser = new FileChooser();
                                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A TARGET DOCUMENT"));

                                                File f = new File(AppPreferences.sourceFilesDirectory);
                                                if (f.isDirectory() && f.canRead()) {
                                                    fileChooser.setInitialDirectory(f);
                                                }
                                                File file = fileChooser.showOpenDialog(null);

                                                if (file != null) {
                                                    final String path = file.getPath();
                                                    SwingUtilities.invokeLater(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            ofield2.setText(path);
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                final String s = ex.getMessage();
                                                SwingUtilities.invokeLater(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        JOptionPane.showMessageDialog(topui, s);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } else {
                                    FileFilters filters = new FileFilters();
                                    String filterName = combo9.getSelectedItem().toString();
                                    JFileChooser jFileChooser = new JFileChooser();
                                    jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                                    filters.setFileFilters(FormatChooser.formatType, filterName, jFileChooser);
                                    jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A TARGET DOCUMENT"));
                                    jFileChooser.setSelectedFile(new File(""));
                                    File f = new File(AppPreferences.sourceFilesDirectory);
                                    if (f.isDirectory()) {
                                        jFileChooser.setCurrentDirectory(f);
                                    }
                                    if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
                                        FileFilter filter = jFileChooser.getFileFilter();
                                        String desc = filter.getDescription();
                                        if (desc.equals("All Files")) {
                                            desc = "Text";
                                        }
                                        File file = jFileChooser.getSelectedFile();
                                        // Only an existing regular file is accepted; the Swing
                                        // chooser is limited to files anyway.
                                        if (file.isFile()) {
                                            file.getName();
                                            String path = file.getPath();
                                            ofield2.setText(path);
                                        }
                                    }
                                }
                            }
                        });
                        orgPanel.add(jb);
                        orgPanel.add(ofield2);
                        rows++;
                    }
                } else {

                    // tool-id gets no control; actionPerformed sets it for new projects.
                    if (name.equals("tool-id")) {
                        continue;
                    }
                    // Source language row. The label has a blue left, top and bottom border, and
                    // clicking it swaps the two language selections.
                    if (name.equals("source-language")) {
                        String display = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SOURCE-LANGUAGE:");
                        label = new JLabel(display);
                        label.setHorizontalAlignment(JLabel.RIGHT);
                        label.setName(name);
                        label.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH LANGUAGES"));
                        label.addMouseListener(new MouseAdapter() {

                            @Override
                            public void mouseClicked(MouseEvent e) {
                                // The swap runs only when both combos have a selection. combo2 is
                                // created when the target-language attribute is reached; if that
                                // attribute is absent, it stays null.
                                String src = (String) combo1.getSelectedItem();
                                String trg = (String) combo2.getSelectedItem();
                                if (src != null && trg != null) {
                                    combo1.setSelectedItem(trg);
                                    combo2.setSelectedItem(src);
                                }
                            }

                        });
                        label.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.blue));
                        label.setFont(label.getFont().deriveFont(Font.BOLD));

                        // The combo lists display names. A stored code such as en-US is shown by
                        // the name LanguageCodes.getName returns, and a code it does not know is
                        // shown as it stands.
                        String[] langs = LanguageCodes.getNames();
                        combo1 = new JComboBox(langs);
                        combo1.setEditable(true);
                        Font cfont = combo1.getFont();
                        float fsize = cfont.getSize2D();
                        if (fsize < 12) {
                            combo1.setFont(cfont.deriveFont(12.0F));
                        }
                        String val = LanguageCodes.getName(value);
                        if (val != null) {
                            combo1.setSelectedItem(val);
                        } else {
                            combo1.setSelectedItem(value);
                        }

                        // For an existing project with a language already set, the combo is
                        // disabled, except when project.mode is 3. actionPerformed skips disabled
                        // controls, so the stored code is kept.
                        if (!(isNew || value.length() <= 0 || project.mode == 3)) {
                            combo1.setEnabled(false);
                        }

                        jPanel1.add(label);
                        jPanel1.add(combo1);

                    } else if (name.equals("target-language")) {
                        String display = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET-LANGUAGE:");
                        label = new JLabel(display);

                        // Target language row, drawn the same way as the source row but with a red
                        // border.
                        label.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.red));
                        label.setHorizontalAlignment(JLabel.RIGHT);
                        label.setName(name);
                        label.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH LANGUAGES"));
                        label.addMouseListener(new MouseAdapter() {

                            @Override
                            public void mouseClicked(MouseEvent e) {
                                String src = (String) combo1.getSelectedItem();
                                String trg = (String) combo2.getSelectedItem();
                                if (src != null && trg != null) {
                                    combo1.setSelectedItem(trg);
                                    combo2.setSelectedItem(src);
                                }
                            }
                        });

                        label.setFont(label.getFont().deriveFont(Font.BOLD));
                        String[] langs = LanguageCodes.getNames();
                        combo2 = new JComboBox(langs);
                        combo2.setEditable(true);
                        Font cfont = combo2.getFont();
                        float fsize = cfont.getSize2D();
                        if (fsize < 12) {
                            combo2.setFont(cfont.deriveFont(12.0F));
                        }
                        String val = LanguageCodes.getName(value);
                        if (val != null) {
                            combo2.setSelectedItem(val);
                        } else {
                            combo2.setSelectedItem(value);
                        }

                        // Same lock rule as the source language: it can be edited when the project
                        // is new, when the value is empty, or when project.mode is 3.
                        if (!(isNew || value.length() <= 0 || project.mode == 3)) {
                            combo2.setEnabled(false);
                        }

                        jPanel1.add(label);
                        jPanel1.add(combo2);

                    } else if (name.equals("datatype")) {
                        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FILE-TYPE:"));
                        label.setHorizontalAlignment(JLabel.RIGHT);
                        label.setName(name);
                        label.setFont(label.getFont().deriveFont(Font.BOLD));
                        combo9 = new JComboBox();
                        combo9.setMaximumRowCount(12);
                        combo9.setEditable(false);
                        Font cfont = combo9.getFont();
                        float fsize = cfont.getSize2D();
                        if (fsize < 12) {
                            combo9.setFont(cfont.deriveFont(12.0F));
                        }
                        for (int j = 0; j < FormatChooser.formatType.length; j++) {
                            String string = FormatChooser.formatType[j];
                            combo9.addItem(string);
                        }
                        if (withLibreOffce && mode != 4 && mode != 3) {
                            combo9.addItem("LibreOffice Document");
                            // A stored datatype of x-auto with the office-document entry offered
                            // switches the dialog into mode 5.
                            if (value != null && value.equals("x-auto")) {
                                mode = 5;
                            }
                        }

                        // Decides the selection and whether the row is shown. Mode 2 selects the
                        // last format type, mode 3 hides the row, mode 5 selects the
                        // office-document entry, an empty or x-auto value selects the last used
                        // format, and any other value is mapped through
                        // FormatChooser.getFormatType.
                        boolean definedType = true;
                        if (mode == 2) {
                            int k = FormatChooser.formatType.length - 1;
                            String v = FormatChooser.formatType[k];
                            combo9.setSelectedItem(v);
                        } else if (mode == 3) {
                            definedType = false;
                        } else if (mode == 5) {
                            combo9.setSelectedItem("LibreOffice Document");
                        } else if (value == null || value.length() == 0 || value.equals("x-auto")) {
                            String val = AppPreferences.format;
                            combo9.setSelectedItem(val);
                        } else {
                            // A mapped type that combo9 does not list hides the row. Because
                            // actionPerformed then never sees the combo, the datatype attribute is
                            // left as stored.
                            String val = FormatChooser.getFormatType(value);
                            int count = combo9.getItemCount();
                            boolean foundType = false;
                            for (int j = 0; j < count; j++) {
                                String s = (String) combo9.getItemAt(j);
                                if (s.equals(val)) {
                                    foundType = true;
                                    break;
                                }
                            }
                            definedType = foundType;
                            combo9.setSelectedItem(val);
                        }
                        if (definedType) {
                            jPanel1.add(label);
                            jPanel1.add(combo9);
                        }
                    } else if (!name.startsWith("filter:")) {
                        label = new JLabel();
                        label.setHorizontalAlignment(JLabel.RIGHT);
                        label.setText(name);
                        label.setName(name);
                        label.setFont(label.getFont().deriveFont(Font.BOLD));
                        JTextField field = new JTextField(value);
                        field.setCaretPosition(0);
                        field.setMargin(new Insets(0, 2, 0, 0));
                        field.setFont(field.getFont().deriveFont(Font.BOLD));
                        field.setPreferredSize(new Dimension(210, 24));

                        jPanel1.add(label);
                        jPanel1.add(field);
                    }
                }
            }

            // The segmentation choice appears for a new aligned project or in mode 5, both reached
            // only through the original attribute's processing above.
            if ((isNew && mode == 4) || mode == 5) {
                String display = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTATION") + ":";
                label = new JLabel(display);
                label.setHorizontalAlignment(JLabel.RIGHT);
                label.setFont(label.getFont().deriveFont(Font.BOLD));
                String[] types = {ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROGRESSIVE SEGMENTATION"),
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-SEGMENTATION")};

                combo8 = new JComboBox(types);
                combo8.setEditable(false);
                Font cfont = combo8.getFont();
                float fsize = cfont.getSize2D();
                if (fsize < 12) {
                    combo8.setFont(cfont.deriveFont(12.0F));
                }
                // Index 1 is the auto-segmentation entry, so it is the default. actionPerformed
                // maps index 0 to project.mode 0 and index 1 to project.mode 1.
                combo8.setSelectedIndex(1);
                jPanel1.add(label);
                jPanel1.add(combo8);
            }
        }

        // The filter tab's grid starts empty; the tab change listener fills it when the tab is
        // selected.
        JPanel jPanelFilter = new JPanel();
        jPanelFilter.setOpaque(false);
        jPanelFilter.setBorder(new EmptyBorder(new Insets(10, 0, 5, 0)));

        filterPanel = new JPanel();
        filterPanel.setOpaque(false);
        filterPanel.setLayout(new GridLayout(0, 2, 5, 5));
        jPanelFilter.add(filterPanel);

        // Project properties panel
        JPanel jPanel0 = new JPanel();
        jPanel0.setOpaque(false);
        jPanel0.setBorder(new EmptyBorder(new Insets(10, 0, 5, 0)));

        // The name is set so the panel can be found by name.
        propsPanel = new JPanel();
        propsPanel.setName("ProjectProperties");
        propsPanel.setOpaque(false);
        propsPanel.setLayout(new GridLayout(0, 2, 5, 5));

        jPanel0.add(propsPanel);

        // Uses the project's own segment attributes when it has any. Otherwise it builds four
        // default names from preferences, and segAttrsSet records which case applied.
        segAttrs = topui.getProjectView().getProject().getSegmentAttributes();
        if (segAttrs == null || segAttrs.size() == 0) {
            segAttrsSet = false;
            segAttrs = new LinkedHashMap(4);
            // Preference entries are split on semicolons, with spaces and colons removed. For
            // example, "Due date:;Client" gives the keys Duedate and Client, each with an empty
            // value.
            String at[] = AppPreferences.segmentAttributes.split(";");
            if (at != null) {
                for (int i = 0; i < at.length; i++) {
                    String string = at[i];
                    if (string.length() > 0) {
                        if (string.indexOf(' ') != -1) {
                            string = string.replace(" ", "");
                        }
                        if (string.indexOf(':') != -1) {
                            string = string.replace(":", "");
                        }

                        segAttrs.put(string, "");
                    }
                }
            }
            // The defaults are padded in order to four where possible: Project if the map is
            // empty, then the database field column name if one is set, then Client, then
            // Property. Starting from one key, Project, this adds the field column (when set),
            // Client and Property. A key that is already present does not grow the map, so fewer
            // than four can result.
            if (segAttrs.size() < 1) {
                segAttrs.put("Project", "");
            }

            if (segAttrs.size() < 2) {
                if (AppPreferences.dbFieldCol.length() > 0) {
                    segAttrs.put(AppPreferences.dbFieldCol, "");
                }
            }

            if (segAttrs.size() < 3) {
                segAttrs.put("Client", "");
            }

            if (segAttrs.size() < 4) {
                segAttrs.put("Property", "");
            }
        }

        // Each attribute becomes a name button followed by an editor in propsPanel.
        // setSegmentAttributes later depends on this button-then-editor order.
        Iterator it = segAttrs.keySet().iterator();
        while (it.hasNext()) {
            String n = (String) it.next();
            String v = (String) segAttrs.get(n);
            JComboBox box = null;
            JTextField field = null;
            // The property named after the database field column gets an editable combo of known
            // subjects. Names are compared without regard to case.
            if (n.equalsIgnoreCase(AppPreferences.dbFieldCol)) {
                List subjects = Project.getSubjectList();
                if (subjects != null && subjects.size() > 0) {
                    Object o[] = subjects.toArray();
                    box = new JComboBox(o);
                    box.setEditable(true);
                    // A blank first item lets the property be left empty. The stored value is
                    // selected only if it matches a listed subject without regard to case,
                    // otherwise the blank stays selected.
                    box.insertItemAt("", 0);
                    box.setSelectedIndex(0);
                    box.setPreferredSize(new Dimension(250, box.getPreferredSize().height));
                    for (int i = 0; i < o.length; i++) {
                        String s = o[i].toString();
                        if (s.equalsIgnoreCase(v)) {
                            box.setSelectedItem(v);
                            break;
                        }
                    }
                } else {
                    // With no subject list, an empty editable combo still shows the stored value
                    // as typed text.
                    box = new JComboBox();
                    box.setEditable(true);
                    box.setSelectedItem(v);
                }
            } else if (n.equalsIgnoreCase(AppPreferences.dbClientCol)) {
                List cilents = Project.getClientList();
                if (cilents != null && cilents.size() > 0) {
                    Object o[] = cilents.toArray();
                    box = new JComboBox(o);
                    box.setEditable(true);
                    box.insertItemAt("", 0);
                    box.setSelectedIndex(0);
                    box.setPreferredSize(new Dimension(250, box.getPreferredSize().height));
                    for (int i = 0; i < o.length; i++) {
                        String s = o[i].toString();
                        if (s.equalsIgnoreCase(v)) {
                            box.setSelectedItem(v);
                            break;
                        }
                    }
                } else {
                    box = new JComboBox();
                    box.setEditable(true);
                    box.setSelectedItem(v);
                }
            } else {
                field = new JTextField(v);
                field.setCaretPosition(0);
                field.setMargin(new Insets(0, 2, 0, 0));
                field.setFont(field.getFont().deriveFont(Font.BOLD));
                field.setPreferredSize(new Dimension(250, field.getPreferredSize().height));
            }
            JButton jb = new JButton();
            jb.setPreferredSize(new Dimension(250, jb.getPreferredSize().height));
            // The button shows the name with its first letter upper-cased, for example client
            // becomes Client. The exact name is kept in the component name, which
            // setSegmentAttributes reads.
            String display = n.substring(0, 1).toUpperCase() + n.substring(1);
            jb.setText(display);
            jb.setName(n);
            jb.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SET A PROPERTY NAME"));
            jb.setHorizontalAlignment(JButton.LEFT);
            // Clicking a name button lets the user rename the property. An empty or cancelled
            // input keeps the old name, and the new name is stored both as the text and as the
            // component name.
            jb.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    JButton button = (JButton) e.getSource();
                    String org = button.getName();
                    String n = JOptionPane.showInputDialog(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET A PROPERTY NAME:"), org);
                    if (n != null && n.length() > 0) {
                        String display = n.substring(0, 1).toUpperCase() + n.substring(1);
                        button.setText(display);
                        button.setName(n);
                    }

                }
            });

            propsPanel.add(jb);

            if (field != null) {
                propsPanel.add(field);
            } else {
                propsPanel.add(box);
            }
        }

        // Project memory and glossary
        JPanel resPanel = new JPanel();
        resPanel.setOpaque(false);
        resPanel.setLayout(new SpringLayout());
        resPanel.setBorder(new EmptyBorder(new Insets(10, 10, 0, 0)));

        // The memory is created now so its settings can be changed before the project exists.
        projectTM = topui.getMemoryView().newProjectMemory();
        JButton memPRButton = new JButton("");
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_SETTINGS, memPRButton.getFont().getSize() + 4, memPRButton.getForeground());
        memPRButton.setIcon(ficon);
        memPRButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // After the settings dialog, the chosen memory options are copied into the
                // preference statics for project memories.
                projectTM.showStartDialog(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW PROJECT MEMORY"));
                AppPreferences.forSegmentsMemoryPR = projectTM.getSegmentsMode();
                AppPreferences.forTermsMemoryPR = projectTM.getTermsMode();
                AppPreferences.termsCheckMemoryPR = projectTM.getTermsCheck();
                AppPreferences.duplicatesMemoryPR = projectTM.getDuplicatesMode();
                AppPreferences.priorityMemoryPR = projectTM.getPriority();
                AppPreferences.matchCaseMemoryPR = projectTM.getCaseMatch();
                AppPreferences.exactGreedyMatchMemoryPR = projectTM.isGreedyMatching();

            }
        });

        newMemBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT MEMORY"));
        // For a new project both boxes start from the saved preferences; when editing, they start
        // unticked.
        if (isNew) {
            newMemBox.setSelected(AppPreferences.projectTMX);
        }

        newMemBox.setOpaque(false);
        resPanel.add(newMemBox);
        resPanel.add(memPRButton);
        newGlossaryBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT GLOSSARY"));
        if (isNew) {
            newGlossaryBox.setSelected(AppPreferences.projectGlossary);
        }
        resPanel.add(newGlossaryBox);
        // The pencil label fills the fourth cell, because makeCompactGrid needs all four cells of
        // the 2 by 2 grid present.
        JLabel lab = new JLabel("");
        ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, lab.getFont().getSize() + 4, lab.getForeground());
        lab.setIcon(ficon);
        resPanel.add(lab);

        // buttons
        jButton1 = new KodoButton();
        if (isNew) {
            jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FINISH"));
        } else {
            jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        }

        jButton1.setBackground(topui.getMainPanelBackgroundColor());

        jButton1.setForeground(new Color(AppPreferences.toolBarsForeground));
        jButton1.setPreferredSize(new Dimension(100, 28));
        // Both buttons are handled by this dialog's actionPerformed.
        jButton1.addActionListener(this);
        jButton2 = new KodoButton();
        jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton2.setBackground(topui.getMainPanelBackgroundColor());
        jButton2.setForeground(new Color(AppPreferences.toolBarsForeground));
        jButton2.setPreferredSize(new Dimension(100, 28));
        jButton2.addActionListener(this);

        JPanel docPanel = new JPanel();
        docPanel.setOpaque(false);
        docPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        // The large bottom inset leaves room under the settings grid so the tab keeps its height.
        docPanel.setBorder(new EmptyBorder(new Insets(10, 0, 90, 0)));

        docPanel.add(jPanel1);
        // Tab order matters: the listener below treats index 3 as the filter options tab.
        jTab.add(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT SETTING"), docPanel);
        jTab.add(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY AND GLOSSARY"), resPanel);
        jTab.add(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT PROPERTIES"), jPanel0);
        jTab.add(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FILTER OPTIONS"), jPanelFilter);

        // Each time the filter tab is selected, its grid is cleared and rebuilt from the filter:
        // entries. For a new project these come from the format chosen in combo9; otherwise they
        // come from the file's attributes. Changing the format and returning to the tab therefore
        // shows that format's options, and values typed earlier are lost.
        jTab.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {

                if (e.getSource() instanceof JTabbedPane) {
                    JTabbedPane pane = (JTabbedPane) e.getSource();
                    int i = pane.getSelectedIndex();
                    if (i == 3) {
                        if (filterPanel.getComponentCount() > 0) {
                            filterPanel.removeAll();
                        }
                        Map options;
                        if (isNewFile) {
                            String s = combo9.getSelectedItem().toString();
                            options = FormatChooser.getFilterOptions(s);
                        } else {
                            options = projectFile.getAttributes();
                        }
                        if (options != null && !options.isEmpty()) {
                            Iterator it = options.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry entry = (Map.Entry) it.next();
                                String key = entry.getKey().toString();
                                // Only keys beginning with filter: become rows. Known keys get
                                // translated labels, and others show the raw key.
                                if (key.startsWith("filter:")) {
                                    String labelText;
                                    boolean autocad = false;
                                    boolean checkbox = false;
                                    if (key.equals("filter:ImportSourceColumn")) {
                                        labelText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT SOURCE COLUMN")+":";
                                    } else if (key.equals("filter:ExportColumn")) {
                                        labelText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT COLUMN")+":";
                                    } else if (key.equals("filter:ImportTargetColumn")) {
                                        labelText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT TARGET COLUMN")+":";
                                    } else if (key.equals("filter:ImportNotesColumn")) {
                                        labelText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT NOTES COLUMN")+":";
                                    } else if (key.equals("filter:NoSegmentation")) {
                                        labelText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO SEGMENATION IN CELLS");
                                        checkbox = true;
                                    } else if (key.equals("filter:Layers")) {
                                        labelText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FILTER LAYERS") + "...";
                                        autocad = true;
                                    } else {
                                        labelText = key;
                                    }
                                    // The no-segmentation option is a label named after the key
                                    // followed by a checkbox. setDocumentFilter reads it back
                                    // through the label's name.
                                    if (checkbox) {
                                        // The NoSegmentation option value is read from its text
                                        // form, so a Boolean or a string value both work.
                                        boolean val = Boolean.parseBoolean(entry.getValue().toString());
                                        JCheckBox jbox = new JCheckBox(labelText, val);
                                        JLabel label = new JLabel();
                                        label.setName(key);
                                        filterPanel.add(label);
                                        filterPanel.add(jbox);
                                    } else {
                                        String val = entry.getValue().toString();
                                        // The layers option uses a button instead of a label. It
                                        // reads the first document path from ofield and, if that
                                        // file exists, lets AutoCadDocument filter its layers.
                                        if (autocad) {
                                            JButton button = new JButton(labelText);
                                            button.addActionListener(new ActionListener() {
                                                @Override
                                                public void actionPerformed(ActionEvent e) {
                                                    String p = ofield.getText();
                                                    File file = new File(p);
                                                    if (file.exists() && file.isFile()) {
                                                        AutoCadDocument doc = new AutoCadDocument();
                                                        doc.filterLayers(file);
                                                        String layers = doc.getFilteredLayers();
                                                        if (layers != null && layers.length() > 0) {
                                                            // Writes the result into component 1 of the grid,
                                                            // the field next to the first row. It is the layers
                                                            // field only when the layers option is the first
                                                            // filter entry.
                                                            JTextField field = (JTextField) filterPanel.getComponent(1);
                                                            field.setText(layers);
                                                        }
                                                    }
                                                }
                                            });
                                            button.setName(key);
                                            filterPanel.add(button);
                                        } else {
                                            JLabel label = new JLabel(labelText);
                                            label.setName(key);
                                            label.setHorizontalAlignment(JLabel.RIGHT);
                                            filterPanel.add(label);
                                        }
                                        // Every non-checkbox option gets a text field right after
                                        // its label or button, which keeps the pairs that
                                        // setDocumentFilter expects.
                                        JTextField field = new JTextField(val);
                                        field.setCaretPosition(0);
                                        field.setMargin(new Insets(0, 2, 0, 0));
                                        field.setFont(field.getFont().deriveFont(Font.BOLD));
                                        field.setPreferredSize(new Dimension(250, 32));

                                        filterPanel.add(field);
                                    }

                                }
                            }
                        }
                        // Components were added to a visible panel, so it must be revalidated and
                        // repainted for the new rows to show.
                        filterPanel.revalidate();
                        filterPanel.repaint();

                    }
                }
            }
        });


        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new FlowLayout());
        buttonsPanel.setBorder(new EmptyBorder(new Insets(0, 0, 5, 0)));
        // Cancel is placed before the confirm button.
        buttonsPanel.add(jButton2);
        buttonsPanel.add(jButton1);

        GridPanel con = new GridPanel();
        con.setLayout(new BorderLayout());
        setContentPane(con);
        con.setBorder(new EmptyBorder(new Insets(10, 10, 0, 10)));

        // Both branches lay out orgPanel as rows by 2 with the same spacing; rows must equal the
        // number of component pairs added.
        if (mode == 4) {
            UITools.makeCompactGrid(orgPanel, rows, 2,
                    0, 0, 10, 10);
        } else {
            UITools.makeCompactGrid(orgPanel, rows, 2,
                    0, 0, 10, 10);
        }
        UITools.makeCompactGrid(resPanel, 2, 2,
                0, 0, 5, 5);

        con.add(orgPanel, BorderLayout.NORTH);
        con.add(jTab, BorderLayout.CENTER);
        con.add(buttonsPanel, BorderLayout.SOUTH);

        // Enter clicks the confirm button and Escape cancels, from any focused child of the
        // content pane.
        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {

            public void actionPerformed(ActionEvent evt) {
                jButton1.doClick();
            }

        });
        con.getActionMap().put("ESC", new AbstractAction("ESC") {

            public void actionPerformed(ActionEvent evt) {
                cancelled = true;
                closeDialog();
            }

        });

        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        // Closing the window counts as cancelling.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent evt) {
                cancelled = true;
                closeDialog();
            }
        });

        // pack sizes the dialog to its contents, and setResizable(false) keeps that size. Focus
        // starts in the project name field.
        pack();
        fieldProjectName.requestFocusInWindow();
    }

    /**
     * Hides and disposes the dialog, which ends the modal wait in the caller's setVisible.
     */
    void closeDialog() {
        setVisible(false);
        dispose();
    }

    /**
     * For the confirm button, this checks the name and location, then writes project and file
     * settings in a fixed order. Any failed check shows a message and returns with the dialog
     * still open. Some preference and project changes may already have been made by then, because
     * attributes are set before the later checks.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jButton1) {
            String proName = fieldProjectName.getText();
            Object item = projectLocationBox.getSelectedItem();
            // A name made only of spaces is rejected, and so is a location that is null or blank
            // after trimming.
            if (proName.trim().length() == 0) {
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO PROJECT NAME!"));
                return;
            }
            if (item == null) {
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO PROJECT LOCATION!"));
                return;
            }
            String proLocation = item.toString().trim();
            if (proLocation.length() == 0) {
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO PROJECT LOCATION!"));
                return;
            }

            // New project names may not contain the listed path characters, control characters
            // below 32, or characters from 127 to 159. For example, "a:b" is rejected at the
            // colon, while accented letters from 160 up pass.
            if (isNewFile) {
                String invalidChars = "\\/:*?\"<>|";
                char chars[] = proName.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    if (invalidChars.indexOf(chars[i]) >= 0 || (chars[i] < 32) || (chars[i] > 126 && chars[i] < 160)) {
                        JOptionPane.showMessageDialog(topui, "Invalid character in the Project name: " + chars[i]);
                        return;
                    }
                }

                // In document modes, legacy .doc, .ppt and .xls paths are refused with a request
                // to convert them to the newer formats. A valid path becomes the original
                // attribute. In the other modes, the project name is used as original.
                if (mode == 0 || mode == 4 || mode == 5) {
                    String org = ofield.getText().toLowerCase();
                    if (org.endsWith(".doc")) {
                        JOptionPane.showMessageDialog(topui, "Please save this MS Word .doc file in the new MS Word .docx format and create the project again.");
                        return;
                    } else if (org.endsWith(".ppt")) {
                        JOptionPane.showMessageDialog(topui, "Please save this MS PowerPoint .ppt file in the new MS PowerPoint .pptx format and create the project again.");
                        return;
                    } else if (org.endsWith(".xls")) {
                        JOptionPane.showMessageDialog(topui, "Please save this MS Excel .xls file in the new MS Excel .xlsx format and create the project again.");
                        return;
                    }
                    projectFile.setAttribute("original", ofield.getText());
                } else {
                    projectFile.setAttribute("original", fieldProjectName.getText());
                }

                // An existing location is remembered in the list of recent locations, which holds
                // at most six semicolon-separated entries and is checked without regard to case.
                // With fewer than six entries, a new one is put in front. With six, the last entry
                // is cut off at the final semicolon before the new one goes in front.
                File f = new File(proLocation);
                if (f.exists()) {
                    AppPreferences.projectLocationDir = proLocation;
                    if (AppPreferences.projectLocations.length() == 0) {
                        AppPreferences.projectLocations = proLocation;
                    } else {
                        boolean b = false;
                        String[] arr = AppPreferences.projectLocations.split(";");

                        for (int i = 0; i < arr.length; i++) {
                            String string = arr[i];
                            if (string.equalsIgnoreCase(proLocation)) {
                                b = true;
                                break;
                            }
                        }
                        if (!b) {
                            if (arr.length < 6) {
                                AppPreferences.projectLocations = proLocation + ";" + AppPreferences.projectLocations;
                            } else {
                                int fi = AppPreferences.projectLocations.lastIndexOf(';');
                                if (fi != -1) {
                                    AppPreferences.projectLocations = AppPreferences.projectLocations.substring(0, fi);
                                    AppPreferences.projectLocations = proLocation + ";" + AppPreferences.projectLocations;
                                }
                            }
                        }
                    }
                }
                // A file separator is appended when needed, so the project directory becomes
                // location plus separator plus name, for example /home/u/Projects/Book.
                if (!proLocation.endsWith(AppPreferences.fs)) {
                    proLocation = proLocation + AppPreferences.fs;
                }

                AppPreferences.projectDirectory = proLocation + fieldProjectName.getText();
            }
            // Set when the chosen format name starts with Image. For document modes it later
            // forces project.mode 2.
            boolean image = false;
            // Walks jPanel1 in pairs: a named label or button, then its control. The label's name
            // is the attribute key and the control gives the value. Disabled controls yield no
            // value, so those attributes keep their stored values.
            Component c[] = jPanel1.getComponents();
            for (int i = 0; i < c.length; i++) {
                String type = null;
                String value = null;
                if (c[i] instanceof JLabel) {
                    JLabel lab = (JLabel) c[i];
                    type = lab.getName();
                    i++;
                } else if (c[i] instanceof JButton) {
                    JButton but = (JButton) c[i];
                    type = but.getName();
                    i++;
                }
                int selection = -1;
                if (c[i] instanceof JTextField) {
                    JTextField field = (JTextField) c[i];
                    if (field.isEnabled()) {
                        value = field.getText();
                    }
                } else if (c[i] instanceof JComboBox) {
                    JComboBox field = (JComboBox) c[i];
                    if (field.isEnabled()) {
                        value = (String) field.getSelectedItem();
                        selection = field.getSelectedIndex();
                    }
                }
                if (type != null && value != null) {
                    // The office-document entry is stored as x-openoffice and switches the dialog
                    // to mode 5. Other format names are saved as the last used format and turned
                    // into a datatype by FormatChooser.getDataType.
                    if (type.equals("datatype")) {
                        if (value.equals("LibreOffice Document")) {
                            value = "x-openoffice";
                            mode = 5;
                        } else {
                            if (value.startsWith("Image")) {
                                image = true;
                            }
                            AppPreferences.format = value;
                            value = FormatChooser.getDataType(value);
                            // A datatype of x-po marks both the project and its XLIFF as PO and
                            // asks XMLHelper to show custom tags.
                            if (value.equals("x-po")) {
                                project.poFile = true;
                                XLIFF xlf = project.getXLIFF();
                                xlf.isPO = true;
                                XMLHelper.showCustomTags();
                            }
                        }
                        projectFile.setAttribute(type, value);
                    } else if (type.equals("source-language")) {
                        // A language display name is stored as its code when LanguageCodes knows
                        // it; typed text that is not a known name is stored as entered.
                        String val = LanguageCodes.getCode(value);
                        if (val != null) {
                            projectFile.setAttribute(type, val);
                        } else {
                            projectFile.setAttribute(type, value);
                        }
                    } else if (type.equals("target-language")) {
                        String val = LanguageCodes.getCode(value);
                        if (val != null) {
                            projectFile.setAttribute(type, val);
                        } else {
                            projectFile.setAttribute(type, value);
                        }
                    } else {
                        projectFile.setAttribute(type, value);
                    }
                }
            }
            // A new project gets its current phase set and a tool-id: the office-document variant
            // in mode 5, the plain one otherwise. Mode 5 also turns on the project's
            // office-document mode.
            if (isNewFile) {
                projectFile.setCurrentPhase("Review");
                if (mode == 5) {
                    project.setLibreOfficeMode(1);
                    projectFile.setAttribute("tool-id", "CafeTran-LibreOffice");
                } else {
                    projectFile.setAttribute("tool-id", "CafeTran");
                }

                // Mode 3 has no format row, so its datatype is set directly to plaintext here;
                // later in this method it is replaced with x-clipboard.
                if (mode == 3) {
                    projectFile.setAttribute("datatype", "plaintext");
                }
            }

            // The checks below run after attributes were written, so an empty original, source
            // language or datatype stops the confirm but leaves what was already set.
            String val = projectFile.getAttribute("original");
            if (val.length() == 0) {
                if (folderBox != null && folderBox.isSelected()) {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE SOURCE DOCUMENTS FOLDER"));
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE DOCUMENT"));
                }

                return;
            }

            val = projectFile.getAttribute("source-language");
            if (val.length() == 0) {
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A SOURCE LANGUAGE"));
                return;
            } else {
                // The source language is remembered as the last used source language.
                if (!val.equals(AppPreferences.fileSLang)) {
                    AppPreferences.fileSLang = val;
                }
            }

            // Moves the segmentation rules onto the source language. When the rules have changed
            // and reload by name, the language pattern is always set. Otherwise it is set only
            // when the rules' current language differs.
            Segmentation seg = topui.getSegmentation();
            if (seg != null) {
                boolean loaded = false;
                if (seg.segmenationChanged()) {
                    String name = seg.getName();
                    if (name != null) {
                        loaded = seg.load(name);
                    }
                }
                if (loaded) {
                    seg.setLanguagePattern(val);
                } else {
                    String l = seg.getLanguageCode();
                    if (l != null && !l.equals(val)) {
                        seg.setLanguagePattern(val);
                    }
                }
            }

            val = projectFile.getAttribute("datatype");
            if (val.length() == 0) {
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET A DATATYPE"));
                return;
            }
            // An empty target language blocks confirmation only when the project's XLIFF is marked
            // as unknown. A non-empty one is saved as the last used target language.
            val = projectFile.getAttribute("target-language");
            if (val == null || val.length() == 0) {
                XLIFF xlf = project.getXLIFF();
                if (xlf.isUnknownXLIFF) {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT A TARGET LANGUAGE"));
                    return;
                }
            } else {
                AppPreferences.fileTLang = val;
            }

            val = projectFile.getAttribute("tool-id");
            if (val != null && val.length() > 0) {
                AppPreferences.tool = val;
            }

            // This local variable refers to the project view's current project and hides the field
            // for the rest of the method.
            Project project = topui.getProjectView().getProject();
            if (isNewFile) {
                // In document modes the project mode comes from the image flag or the segmentation
                // choice. Without the segmentation combo it defaults to 1. An aligned project also
                // records the second document path when one was given.
                if (mode == 0 || mode == 4 || mode == 5) {
                    if (image) {
                        project.mode = 2;
                    } else {
                        if (combo8 != null) {
                            int i = combo8.getSelectedIndex();
                            if (i == 0) {
                                project.mode = 0;
                            } else if (i == 1) {
                                project.mode = 1;
                            }
                        } else {
                            project.mode = 1;
                        }

                        if (mode == 4) {
                            String aref = ofield2.getText();
                            if (aref.length() > 0) {
                                project.align = true;
                                AppPreferences.alignedFile = aref;
                            }
                        }
                    }
                } else if (mode == 2) {
                    project.mode = 2;
                } else if (mode == 3) {
                    project.mode = 3;
                    projectFile.setAttribute("datatype", "x-clipboard");
                }

                // With the folder box ticked, a non-empty filter text such as DOCX|XLSX is passed
                // to the project to limit which files in the folder are used.
                if (folderBox != null && folderBox.isSelected() && documentsFilterField != null) {
                    String s = documentsFilterField.getText();
                    if (s.length() > 0) {
                        project.createFilesFilter(s);
                    }
                }
                // Filter options and the memory and glossary choices are saved only for new
                // projects.
                setDocumentFilter();
                AppPreferences.projectTMX = newMemBox.isSelected();
                AppPreferences.projectGlossary = newGlossaryBox.isSelected();
            } else if (project.mode == 3) {
                XLIFF xliff = project.getXLIFF();
                if (xliff != null) {
                    xliff.setLangEnvironment(projectFile.getAttribute("source-language"), projectFile.getAttribute("target-language"));
                }
            }
            // The dialog is hidden before the property, memory and glossary steps. These read from
            // panels that stay intact until closeDialog disposes them.
            setVisible(false);
            setSegmentAttributes();
            setProjectTM();
            setProjectGlossary();
            closeDialog();
        } else if (e.getSource() == jButton2) {
            cancelled = true;
            closeDialog();
        }
    }

    /**
     * Chooses a folder of source documents with the same JavaFX or Swing split as the file
     * buttons. The folder is handed to selectSourceFile with combo9's format.
     */
    private void chooseFolder() {
        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        DirectoryChooser fileChooser = new DirectoryChooser();
                        fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE SOURCE DOCUMENTS FOLDER"));

                        File f = new File(AppPreferences.sourceFilesDirectory);
                        if (f.isDirectory() && f.canRead()) {
                            fileChooser.setInitialDirectory(f);
                        }
                        File file = fileChooser.showDialog(null);

                        // The JavaFX folder chooser has no format filter, so the format comes from
                        // combo9's current item on the Swing thread.
                        if (file != null) {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    String desc = combo9.getSelectedItem().toString();
                                    selectSourceFile(file, desc);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        final String s = ex.getMessage();

                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });

                    }
                }
            });

        } else {
            // The Swing folder chooser still installs format filters. As with single files, the
            // accept-all filter maps to Text.
            FileFilters filters = new FileFilters();
            String filterName = combo9.getSelectedItem().toString();
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            filters.setFileFilters(FormatChooser.formatType, filterName, jFileChooser);
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE A SOURCE DOCUMENT"));
            jFileChooser.setCurrentDirectory(new File(AppPreferences.sourceFilesDirectory));
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
                FileFilter filter = jFileChooser.getFileFilter();
                String desc = filter.getDescription();
                if (desc.equals("All Files")) {
                    desc = "Text";
                }
                File file = jFileChooser.getSelectedFile();
                selectSourceFile(file, desc);
            }
        }
    }

    /**
     * Records filter as the last used format and the file's parent as the source folder. Bilingual
     * or memory files such as .xlf, .ttx, .tmx, .xliff, .sdlxliff, .mxliff, .mqxliff, .txml or
     * .txlf skip this dialog: it closes as cancelled and the file is opened through the project
     * view. Any other path fills the document field, syncs the format combo and may suggest a
     * project name.
     */
    public void selectSourceFile(File file, String filter) {
        AppPreferences.format = filter;

        AppPreferences.sourceFilesDirectory = file.getParent();
        String name = file.getName().toLowerCase();
        String path = file.getPath();
        if (name.endsWith(".xlf") || name.endsWith(".ttx") || name.endsWith(".tmx") || name.endsWith(".xliff")
                || name.endsWith(".sdlxliff") || name.endsWith(".mxliff") || name.endsWith(".mqxliff") || name.endsWith(".txml") || name.endsWith(".txlf")) {
            cancelled = true;
            closeDialog();
            AppPreferences.projectDirectory = file.getParent();
            topui.getProjectView().prepareProject(path);
            return;
        }

        if (ofield != null) {
            ofield.setText(path);
        }

        // Choosing a folder ticks the folder box, which also reveals the filter field through its
        // item listener.
        if (file.isDirectory() && !folderBox.isSelected()) {
            folderBox.setSelected(true);
        }

        // Selects the format that was recorded above, so combo9 follows the chooser's filter.
        combo9.setSelectedItem(AppPreferences.format);

        // An empty project name is taken from the file name without its last extension; for
        // example Report.final.docx gives Report.final. The text is then selected so typing
        // replaces it.
        String pname = fieldProjectName.getText();
        if (pname == null || pname.length() == 0) {
            pname = file.getName();
            int dot = pname.lastIndexOf('.');
            if (dot != -1) {
                pname = pname.substring(0, dot);
            }
            fieldProjectName.requestFocusInWindow();
            fieldProjectName.setText(pname);
            fieldProjectName.setCaretPosition(0);
            fieldProjectName.moveCaretPosition(pname.length());
        }
    }

    /**
     * Reads propsPanel in button and editor pairs and stores each value on the project as a
     * segment attribute keyed "property:" plus the cleaned name. The cleaned names are also joined
     * into a semicolon-separated string.
     */
    private void setSegmentAttributes() {
        Project pro = topui.getProjectView().getProject();
        Component comps[] = propsPanel.getComponents();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < comps.length; i++) {
            Component component = comps[i];
            String name = null;
            String value = null;
            if (component instanceof JButton) {
                JButton but = (JButton) component;
                name = but.getName();
                if (name != null) {
                    name = name.trim();
                    // The editor always follows its button, so the index is advanced past it here.
                    component = comps[i + 1];
                    i++;
                    if (name.length() > 0) {

                        // Names are cleaned for storage: spaces become underscores, and colons,
                        // semicolons, equals signs and quotes are removed. For example, "Due
                        // date:" becomes Due_date.
                        if (name.indexOf(' ') != -1) {
                            name = name.replace(" ", "_");
                        }
                        if (name.indexOf(':') != -1) {
                            name = name.replace(":", "");
                        }
                        if (name.indexOf(';') != -1) {
                            name = name.replace(";", "");
                        }
                        if (name.indexOf('=') != -1) {
                            name = name.replace("=", "");
                        }
                        if (name.indexOf('"') != -1) {
                            name = name.replace("\"", "");
                        }
                        sb.append(name).append(';');
                    }
                    // Text fields give their trimmed text, and combo boxes give their selected
                    // item's text, blank included.
                    if (component instanceof JTextField) {
                        JTextField field = (JTextField) component;
                        value = field.getText().trim();
                        pro.setSegmentAttribute("property:" + name, value);
                    } else if (component instanceof JComboBox) {
                        JComboBox box = (JComboBox) component;
                        value = box.getSelectedItem().toString();
                        pro.setSegmentAttribute("property:" + name, value);
                    }
                }
            }
        }
        // Only defaults built from preferences are written back, so renamed default names carry
        // over to the next new project; a project's own attribute names are not saved.
        if (!segAttrsSet && sb.length() > 0) {

            AppPreferences.segmentAttributes = sb.toString();
        }
    }

    /**
     * Walks the filter tab in name and editor pairs, taking names from the label or button.
     * Non-empty text and combo values are added to the project as document filters.
     */
    private void setDocumentFilter() {
        Component comps[] = filterPanel.getComponents();
        if (comps == null) {
            return;
        }
        for (int i = 0; i < comps.length; i++) {
            Component component = comps[i];
            if (component instanceof JLabel || component instanceof JButton) {
                String name = component.getName();
                if (name != null) {
                    name = name.trim();
                    component = comps[i + 1];
                    i++;
                    if (component instanceof JTextField) {
                        JTextField field = (JTextField) component;
                        String value = field.getText().trim();
                        if (value.length() > 0) {
                            if (project != null) {
                                project.addDocumentFilter(name, value);
                            }
                        }
                    } else if (component instanceof JComboBox) {
                        JComboBox box = (JComboBox) component;
                        String value = box.getSelectedItem().toString();
                        if (value.length() > 0) {
                            if (project != null) {
                                project.addDocumentFilter(name, value);
                            }
                        }

                    } else if (component instanceof JCheckBox) {
                        JCheckBox box = (JCheckBox) component;
                        boolean value = box.isSelected();

                        if (name.equals("filter:NoSegmentation") && value) {
                            Segmentation seg = topui.getSegmentation();
                            if (seg != null) {
                                seg.setFilterSegmenation("\\z");
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * When the project memory box is ticked, the memory created at startup is installed unless a
     * local memory named ProjectTM is already loaded. An unticked box leaves the memory view as it
     * is.
     */
    private void setProjectTM() {
        if (newMemBox.isSelected()) {
            boolean loaded = false;
            MemoryView mv = topui.getMemoryView();
            List mems = mv.getLocalMemories();
            Iterator it = mems.iterator();
            while (it.hasNext()) {
                Memory m = (Memory) it.next();
                String mname = m.getName();
                if (mname != null) {
                    if (mname.equals("ProjectTM")) {
                        loaded = true;
                        break;
                    }
                }
            }
            if (!loaded) {
                mv.setProjectMemory(projectTM);
            }
        }
    }

    /**
     * Copies the glossary checkbox into the preference; actionPerformed also does this for new
     * projects, while this method runs on every confirm.
     */
    private void setProjectGlossary() {
        if (newGlossaryBox.isSelected()) {
          AppPreferences.projectGlossary = true;
        } else {
          AppPreferences.projectGlossary = false;
        }
    }

}
