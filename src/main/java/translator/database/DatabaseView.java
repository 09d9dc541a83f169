/*
 * Builds the database menu for the main window and manages one shared JDBC connection, plus a map
 * from table name to the TermBase opened for it as a tab. prepareDatabase connects in a background
 * worker from a ResourceInfo. On success it stores that ResourceInfo in info, fills the table
 * submenu and the dashboard, then closes the connection. Later actions (open, create, back up,
 * list) reopen the connection lazily through makeConnection when it is null or closed. Checking a
 * table's menu item opens it through connectToTermBase and openTable, which record it in tables
 * and in defaultTB; unchecking it closes it. While info is null, the connect-dependent actions do
 * nothing and the table list is empty.
 */
package translator.database;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.DashboardView;
import translator.MainView;
import translator.MySwingWorker;
import translator.NewResource;
import translator.Resource;
import translator.ResourceInfo;
import translator.TabView;

public class DatabaseView {

    private MainView parent;
    private JMenu dbMenu;
    private JMenu basesMenu;
    private String urlName;
    private String driverClassName;
    /**
     * The connection shared by every connect-dependent method. finished() in prepareDatabase
     * closes it but keeps the reference, so each user checks both null and isClosed before using
     * it.
     */
    private Connection connection = null;
    /**
     * Raw map from table name to the TermBase opened for it. Insertion order makes searchTables
     * and the add methods visit tables in the order they were opened. openTable is the only method
     * here that adds entries.
     */
    private LinkedHashMap tables = new LinkedHashMap();
    /**
     * Connection settings adopted by the last successful prepareDatabase. Null means no database
     * has been reached yet, and connect-dependent methods then return early.
     */
    private ResourceInfo info;
    /**
     * The table opened most recently. getTermBase falls back to it when the current tab is not a
     * table; it is null until openTable succeeds.
     */
    TermBase defaultTB;
    /**
     * Flipped by the folder-import check box and read at click time when a TMX memory is imported.
     * It starts false, matching the unchecked box.
     */
    public boolean mergeTRMemories;

    public DatabaseView(MainView parent){
        this.parent = parent;
        setDatabaseMenu();
    }

    public JMenu getMenu(){
        return dbMenu;
    }


    /**
     * Replaces the connecting placeholder label of the table submenu with the localized
     * memory-tables text; prepareDatabase calls it after a successful connect.
     */
    public void setDatabaseMenuName(String name){
       basesMenu.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY TABLES"));
    }


    /**
     * Builds the whole menu once from the constructor. The entry, save, info and close items act
     * only when the current tab's resource is a TermBase; otherwise a click does nothing.
     */
    private void setDatabaseMenu(){
        dbMenu = new JMenu("Total Recall");

        JMenuItem newdb = new JMenuItem(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("NEW MEMORY TABLE..."));
        newdb.setName("MenuTRNewMemoryTable");
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_DATABASE_PLUS, newdb.getFont().getSize(), newdb.getForeground());
        newdb.setIcon(ficon);
        newdb.addActionListener(new ActionListener(){
             public void actionPerformed(ActionEvent e){
                 makeTable();
             }
        });

        // This label stays as the connecting placeholder until prepareDatabase succeeds.
        // setTablesMenu later fills the submenu with one check box per table.
        basesMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("CONNECTING TO DATABASE..."));
        basesMenu.setName("MenuTRMemoryTables");
        ficon = FontIcon.of(MaterialDesign.MDI_DATABASE, basesMenu.getFont().getSize(), basesMenu.getForeground());
        basesMenu.setIcon(ficon);

        JMenuItem newEntry = new JMenuItem(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("ADD NEW ENTRY"));
        newEntry.setName("MenuTRAddNewEntry");
        ficon = FontIcon.of(MaterialDesign.MDI_TABLE_ROW_PLUS_AFTER, newEntry.getFont().getSize(), newEntry.getForeground());
        newEntry.setIcon(ficon);
        newEntry.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                Resource resource = parent.getTabView().getCurrentResource();
                // instanceof is already false for null, so only a tab holding a TermBase is acted
                // on.
                if (resource != null && (resource instanceof TermBase)){
                    TermBase base = (TermBase)resource;
                    base.newEntry();
                }
            }
        });

        JMenuItem deleteEntry = new JMenuItem(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE ENTRY"));
        deleteEntry.setName("MenuTRDeleteEntry");
        ficon = FontIcon.of(MaterialDesign.MDI_TABLE_ROW_REMOVE, deleteEntry.getFont().getSize(), deleteEntry.getForeground());
        deleteEntry.setIcon(ficon);
        deleteEntry.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                Resource resource = parent.getTabView().getCurrentResource();
                if (resource != null && (resource instanceof TermBase)){
                    TermBase base = (TermBase)resource;
                    base.deleteEntry();
                }
            }
        });

        JMenuItem saveTable = new JMenuItem(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE AND REFRESH MEMORY TABLE"));
        saveTable.setName("MenuTRSaveAndRefreshMemoryTable");
        ficon = FontIcon.of(MaterialDesign.MDI_REFRESH, saveTable.getFont().getSize(), saveTable.getForeground());
        saveTable.setIcon(ficon);
        saveTable.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                Resource resource = parent.getTabView().getCurrentResource();
                if (resource != null && (resource instanceof TermBase)){
                    TermBase base = (TermBase)resource;
                    base.saveResource();
                }
            }
        });

        JMenuItem backupDB = new JMenuItem(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("BACKUP DATABASE"));
        backupDB.setName("MenuTRBackupDatabase");
        backupDB.addActionListener(new ActionListener(){
             public void actionPerformed(ActionEvent e){
                 backUpDatabase();
             }
        });

        JMenuItem infodb = new JMenuItem(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW MEMORY TABLE INFO..."));
        infodb.setName("MenuTRShowMemoryTableInfo");
        ficon = FontIcon.of(MaterialDesign.MDI_INFORMATION, infodb.getFont().getSize(), infodb.getForeground());
        infodb.setIcon(ficon);
        infodb.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                Resource r = parent.getTabView().getCurrentResource();
                if (r instanceof TermBase){
                    TermBase b = (TermBase)r;
                    b.showTableInfo(parent);
                }
            }
        });

        JMenuItem loadDB1 = new JMenuItem(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("RECALL MEMORY..."));
        loadDB1.setName("MenuTRRecallToMemory");
        ficon = FontIcon.of(MaterialDesign.MDI_COFFEE, loadDB1.getFont().getSize(), loadDB1.getForeground());
        loadDB1.setIcon(ficon);
        loadDB1.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Recall hands off to the memory view; it does not use this class's connection or
                // tables.
                parent.getMemoryView().TotalRecallToMemory();
            }
        });

        JMenuItem closeTable = new JMenuItem(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE MEMORY TABLE"));
        ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, closeTable.getFont().getSize(), closeTable.getForeground());
        closeTable.setIcon(ficon);
        closeTable.setName("MenuTRCloseMemoryTable");
        closeTable.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                TabView tview = parent.getTabView();
                Resource resource = tview.getCurrentResource();
                if (resource != null && (resource instanceof TermBase)){
                    resource.closeResource();
                }
            }
        });

        JMenu exchangeMenu = new JMenu(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT"));
        exchangeMenu.setName("MenuTRCATToolsExchange");
        JMenuItem loadTMX = new JMenuItem(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT TMX MEMORY") + "...");
        loadTMX.setName("MenuTRCATToolsExchangeLoadFromTMXMemory");
        loadTMX.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // The flag is read when the item is clicked, so it reflects the current state of
                // the folder-import check box.
                parent.getMemoryView().memoryOpen(2,mergeTRMemories);
            }
        });
        JMenuItem loadCSV = new JMenuItem(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT GLOSSARY")+ "...");
        loadCSV.setName("MenuTRCATToolsExchangeLoadGlossaryOrTermList");
        loadCSV.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                loadGlossaryToTable();
            }
        });
        
        JCheckBoxMenuItem mergeTMs = new JCheckBoxMenuItem(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT FILES IN FOLDER"));
        mergeTMs.setName("MenuMemoryMergeMemories");
        // The field is still false at this point in construction, so the box always starts
        // unchecked.
        mergeTMs.setSelected(mergeTRMemories);
        mergeTMs.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e) {
                // Any state other than SELECTED clears the flag, keeping it equal to the check
                // box.
                int i = e.getStateChange();
                if (i == ItemEvent.SELECTED){
                    mergeTRMemories = true;
                } else {
                    mergeTRMemories = false;
                }
            }
        });
        
        exchangeMenu.add(loadTMX);
        exchangeMenu.add(loadCSV);

        // Item order here is the order shown to the user; the table submenu sits right after the
        // new-table item.
        dbMenu.add(newdb);
        dbMenu.addSeparator();
        dbMenu.add(basesMenu);
        dbMenu.add(closeTable);
        dbMenu.addSeparator();
        dbMenu.add(loadDB1);
        dbMenu.addSeparator();
        dbMenu.add(mergeTMs);
        dbMenu.add(exchangeMenu);
        dbMenu.addSeparator();
        dbMenu.add(newEntry);
        dbMenu.add(deleteEntry);
        dbMenu.addSeparator();
        dbMenu.add(backupDB);
        dbMenu.add(saveTable);
        dbMenu.addSeparator();
        dbMenu.add(infodb);
    }

    JMenu getBasesMenu(){
        return basesMenu;
    }

    /**
     * Gives the base its main view and a new DataBaseUI before the tab is added, so the tab shows
     * a fully wired table under the given name.
     */
    private void createDatabaseTab(String name, TermBase base){
       DataBaseUI ui = new DataBaseUI(parent, base);
       base.setMainView(parent);
       base.setUI(ui);
       parent.getTabView().addTab(base, name, ui);
    }


    /**
     * Clears and rebuilds the table submenu, one check box per list element, labelled with its
     * toString. The counter is tested before each add, so the 20th item already goes into the
     * nested menu. For 45 names: items 1 to 19 go in the top submenu, 20 to 39 in the first nested
     * menu, and 40 to 45 in a second menu nested inside that.
     */
    void setTablesMenu(List list){
        basesMenu.removeAll();
        JMenu menu = basesMenu;
        int no = 0;
        Iterator it = list.iterator();
        while(it.hasNext()){
	    no ++;
            Object object = it.next();
            String name = object.toString();
            JCheckBoxMenuItem table = new JCheckBoxMenuItem(name);
            table.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getItem();
                    // The table name comes from the item's own text at event time, not from the
                    // loop variable.
                    final String name = item.getText();
                    if (e.getStateChange() == ItemEvent.SELECTED){
                        // Opening is queued with invokeLater, so it runs after the current menu
                        // event has been handled.
                        SwingUtilities.invokeLater(new Runnable(){
                            public void run(){
                                openTable(name);
                            }
                        });
                    } else {
                        // A name that was never opened gives null, and unchecking it does nothing.
                        TermBase base = (TermBase)tables.get(name);
                        if (base != null){
                            base.closeResource();
                        }
                    }
                }
            });
            // every 20 tables continue in a nested submenu
            if (no == 20){
                JMenu more = new JMenu(java.util.ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY TABLES"));
                menu.addSeparator();
		menu.add(more);
                menu = more;
                no = 0;
            }
            menu.add(table);
        }
    }

    /**
     * Makes sure a connection exists, then wraps it in a DBConnection. That wrapper gets the URL
     * and driver class recorded by makeConnection, the given languages, and the user-defined
     * column names from preferences. It then creates and opens a TermBase with the given name. It
     * returns null when info is null, or after showing an error dialog when connecting fails or
     * the driver class is missing.
     */
    public TermBase connectToTermBase(String name, String slang, String tlang) {

        if (info == null){
            return null;
        }
        try {
            // The connection is reopened here because prepareDatabase closes it once the table
            // names have been read.
            if (connection == null || connection.isClosed()) {
                connection = makeConnection(info);
            }
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(parent, ex.toString(), ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE ACCESS ERROR!"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return null;
        } catch (ClassNotFoundException ex) {
            JOptionPane.showMessageDialog(parent, ex.toString(), ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE DRIVER IS NOT INSTALLED!"), JOptionPane.INFORMATION_MESSAGE);
            ex.printStackTrace();
            return null;
        }

        // The DBConnection shares this class's connection object rather than opening its own.
        DBConnection con = new DBConnection(connection);
        con.setURL(urlName);
        con.setDriverClassName(driverClassName);
        con.setSourceLang(slang);
        con.setTargetLang(tlang);
        //get user-defined names
        con.setClientIDName(AppPreferences.dbClientCol);
        con.setFieldName(AppPreferences.dbFieldCol);
        con.setContextName(AppPreferences.dbContextCol);
        con.setNotesName(AppPreferences.dbNotesCol);
        con.setReferenceName(AppPreferences.dbURLCol);
        TermBase base = new TermBase(name);
        base.setConnection(con);
        base.openResource();
        return base;
    }

    public HashMap getTables(){
        return tables;
    }

    public String getURL(){
        return urlName;
    }

    /**
     * Connecting runs in the worker's construct step, and any open connection is closed first. A
     * failure is only printed and leaves connection null, so finished() does nothing and info
     * keeps its earlier value.
     */
    public void prepareDatabase(final ResourceInfo ri){
        MySwingWorker worker = new MySwingWorker(){
           public Object construct(){
            try {
                if (connection != null && !connection.isClosed()){
                    connection.close();

                }
                connection = makeConnection(ri);
            } catch (SQLException ex) {
                connection = null;
                System.out.println(ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE ACCESS ERROR!"));
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                connection = null;
                System.out.println(ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE DRIVER IS NOT INSTALLED!"));
                ex.printStackTrace();
            }
            return null;
           }

            // Only a successful connect makes ri the new info, which later lazy reconnects rely
            // on. Table names are read while the connection is still open, and it is closed
            // afterwards. Because the field still refers to the closed connection, isConnected
            // keeps returning true.
            public void finished() {
                if (connection != null){
                    info = ri;
                    setDatabaseMenuName(AppPreferences.database);
                    List list = getTableNames();
                    setTablesMenu(list);
                    DashboardView dashboard = parent.getDashboardView();
                    if (dashboard != null){
                        dashboard.setDatabaseTables(list);
                    }
                    try {
                        connection.close();
                    } catch (SQLException ex) {
                        Logger.getLogger(DatabaseView.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        };
        worker.start();
    }

    /**
     * Synchronized on this view, so the worker thread and UI-triggered reconnects cannot
     * interleave. Besides returning the connection, it records driverClassName and urlName and
     * sets AppPreferences.columnSize. It returns null when no driver class or no URL is given.
     */
    synchronized Connection makeConnection(ResourceInfo ri) throws SQLException, ClassNotFoundException  {

        String driverFile = ri.getDriverFile();
        String driverClass = ri.getDriverClass();
        String url = ri.getConnectionURL();
        String user = ri.getUserName();
        String pass = ri.getPassword();

        Properties props = new Properties();

	// Credentials are only added when present; an empty property set makes the call below use the
	// URL-only getConnection unless a driver file was loaded.
	if (user != null) {
	    props.put("user",user);
	}
	if (pass != null) {
	    props.put("password",pass);
	}
        Connection dbConnection = null;
        Driver fileDriver = null;
        if (driverClass != null){
            // For this embedded driver, its system home is pointed at resources/databases under
            // packagePath, and create=true is appended so a missing database is created on
            // connect.
            if (driverClass.equals("org.apache.derby.jdbc.EmbeddedDriver")){
                String databaseDir = AppPreferences.packagePath+ "resources" + AppPreferences.fs +
                        "databases" + AppPreferences.fs;
                System.setProperty("derby.system.home", databaseDir);
                url = url + "; create=true";
            }
            // A driver file is used only if it exists. If it is absent, fileDriver stays null and
            // Class.forName is skipped, so the connection comes from DriverManager with whichever
            // drivers are already registered.
            if (driverFile != null){
                File file = new File(driverFile);
                if (file.exists()){
                     URL[] urls = new URL[1];
                     try {
                        urls[0] = file.toURI().toURL();
                     } catch (MalformedURLException ex) {
                        Logger.getLogger(DatabaseView.class.getName()).log(Level.SEVERE, null, ex);
                     }
                     URLClassLoader loader = new URLClassLoader(urls);
                     // The driver is loaded and instantiated through the URLClassLoader and used
                     // directly, since DriverManager only hands out drivers visible to this class.
                     try {
                         fileDriver = (Driver) Class.forName(driverClass, true, loader)
                                 .getDeclaredConstructor().newInstance();
                     } catch (ClassNotFoundException ex) {
                         throw ex;
                     } catch (ReflectiveOperationException ex) {
                         throw new SQLException(ex);
                     }
                }
            } else {
                // Loading and initializing the class by name lets a JDBC driver register itself
                // with DriverManager from its static initializer.
                Class.forName(driverClass);
            }

            // The driver class is recorded even if the URL turns out to be null and no connection
            // is made.
            driverClassName = driverClass;
            if (url != null){
                //replace '.' with path to databases directory
                int i = url.indexOf("file:.");
                if (i != -1){
                    String databaseDir = AppPreferences.packagePath+ "resources" + AppPreferences.fs +
                        "databases";
                    url = url.replace("file:.", "file:"+databaseDir);
                }
                urlName = url;
                // The shared column size is 255 when the URL contains the product name checked
                // here, and 1600 otherwise. It is set on every connect, so the last connect wins.
                if (urlName != null && urlName.indexOf("Microsoft Access") != -1){
                    AppPreferences.columnSize = 255;
                } else {
                    AppPreferences.columnSize = 1600;
                }
                // A driver loaded from a file is called directly. Otherwise DriverManager is used,
                // with the credentials when any were given.
                if (fileDriver != null){
                    dbConnection = fileDriver.connect(url, props);
                } else if (props.size() > 0){
                    dbConnection = DriverManager.getConnection(url, props);
                } else {
                    dbConnection = DriverManager.getConnection(url);
                }
            }

        }
        return dbConnection;
    }

    /**
     * Reconnects if needed, then asks DBConnection.backup for a backup. A non-null result is a
     * file name reported to the user; null means this database type is not supported. Does nothing
     * when info is null.
     */
    public void backUpDatabase(){
        if (info == null){
            return;
        }
        try {
            if (connection == null || connection.isClosed()) {
                connection = makeConnection(info);
            }
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(parent, ex.toString(), ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE ACCESS ERROR!"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return;
        } catch (ClassNotFoundException ex) {
            JOptionPane.showMessageDialog(parent, ex.toString(), ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE DRIVER IS NOT INSTALLED!"), JOptionPane.INFORMATION_MESSAGE);
            ex.printStackTrace();
            return;
        }
        if (connection != null){
            DBConnection con = new DBConnection(connection);
            con.setURL(urlName);
            con.setDriverClassName(driverClassName);
            // The backup uses the URL and driver class recorded by the last makeConnection, not
            // those in info.
            String s = con.backup();
            if (s != null){
                JOptionPane.showMessageDialog(parent, s + " file created in CafeTran's working directory.");
            } else {
                JOptionPane.showMessageDialog(parent, "CafeTran cannot backup this type of database.");
            }
        }
    }

    /**
     * Opens the named table with the source and target languages from preferences. On success it
     * builds its tab, stores it in tables and makes it the default. A later open of the same name
     * replaces the earlier map entry.
     */
    public void openTable(String name) {
        TermBase base = connectToTermBase(name, AppPreferences.fileSLang, AppPreferences.fileTLang);
        if (base != null){
            // The wait cursor covers tab construction. Setting null afterwards makes the window
            // inherit its parent's cursor again.
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            base.setLoaded(true);
            createDatabaseTab(name, base);
            tables.put(name, base);
            defaultTB = base;
            parent.setCursor(null);
        }
    }


    /**
     * Reconnects if needed and shows the table-creation dialog on the shared connection. Does
     * nothing when info is null.
     */
    public void makeTable(){
       if (info == null){
            return;
        }
        try {
            if (connection == null || connection.isClosed()) {
                connection = makeConnection(info);
            }
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(parent, ex.toString(), ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE ACCESS ERROR!"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return;
        } catch (ClassNotFoundException ex) {
            JOptionPane.showMessageDialog(parent, ex.toString(), ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE DRIVER IS NOT INSTALLED!"), JOptionPane.INFORMATION_MESSAGE);
            ex.printStackTrace();
            return;
        }

        if (connection != null){
            TableMaker dlg = new TableMaker(parent,  ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("NEW MEMORY TABLE"),
                    connection);
            // Centers the dialog over the window. With a 1000x800 frame at (100,50) and a 400x300
            // dialog, it lands at (400,300).
            Dimension dlgSize = dlg.getPreferredSize();
            Dimension frmSize = parent.getSize();
            Point loc = parent.getLocationOnScreen();
            dlg.setLocation(
                (frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);
            dlg.setVisible(true);
        }

    }

    /**
     * True whenever the field holds a connection, open or closed.
     */
    public boolean isConnected(){
        return connection != null;
    }

    /**
     * Lists table names in the PUBLIC schema, using the connection's catalog when it has a
     * non-empty one. It returns an empty list when info is null or connecting fails. An SQL error
     * partway through returns the names read so far.
     */
    public List getTableNames(){

        ResultSet resultSet;
        List tnames = new ArrayList();

        if (info != null){
            try {
                if (connection == null || connection.isClosed()) {
                    connection = makeConnection(info);
                }
                DatabaseMetaData dbmd = connection.getMetaData();
                String[] types = { "TABLE" } ;
                int i;
                // For this URL prefix, names come from column 1 of a query result. For other URLs
                // they come from column 3 of the getTables metadata result, which holds the table
                // name.
                if (urlName.startsWith("jdbc:oracle")){
                    Statement stmt = connection.createStatement();
                    resultSet = stmt.executeQuery("SELECT * FROM user_tables");
                    i = 1;
                } else {
                    String n = connection.getCatalog();
                    if (n != null && n.length() > 0){
                        resultSet = dbmd.getTables(n, "PUBLIC", "%", types);
                    } else {
                        resultSet = dbmd.getTables(null, "PUBLIC", "%", types);
                    }
                    i = 3;
                }
                boolean sqlite = false;
                // The suffix filter below applies only to URLs with this prefix; other databases
                // keep every table name.
                if (urlName.startsWith("jdbc:sqlite")){
                    sqlite = true;
                }
                while (resultSet.next()) {
                    String tableName = resultSet.getString(i);
                    // skip SQLite full-text index shadow tables
                    if (sqlite && (tableName.endsWith("_content") ||tableName.endsWith("_segments") ||
                            tableName.endsWith("_docsize") ||
                            tableName.endsWith("_stat") ||tableName.endsWith("_segdir")
                        )) {
                        continue;
                    }
                    tnames.add(tableName);
                }
            } catch (SQLException e) {
                System.out.println(ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE ACCESS ERROR!"));
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                System.out.println(ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE DRIVER IS NOT INSTALLED!"));
                e.printStackTrace();
            }
        }
        return tnames;
    }

    /**
     * Queued on the event thread. Each opened table searches its source side for mode 6 or its
     * target side for mode 7; any other mode does nothing. s and r are passed through unchanged.
     */
    public void searchTables(final String s, final String r, final int mode){
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                Collection t = tables.values();
                Iterator it = t.iterator();
                while (it.hasNext()) {
                    Object object = it.next();
                    TermBase tb = (TermBase)object;
                    if (mode == 6){
                        tb.searchSource(s,r);
                    } else if (mode == 7){
                        tb.searchTarget(s,r);
                    }
                }
            }
        });
    }


    /**
     * Asks each opened table that is not blocked to add an entry itself. Blocked tables are
     * skipped.
     */
    public void addTermToTablesDirect(){
        if (tables != null){
            Collection t = tables.values();
            Iterator it = t.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                TermBase tb = (TermBase)object;
                if (!tb.isBlocked()){
                    tb.addEntryDirectToBase();
                }
            }
        }
    }

    /**
     * Adds the same entry with all the given fields to each opened table that is not blocked.
     */
    public void addTermToTables(String source, String target, String user, String field, String note,
            String reference, String context){
        if (tables != null){
            Collection t = tables.values();
            Iterator it = t.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                TermBase tb = (TermBase)object;
                if (!tb.isBlocked()){
                    tb.addEntry(source, target, user, field, note, reference, context);
                }
            }
        }
    }

    /**
     * Returns the current tab's TermBase if there is one, else the last opened table. That
     * fallback is null before any table has been opened.
     */
    public TermBase getTermBase(){
        Resource resource = parent.getTabView().getCurrentResource();
        if (resource != null && (resource instanceof TermBase)){
            TermBase base = (TermBase)resource;
            return base;
        } else {
            return defaultTB;
        }
    }

    /**
     * Opens the shared resource dialog for glossaries. Its form path is packagePath plus
     * "forms/GlossaryAddResource", and it is centered over the window the same way as in
     * makeTable.
     */
    public void loadGlossaryToTable(){
        String s = ResourceBundle.getBundle(
                        "translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARY");
        String t = "Glossary";
        String rp = AppPreferences.packagePath+ "forms/"+t+"AddResource";
        NewResource dlg = new NewResource(parent, s, rp, 8);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = parent.getSize();
        Point loc = parent.getLocationOnScreen();
        dlg.setLocation(
            (frmSize.width - dlgSize.width) / 2 + loc.x,
            (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }
}
