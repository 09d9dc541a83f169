/*
 * Builds a Swing panel for browsing and editing a term-base table that comes from a database
 * connection. The connection's term list is bound to a JTable. The text-type columns for source,
 * target and reference are also bound to editors that follow the selected row. A toolbar forwards
 * navigation, add, delete, save, info and close requests to the TermBase. The constructor first
 * loads rows through the connection and picks a background style, then `initComponents` assembles
 * all widgets and bindings. `refreshUI` rebuilds everything by calling `initComponents` again.
 * `deleteAction` and `newAction` change the same term list the table is bound to, so the table
 * follows those edits.
 */
package translator.database;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.StyledDocument;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.LanguageCodes;
import translator.MainView;
import translator.ui.GridPanel;
import translator.ui.UITools;

public class DataBaseUI extends GridPanel {
    
    /**
     * Rows must be selected and terms fetched before `initComponents` runs, because the table
     * binds to whatever the connection's term list holds at that moment.
     */
    public DataBaseUI(MainView ui, TermBase base){
        super();
        topui = ui;
        this.base = base;
        connection = base.getConnection();
        // A non-null next-rows query means the connection has a narrower selection to apply. Null
        // falls back to loading every row.
        String nq = connection.getNextRowsQuery();
        if (nq==null)
            connection.selectAllRows();
        else
            connection.selectRows(nq);
        // A value of -1 in `srcCol` or `trgCol` means that column was not identified. In that case
        // no terms are fetched and the table info dialog is shown instead.
        if (connection.srcCol != -1 && connection.trgCol != -1){
            connection.nextTerms();
        }
        else {
            base.showTableInfo(ui);
        }
        // There are three background modes, tried in order. Transparency is used when `alpha` is
        // set and the look-and-feel is not "Substance". A background image is used when its path
        // is non-empty. Otherwise the panel is opaque, with an optional grid and colour. The first
        // mode wins even when an image path is also configured.
        if (AppPreferences.alpha != -1 && !AppPreferences.laf.equals("Substance")){
            setOpaque(false);
            setGrid(false);
            setTransparent(false);
        }else if (AppPreferences.tBackgroundIm.length() > 0) {
            // A missing image file is skipped without any message, and the panel stays opaque.
            File file = new File(AppPreferences.tBackgroundIm);
            if (file.exists()) {
                try {
                    URL url = file.toURI().toURL();
                    setImage(url);
                } catch (IOException ex) {
                    Logger.getLogger(DataBaseUI.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            setOpaque(true);
        }
        else {
            setOpaque(true);
            setGrid(AppPreferences.backGrid);
            // A `background` value of 0 is treated as "not configured". The colour is applied only
            // when no alpha transparency is in use.
            if (AppPreferences.background != 0 && AppPreferences.alpha == -1){
                setBackground(new Color(AppPreferences.background));
            }
            
        }
        // `initComponents` reads `connection` and `topui`, so both must be assigned above this
        // call.
        initComponents();
		topui.getResourceView().showTotalRecallSearchButtons();
    }

	/**
	 * Builds the components straight from the base's connection. It does not select rows or set up
	 * the background the way the other constructor does.
	 */
	public DataBaseUI() {
        connection = base.getConnection();
        initComponents();
		topui.getResourceView().showTotalRecallSearchButtons();
    }
    
    /**
     * Creates a fresh `BindingGroup` and a fresh widget tree on each call. This lets `refreshUI`
     * call it again after `removeAll`. The table bindings are bound part-way through, and all
     * remaining bindings are bound only at the very end.
     */
    private void initComponents() {

        bindingGroup = new BindingGroup();
        Color background = null, foreground = null, selection = null;
        // Custom colours are built only when a background colour or image is configured. Otherwise
        // they stay null, and the text panes keep look-and-feel defaults (checked when each pane
        // is built).
        if (AppPreferences.background!=0 || AppPreferences.tBackgroundIm.length() > 0){
            background = new Color(AppPreferences.background);
            foreground = new Color(AppPreferences.foreground);
            selection = new Color(AppPreferences.selection);     
            // Over a grid or an image, the selection colour is made half transparent (alpha 127
            // out of 255) so the background stays visible under the highlight.
            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0){
                selection = topui.toAlphaColor(selection, 127);
            }
        }
        
        masterScrollPane = new JScrollPane();
        masterScrollPane.setOpaque(false);
        masterScrollPane.setBorder(new EmptyBorder(0,0,0,0));
        masterScrollPane.setViewportBorder(new EmptyBorder(0,0,0,0));
        if (AppPreferences.backGrid)
        	masterScrollPane.getViewport().setOpaque(false);
        masterTable = new JTable();
        if (AppPreferences.operatingSystem == 1)
        	masterTable.setGridColor(Color.LIGHT_GRAY);
        jPanel1 = new JPanel();
        jPanel1.setBorder(new EmptyBorder(4,0,0,0));
        // Layouts 1 and 2 stack the editor panes in a single column. Any other value lays them out
        // side by side in one row.
        if (AppPreferences.windowsLayout == 1 || AppPreferences.windowsLayout == 2)
            jPanel1.setLayout(new GridLayout(0,1,2,2));
        else
            jPanel1.setLayout(new GridLayout(1,0,2,2));
        jPanel1.setOpaque(false);
        // The binding is `READ_WRITE`, so cell edits write back into the Term objects of the
        // connection's list. Columns are added in the loop below, before `bind()` is called.
        JTableBinding jTableBinding = SwingBindings.createJTableBinding(AutoBinding.UpdateStrategy.READ_WRITE, connection.getTermsList(), masterTable);
        // `i` walks `types` in step with the column-name iterator. `types` is expected to hold at
        // least one entry per name in `cols`.
        int i = 0;
        int[] types = connection.getColumnTypes();
        // These counters limit how many columns of each kind are bound. Up to six unmatched text
        // columns are bound as "one" through "six", and only the first integer, date, time and
        // timestamp column is bound. Later columns of the same kind are left out of the table.
        int max = 1,maxInt=1, maxTime = 1, maxDate = 1, maxTimestamp = 1;
        int epanes = 0;
        List cols = connection.getColumnNames();
        //replace hyphens in column names with underscores
        String scol = connection.getSourceLang();
        if (scol.indexOf("-") != -1)
            scol = scol.replaceAll("-", "_");
        String tcol = connection.getTargetLang();
        if (tcol.indexOf("-") != -1)
            tcol = tcol.replaceAll("-", "_");
        String idcol = connection.getClientIDName();
        if (idcol.indexOf("-") != -1)
            idcol = idcol.replaceAll("-", "_");
        String fcol = connection.getFieldName();
        if (fcol.indexOf("-") != -1)
            fcol = fcol.replaceAll("-", "_");
        String ncol = connection.getNotesName();
        if (ncol.indexOf("-") != -1)
            ncol = ncol.replaceAll("-", "_");
        String rcol = connection.getReferenceName();
        if (rcol.indexOf("-") != -1)
            rcol = rcol.replaceAll("-", "_");
        String ccol = connection.getContextName();
        if (ccol.indexOf("-") != -1)
            ccol = ccol.replaceAll("-", "_");
        Iterator<String> it = cols.iterator();
        while (it.hasNext()) {
            String column = it.next();
            int type = types[i];
            i++;
            // Text columns are matched case-insensitively against role names in a fixed priority.
            // Target is checked first, then source, id, field, context, note and reference, so a
            // name matching two roles takes the earlier one.
            if (type == Types.VARCHAR || type == Types.NVARCHAR){
                String s = null;
                if (column.equalsIgnoreCase(tcol))
                    s = "target";
                else if (column.equalsIgnoreCase(scol))
                    s = "source";
                else if (column.equalsIgnoreCase(idcol))
                    s = "id";
                else if (column.equalsIgnoreCase(fcol))
                    s = "field";
                else if (column.equalsIgnoreCase(ccol))
                    s = "context";
                else if (column.equalsIgnoreCase(ncol))
                    s = "note";
                else if (column.equalsIgnoreCase(rcol))
                    s = "reference";
                else if (max ==1) {
                    max++;
                    s = "one";
                }
                else if (max ==2){
                    max++;
                    s = "two";
                }
                else if (max ==3){
                    max++;
                    s = "three";
                }
                else if (max ==4){
                    max++;
                    s = "four";
                }
                else if (max ==5){
                    max++;
                    s = "five";
                }
                else if (max ==6){
                    max++;
                    s = "six";
                }
                if (s != null){
                    // The EL expression binds the table column to the Term property with the same
                    // name, for example "${note}" for the notes column.
                    JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${"+s+"}"));
                    columnBinding.setColumnName(column);
                    columnBinding.setColumnClass(String.class);
                    // The reference column gets a path or URL field with a chooser button and a
                    // view button, instead of a text pane.
                    if (s.equals("reference")){
                        epanes++;
                        urlField = new JTextField();
                        urlField.setFont(urlField.getFont().deriveFont(Font.BOLD));
                        urlField.setPreferredSize(new Dimension(320,28));
                        final JButton file = new JButton();
                        file.setPreferredSize(new Dimension(28,28));
                        file.setMaximumSize(new Dimension(28,28));
                        file.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("SET REFERENCE"));
                        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FOLDER_PLUS, file.getFont().getSize(),file.getForeground());
                        file.setIcon(ficon);
                        file.addActionListener(new java.awt.event.ActionListener() {
                            @Override
                            public void actionPerformed(java.awt.event.ActionEvent e) {
                                String loc;
                                // The chooser starts in the stored reference location only when it
                                // is an existing local path. An http URL or a missing path falls
                                // back to the user's home directory.
                                if (!AppPreferences.dbURLRef.startsWith("http")){
                                    final File f = new File(AppPreferences.dbURLRef);
                                    if (f.exists())
                                        loc = f.getPath();
                                    else
                                        loc = System.getProperty("user.home");
                                }
                                else
                                    loc = System.getProperty("user.home");
                                // The JavaFX chooser must run on the FX thread. Its result is
                                // handed back to the Swing event thread because `urlField` is a
                                // Swing component. On this path `dbURLRef` stores the chosen
                                // file's parent folder, while the Swing path below stores the
                                // chosen path itself.
                                if (AppPreferences.isJavaFXReady()) {
                                    Platform.runLater(new Runnable() {
                                        public void run() {
                                            try {
                                                FileChooser fileChooser = new FileChooser();
                                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE FILE"));
                                                File f = new File(loc);
                                                // `loc` may name a file rather than a folder, so it
                                                // is set as the initial directory only when it is a
                                                // readable directory.
                                                if (f.isDirectory() && f.canRead())
                                                    fileChooser.setInitialDirectory(f);
                                                final File file = fileChooser.showOpenDialog(
                                                        null);
                                                if (file != null) {
                                                    SwingUtilities.invokeLater(new Runnable() {
                                                        public void run() {
                                                            String path = file.getPath();
                                                            urlField.setText(path);
                                                            AppPreferences.dbURLRef = file.getParent();
                                                        }
                                                    });
                                                }
                                            }
                                            catch (Exception ex) {
                                                // The message is captured here so the dialog can
                                                // show it on the Swing event thread.
                                                final String s = ex.getMessage();
                                                SwingUtilities.invokeLater(new Runnable() {
                                                    public void run() {
                                                        JOptionPane.showMessageDialog(DataBaseUI.this, s);
                                                    }
                                                });                                    
                                            }
                                        }
                                    });
                                }
                                else {
                                    // The Swing fallback lets the user pick a folder as well as a
                                    // file.
                                    JFileChooser jch = new JFileChooser(loc);
                                    jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE FILE"));
                                    jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                                    // 0 is `JFileChooser.APPROVE_OPTION`, so a cancelled dialog
                                    // leaves the field and the preference unchanged.
                                    if (0== jch.showOpenDialog(topui)){
                                        File file = jch.getSelectedFile();
                                        String path = file.getPath();
                                        urlField.setText(path);
                                        AppPreferences.dbURLRef = path;
                                    }
                                }
                            }
                        });
                        final JButton open = new JButton();
                        open.setPreferredSize(new Dimension(28,28));
                        open.setMaximumSize(new Dimension(28,28));
                        open.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("VIEW REFERENCE"));
                        ficon = FontIcon.of(MaterialDesign.MDI_EYE, open.getFont().getSize(),open.getForeground());
                        open.setIcon(ficon);
                        open.addActionListener(new java.awt.event.ActionListener() {
                            @Override
                            public void actionPerformed(java.awt.event.ActionEvent e) {
                                // Dispatches on the text prefix. A "file" URI is turned into a
                                // File. Text starting with "http" (which includes https) is opened
                                // in the browser view. Anything else is treated as a plain local
                                // path. For the file cases, `dbURLRef` is updated only when the
                                // target exists.
                                String path = urlField.getText();

                                if (path.startsWith("file")) {
                                    try {
                                        File file = new File(new URI(path));

                                        if (file.exists()) {
                                            AppPreferences.dbURLRef = path;
                                            topui.getResourceView().viewFile(file);
                                        }
                                    } catch (URISyntaxException ex) {
                                        Logger.getLogger(DataBaseUI.class.getName()).log(Level.SEVERE, null, ex);
                                    }

                                } else if (path.startsWith("http")) {
                                    try {
                                        AppPreferences.dbURLRef = path;
                                        URI uri = new URI(path);
                                        topui.getResourceView().browse(uri);

                                    } catch (URISyntaxException ex) {
                                        Logger.getLogger(DataBaseUI.class.getName()).log(Level.SEVERE, null, ex);
                                    }

                                } else {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        AppPreferences.dbURLRef = path;
                                        topui.getResourceView().viewFile(file);
                                    }
                                }
                            }
                        });
                        final JPanel rpanel = new JPanel();
                        Color titleColor = new Color(255,120,00);
                        // The reference panel's title is the raw column name. No language lookup
                        // is done for it, unlike the source and target panes.
                        TitledBorder border = BorderFactory.createTitledBorder(null,column,TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION, null, titleColor);
                        rpanel.setBorder(border);
                        rpanel.setOpaque(false);
                        rpanel.add(file);
                        rpanel.add(urlField); 
                        rpanel.add(open);
                        // The field text is bound both ways to the selected row's reference
                        // property. Typing in it or choosing a file writes into that row's Term.
                        Binding binding2 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, masterTable, ELProperty.create("${selectedElement."+s+"}"), urlField, BeanProperty.create("text"));
                        bindingGroup.addBinding(binding2);
                        jPanel1.add(rpanel);
                    }
                    else if (s.equals("source") || s.equals("target")){
                        epanes++;
                        JScrollPane jScrollPane1 = new JScrollPane();
                        jScrollPane1.setOpaque(false);
                        Color titleColor = new Color(255,120,00);
                        // Underscores are turned back into hyphens to look up a language display
                        // name. If no name is found, the raw column name is used as the title.
                        String val = LanguageCodes.getName(column.replace("_", "-"));
                        if (val != null){
                            TitledBorder border = BorderFactory.createTitledBorder(null,val,TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION, null, titleColor);
                            jScrollPane1.setBorder(border);
                        }
                        else {
                            TitledBorder border = BorderFactory.createTitledBorder(null,column,TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION, null, titleColor);                        
                            jScrollPane1.setBorder(border);
                        }
                        jScrollPane1.setViewportBorder(new EmptyBorder(0,0,0,0));
                        JTextPane jTextArea1 = new JTextPane();
                        // `background` is non-null only when all three custom colours were built
                        // above.
                        if (background!=null){
                            jTextArea1.setCaretColor(foreground);
                            jTextArea1.setBackground(background);
                            jTextArea1.setForeground(foreground);
                            jTextArea1.setSelectedTextColor(foreground);
                            jTextArea1.setSelectionColor(selection);
                        }
                        // The editor font size is fixed at 16, independent of `pfontsize`, which
                        // sizes the table.
                        jTextArea1.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, 16));
                        StyledDocument doc = jTextArea1.getStyledDocument();
                        doc.addDocumentListener(new DocumentListener() {
                            @Override
                            public void changedUpdate(DocumentEvent e) {
                            }
                            @Override
                            public void insertUpdate(DocumentEvent e) {
                                // Only insertions longer than one character trigger highlighting.
                                // This covers the binding replacing the whole text or a paste, but
                                // not single keystrokes.
                                int len = e.getLength();
                                if (len > 1) {
                                    StyledDocument doc = (StyledDocument) e.getDocument();
                                    DataBaseUI.this.highlightWord(doc);
                                } 
                            }
                            @Override
                            public void removeUpdate(DocumentEvent e) {
                            }
                        });
                        if (s.equals("target") || s.equals("source")){                        
                            jTextArea1.addMouseListener(new MouseAdapter() {
                                @Override
                                public void mouseReleased(MouseEvent e) {
                                    // Releasing the mouse over a selection, without the shortcut
                                    // key held, sends the selected text to the target view. With
                                    // the shortcut key held, the selection is left alone.
                                    boolean ctrl = UITools.isShortcutDown(e);
                                    if (!ctrl){
                                        JTextPane a = (JTextPane)e.getSource();
                                        String sel = a.getSelectedText();
                                        if (sel != null){
                                           topui.getTargetView().grabSelection(sel); 
                                        }
                                    }
                                 }    
                            });
                        }
                        // The pane text is bound both ways to the selected row's source or target
                        // property. Edits in the pane reach the Term the table shows.
                        Binding binding2 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, masterTable, ELProperty.create("${selectedElement."+s+"}"), jTextArea1, BeanProperty.create("text"));
                        bindingGroup.addBinding(binding2);
                        // In grid mode, the pane and its viewport are made non-opaque with a fully
                        // transparent background so the panel behind shows through.
                        if (AppPreferences.backGrid){
                        	jScrollPane1.getViewport().setOpaque(false);
                        	jTextArea1.setBackground(new Color(0,0,0,0));
                        	jTextArea1.setOpaque(false);
                        }
                        jScrollPane1.setViewportView(jTextArea1);
                        jPanel1.add(jScrollPane1);
                    }
                }
            }
            else if (type == Types.INTEGER || type == Types.NUMERIC){
                String s = null;
                if (maxInt == 1){
                    maxInt++;
                    s = "integer";
                }
                if (s != null){
                    JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${"+s+"}"));
                    if (column.equals("docid"))
                       columnBinding.setColumnName("Id");
                    else
                        columnBinding.setColumnName(column);
                    columnBinding.setColumnClass(Integer.class);
                }
            }
            else if (type == Types.DATE){
                String s = null;
                if (maxDate == 1){
                    maxDate++;
                    s = "date";
                }
                if (s != null){
                    JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${"+s+"}"));
                    columnBinding.setColumnName(column);
                    columnBinding.setColumnClass(Date.class);
                }
            }
            else if (type == Types.TIME){
                String s = null;
                if (maxTime == 1){
                    maxTime++;
                    s = "time";
                }
                if (s != null){
                    JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${"+s+"}"));
                    columnBinding.setColumnName(column);
                    columnBinding.setColumnClass(Time.class);
                }
            }
            else if (type == Types.TIMESTAMP){
                String s = null;
                if (maxTimestamp == 1){
                    maxTimestamp++;
                    s = "timestamp";
                }
                if (s != null){
                    JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${"+s+"}"));
                    columnBinding.setColumnName(column);
                    columnBinding.setColumnClass(Timestamp.class);
                }
            }

        }
        bindingGroup.addBinding(jTableBinding);
        // The table binding is bound here, so the column model exists before the width loop below.
        jTableBinding.bind();
        Font font2 = masterTable.getFont().deriveFont((float)AppPreferences.pfontsize);        
        masterTable.setFont(font2);
        // Rows are made 8 pixels taller than the font. For example, a font size of 14 gives
        // 22-pixel rows.
        int rowSize = AppPreferences.pfontsize + 8;
        masterTable.setRowHeight(rowSize);
        TextAreaEditor textEditor = new TextAreaEditor();
        i = 0;
        // Pairs table columns with database types by position, stopping at the table's column
        // count.
        int count = masterTable.getColumnModel().getColumnCount();
        Iterator<String> it1 = cols.iterator();
        while (it1.hasNext() && i < count) {
            String column = it1.next();
            int type = types[i];
            // Numeric and time columns are capped at 100 pixels and date and timestamp columns at
            // 150. Every other column gets the shared multi-line `TextAreaEditor`.
            if (type == Types.INTEGER || type == Types.NUMERIC){
                masterTable.getColumnModel().getColumn(i).setMaxWidth(100);
            }
            else if (type == Types.DATE){
                masterTable.getColumnModel().getColumn(i).setMaxWidth(150);
            }
            else if (type == Types.TIME){
                masterTable.getColumnModel().getColumn(i).setMaxWidth(100);
            }
            else if (type == Types.TIMESTAMP){
                masterTable.getColumnModel().getColumn(i).setMaxWidth(150);
            }
            else
                masterTable.getColumnModel().getColumn(i).setCellEditor(textEditor);
            i++;
        }
        masterScrollPane.setViewportView(masterTable);

		JSplitPane jsplit = new JSplitPane();
        jsplit.setOpaque(false);
        jsplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jsplit.setBorder(BorderFactory.createEmptyBorder());
        jsplit.setDividerSize(AppPreferences.dividerSize + 4);
        // The divider is reset to 70 % of the height on every resize, so a position the user drags
        // to does not survive a resize.
        jsplit.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
               JSplitPane spane = (JSplitPane) e.getComponent();
               spane.setDividerLocation(0.7);
                }
        });                
        // A proportional location only takes effect once the split pane has a size. The resize
        // listener above re-applies it after layout.
        jsplit.setDividerLocation(0.7);
        // In a vertical split the "right" component is the bottom part (the editors) and the
        // "left" is the top part (the table).
        jsplit.setRightComponent(jPanel1);
        jsplit.setLeftComponent(masterScrollPane);        
        setLayout(new BorderLayout());
        add(jsplit, BorderLayout.CENTER);
        final JToolBar bar = new javax.swing.JToolBar();
        bar.setFloatable(false);
        // With `alpha` set, the toolbar is transparent so the panel background shows through it.
        if (AppPreferences.alpha != -1){
            bar.setOpaque(false);
        }
        else {
            bar.setOpaque(true);
        }
        // A `tbackground2` value of 0 means no themed toolbar colour. In grid mode the main
        // background is darkened by a factor of 0.92.
        if (AppPreferences.tbackground2 != 0){
            if (!AppPreferences.backGrid){
                bar.setBackground(topui.getMainPanelBackgroundColor());                    
            }
            else {
                bar.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(),0.92));
            }
        }
        final JButton buttonPrevious = new javax.swing.JButton();
        buttonPrevious.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));
        buttonPrevious.setOpaque(false);
        buttonPrevious.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("BACK"));
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_ARROW_LEFT, buttonPrevious.getFont().getSize()+4 ,buttonPrevious.getForeground());
        buttonPrevious.setIcon(ficon);
        buttonPrevious.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Navigation, add, delete, save and info actions are all forwarded to the
                // TermBase, which owns the row handling.
                base.previousResource();
            }
        });
        final JButton buttonNextP = new javax.swing.JButton();
        buttonNextP.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));
        buttonNextP.setOpaque(false);
        buttonNextP.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("FORWARD"));
        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_RIGHT, buttonNextP.getFont().getSize()+4 ,buttonNextP.getForeground());
        buttonNextP.setIcon(ficon);
        buttonNextP.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                base.nextResource();
            }
        });
        final JButton buttonDelete = new javax.swing.JButton();
        ficon = FontIcon.of(MaterialDesign.MDI_TABLE_ROW_REMOVE, buttonDelete.getFont().getSize()+4 ,buttonDelete.getForeground());     
        buttonDelete.setIcon(ficon);
        buttonDelete.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                base.deleteEntry();
            }
        });
        buttonDelete.setOpaque(false);
        buttonDelete.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("DELETE ENTRY"));
        buttonDelete.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));
        final JButton buttonAdd = new javax.swing.JButton();
        buttonAdd.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                base.newEntry();
            }
        });
        buttonAdd.setOpaque(false);
        buttonAdd.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("ADD ENTRY"));
        ficon = FontIcon.of(MaterialDesign.MDI_TABLE_ROW_PLUS_AFTER, buttonAdd.getFont().getSize()+4 ,buttonAdd.getForeground());
        buttonAdd.setIcon(ficon);
        buttonAdd.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));
        final JButton saveTable = new javax.swing.JButton();
        saveTable.setOpaque(false);
        saveTable.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("SAVE AND REFRESH MEMORY TABLE"));
        saveTable.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_REFRESH, saveTable.getFont().getSize()+4 ,saveTable.getForeground());                      
        saveTable.setIcon(ficon);
        saveTable.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                base.saveResource();
            }
        });
        final JButton buttonInfo = new JButton();
        buttonInfo.setOpaque(false);
        buttonInfo.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_INFORMATION, buttonInfo.getFont().getSize() + 4, buttonInfo.getForeground());
        buttonInfo.setIcon(ficon);
        buttonInfo.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("SHOW MEMORY TABLE INFO..."));
        buttonInfo.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                base.showTableInfo(topui);
            }
        });
        JButton buttonClose = new javax.swing.JButton();
        buttonClose.setOpaque(false);
        buttonClose.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize*2,AppPreferences.borderSize,AppPreferences.borderSize*2));
        buttonClose.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("CLOSE MEMORY TABLE"));
        ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, buttonClose.getFont().getSize()+4 ,buttonClose.getForeground());
        buttonClose.setIcon(ficon);
        buttonClose.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The resource is closed first. The window is disposed only when this panel's
                // top-level ancestor is a `JFrame`, so a panel embedded elsewhere stays in place.
                base.closeResource();
                Container cont = getTopLevelAncestor();
                if (cont instanceof JFrame) {
                    JFrame frame = (JFrame) cont;
                    frame.dispose();
                }
            }
        });
        // The back button is added only when `getSQLType()` returns 2. For other types the toolbar
        // offers only forward navigation.
        if (connection.getSQLType() == 2){
            bar.add(buttonPrevious);
        }
        bar.add(buttonNextP);
        bar.add(buttonDelete);
        bar.add(buttonAdd);
        bar.add(buttonInfo);        
        bar.add(saveTable);
        bar.add(buttonClose);          
        add(bar,BorderLayout.SOUTH);        
        // Binds the text-pane and reference-field bindings added in the column loop.
        bindingGroup.bind();
       
    }

    /**
     * Writes pending changes through the connection, then repaints to show the refreshed data.
     */
    private void refreshButtonActionPerformed(java.awt.event.ActionEvent evt) {                                              
        connection.updateDB();
        repaint();
    }       

    /**
     * Selected view rows are mapped to model indexes, so a sorted table still removes the right
     * Terms. For example, with the view sorted so that view row 0 shows model row 4, the Term at
     * index 4 is removed. All Terms are collected before anything is removed, because removing by
     * index would shift later positions.
     */
    public void deleteAction(){
        List<Term> terms = connection.getTermsList();
        int[] selected = masterTable.getSelectedRows();
        List<Term> toRemove = new ArrayList<Term>(selected.length);
        for(int idx=0; idx<selected.length; idx++){
              Term t = terms.get(masterTable.convertRowIndexToModel(selected[idx]));
              toRemove.add(t);
        }
        // Removing from the bound list updates the table. The connection is then told which Terms
        // to drop from its store.
        terms.removeAll(toRemove);
        connection.removeTerms(toRemove);
        repaint();        
    }

    /**
     * The new Term is appended at the end and its row selected. For example, a list of 10 terms
     * selects and scrolls to row 9, which also fills the bound editor panes.
     */
    public Term newAction(){
        List<Term> terms = connection.getTermsList();
        Term t = connection.newTerm();
        terms.add(t);
        int row = terms.size()-1;
        masterTable.setRowSelectionInterval(row, row);
        masterTable.scrollRectToVisible(masterTable.getCellRect(row, 0, true));
        return t;
    } 


    /**
     * Discards every child, rebuilds through `initComponents`, then validates so the layout is
     * recomputed for the new components before repainting.
     */
    void refreshUI() {
        removeAll();
        initComponents();
        validate();
        repaint();        
    }

    /**
     * With rows present, the given cell is selected and focused. With an empty table there is no
     * selected element to fill the editors, so the text of every source and target pane is
     * cleared. The reference field sits in a plain JPanel and is not cleared.
     */
    void selectCell(int row, int column) {
        int i = masterTable.getRowCount();
        if (i > 0) {
            masterTable.changeSelection(row, column, false, false);
            masterTable.requestFocusInWindow();  
        }
        else {
            Component[] comps = jPanel1.getComponents();
            for (int j = 0; j < comps.length; j++) {
                Component component = comps[j];
                if (component instanceof JScrollPane){
                    JScrollPane scroll = (JScrollPane) component;
                    // Each JScrollPane in `jPanel1` wraps a JTextPane as its single viewport
                    // child, as built in `initComponents`.
                    JTextPane tpane = (JTextPane) scroll.getViewport().getComponent(0);
                    tpane.setText("");
                }
                
            }
        }
        
    }

    JTable getTable(){
        return masterTable;
    }
    
    /**
     * Highlighting is deferred with `invokeLater` because it is called from a DocumentListener.
     * Changing attributes while the document is still notifying listeners would fail on the
     * document's write lock.
     */
    public void highlightWord(final StyledDocument doc){
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    String word = topui.getResourceView().getLookUpText();
                    if (word != null){
                        String text = doc.getText(0, doc.getLength());
                        // Highlighting runs only when the text is strictly longer than the lookup
                        // word. `LITERAL` makes regex characters in the word match as plain text.
                        // For example, "cat" in "Cat and cat" highlights 0 to 3 and 8 to 11.
                        if (text.length() > word.length()){
                            Pattern p = Pattern.compile(word, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                            Matcher ma = p.matcher(text);
                            while (ma.find()) {
                                int s = ma.start();
                                int e = ma.end();
                                // Passing false merges the "highlight" style into the existing
                                // attributes instead of replacing them.
                                doc.setCharacterAttributes(s, e - s, topui.getSourcePane().getStyle("highlight"), false);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });        
    }   

    /**
     * Receives every toolbar action, such as next, delete, save and close.
     */
    private TermBase base;
    /**
     * Supplies rows, column names and types, role column names, and the term list that the table
     * and editors bind to.
     */
    private DBConnection connection;
    /**
     * The main window. It provides the resource view, target view, source styles and colours.
     */
    private MainView topui;    
    /**
     * The reference path field, shared by the chooser and view buttons. It is reassigned each time
     * `initComponents` builds a reference column.
     */
    private JTextField urlField;    
    /**
     * Holds the editor panes below the table. `selectCell` walks its children to clear them.
     */
    private JPanel jPanel1;
    private JScrollPane masterScrollPane;
    /**
     * The JTable bound to the term list. Its selected element drives every editor binding.
     */
    private JTable masterTable; 
    /**
     * Replaced on each `initComponents` call. It holds the table binding and every editor binding.
     */
    private BindingGroup bindingGroup;

}
