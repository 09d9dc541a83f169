/*
 * Shows a modal dialog that asks for a table name, the optional subject, client, notes, reference
 * and context columns, and up to eight language columns, then builds and runs the SQL that creates
 * that table on the given connection. The constructor builds the form through jbInit, and the OK
 * button, or Enter, leads to actionPerformed, which calls makeTable and then refreshes the table
 * lists in the parent's database and dashboard views. makeTable picks the CREATE syntax by
 * matching substrings of the database URL, adds one column per filled-in field in a fixed order,
 * and then runs extra statements for Oracle, H2 and SQLite. The form's combo boxes are the only
 * state shared between building the dialog and creating the table.
 */
package translator.database;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import translator.AppPreferences;
import translator.DashboardView;
import translator.LanguageCodes;
import translator.MainView;

final class TableMaker extends JDialog implements ActionListener {
	/**
	 * The first two language combos are always created by jbInit, so makeTable reads them without
	 * a null check.
	 */
	private JComboBox comboL1 = null;
	private JComboBox comboL2 = null;

	/**
	 * comboL3 to comboL8 stay null unless the matching AppPreferences column name is non-empty,
	 * and makeTable skips each null one.
	 */
	private JComboBox comboL3 = null;

	private JComboBox comboL4 = null;
	private JComboBox comboL5 = null;
	private JComboBox comboL6 = null;

	private JComboBox comboL7 = null;
	private JComboBox comboL8 = null;

	/**
	 * The optional column combos are created only when the matching preference is non-empty;
	 * otherwise they stay null and makeTable leaves that column out of the table.
	 */
	private JComboBox DBClient = null;

	private JComboBox DBField = null;
	private JComboBox DBContext = null;
	private JComboBox DBNotes = null;
	private JComboBox DBRef = null;

	private JTextField namefield;
	private JButton jb1,jb2;
	/**
	 * Connection used by makeTable to run the statements; when it is null, pressing OK does
	 * nothing and the dialog stays open.
	 */
	private Connection connection;

	MainView parent;

	/**
	 * Builds a modal dialog owned by the main view; a failure while laying out the form is printed
	 * and the dialog is still returned.
	 */
	TableMaker(MainView parent, String title, Connection connection) {
		super(parent, title, true);
		this.parent = parent;
		this.connection = connection;							
		// Turns on window events so that processWindowEvent sees a close from the title bar and
		// can treat it like Cancel.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try  {
			jbInit();
			pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Lays out the table name field on top, the column choices in the centre and the OK and Cancel
	 * buttons at the bottom, with every label taken from the resource bundle for the user's
	 * locale.
	 */
	private void jbInit() throws Exception {
		//BEGIN PROPERTY SECTION
		JPanel dbasePanel1 = new JPanel();
		dbasePanel1.setOpaque(false);
		dbasePanel1.setLayout(new GridLayout(0,1, 5,5));
		dbasePanel1.setBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROPERTIES")));
		JLabel fieldCol, userCol, notesCol, refCol, contextCol, langCols;

		// Each optional column row gets a blank first entry and the configured name second;
		// because the blank entry is selected at first, the column is left out unless the user
		// picks the name or types one.
		if (AppPreferences.dbFieldCol.length() > 0) {
			fieldCol = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBJECT COLUMN NAME:"));
			fieldCol.setHorizontalAlignment(JLabel.LEFT);
			dbasePanel1.add(fieldCol);

			DBField = new JComboBox();
			DBField.addItem("");
			DBField.addItem(AppPreferences.dbFieldCol);
			DBField.setEditable(true);
			dbasePanel1.add(DBField);		  
		}

		if (AppPreferences.dbClientCol.length() > 0) {
			userCol = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLIENT COLUMN NAME:"));
			userCol.setHorizontalAlignment(JLabel.LEFT);
			dbasePanel1.add(userCol);

			DBClient = new JComboBox();
			DBClient.addItem("");
			DBClient.addItem(AppPreferences.dbClientCol);
			DBClient.setEditable(true);
			dbasePanel1.add(DBClient);
		}

		if (AppPreferences.dbNotesCol.length() > 0) {
			notesCol = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOTES COLUMN NAME:"));
			notesCol.setHorizontalAlignment(JLabel.LEFT);
			dbasePanel1.add(notesCol);

			DBNotes = new JComboBox();
			DBNotes.addItem("");
			DBNotes.addItem(AppPreferences.dbNotesCol);

			DBNotes.setEditable(true);
			dbasePanel1.add(DBNotes);
		}

		if (AppPreferences.dbURLCol.length() > 0) {
			refCol = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REFERENCE COLUMN NAME:"));
			refCol.setHorizontalAlignment(JLabel.LEFT);
			dbasePanel1.add(refCol);

			DBRef = new JComboBox();
			DBRef.addItem("");
			DBRef.addItem(AppPreferences.dbURLCol);
			DBRef.setEditable(true);
			dbasePanel1.add(DBRef);
		}

		if (AppPreferences.dbContextCol.length() > 0) {
			contextCol = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTEXT COLUMN NAME:"));
			contextCol.setHorizontalAlignment(JLabel.LEFT);
			dbasePanel1.add(contextCol);

			DBContext = new JComboBox();
			DBContext.addItem("");
			DBContext.addItem(AppPreferences.dbContextCol);
			DBContext.setEditable(true);
			dbasePanel1.add(DBContext);
		}

		langCols = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LANGUAGES")+":");
		langCols.setHorizontalAlignment(JLabel.LEFT);
		dbasePanel1.add(langCols);

		// Writes the file's source and target languages into the shared AppPreferences when no
		// first or second language column is set, so the change stays in effect after this dialog
		// closes.
		if (AppPreferences.dbOneCol.length() == 0)
		  AppPreferences.dbOneCol = AppPreferences.fileSLang;
		if (AppPreferences.dbTwoCol.length() == 0)
		  AppPreferences.dbTwoCol = AppPreferences.fileTLang;

		comboL1 = new JComboBox(LanguageCodes.getNames());
        comboL1.insertItemAt("", 0);
		comboL1.setEditable(true);
		// Picks the display name for the stored code; if neither code maps to a name, the raw
		// stored text is shown in the editable combo instead.
		String val = LanguageCodes.getName(AppPreferences.dbOneCol);
		if (val == null)
		  // fall back to the file's source language
		  val = LanguageCodes.getName(AppPreferences.fileSLang);
		if (val != null)
		  comboL1.setSelectedItem(val);
		else
		  comboL1.setSelectedItem(AppPreferences.dbOneCol);
		dbasePanel1.add(comboL1);

		comboL2 = new JComboBox(LanguageCodes.getNames());
        comboL2.insertItemAt("", 0);
		comboL2.setEditable(true);
		val = LanguageCodes.getName(AppPreferences.dbTwoCol);
		if (val == null)
    	  // fall back to the file's target language
		  val = LanguageCodes.getName(AppPreferences.fileTLang);
		if (val != null)
		  comboL2.setSelectedItem(val);
		else
		  comboL2.setSelectedItem(AppPreferences.dbTwoCol);
		dbasePanel1.add(comboL2);

		// Extra language combos start on the inserted blank entry at index 0, so they add a column
		// only if the user chooses a language.
		if (AppPreferences.dbThreeCol.length() > 0) {
			comboL3 = new JComboBox(LanguageCodes.getNames());
            comboL3.insertItemAt("", 0);
			comboL3.setEditable(true);
			comboL3.setSelectedIndex(0);
			dbasePanel1.add(comboL3);
		}

		if (AppPreferences.dbFourCol.length() > 0) {
			comboL4 = new JComboBox(LanguageCodes.getNames());
            comboL4.insertItemAt("", 0);
			comboL4.setEditable(true);
			comboL4.setSelectedIndex(0);
			dbasePanel1.add(comboL4);
		}

		if (AppPreferences.dbFiveCol.length() > 0) {
			comboL5 = new JComboBox(LanguageCodes.getNames());
            comboL5.insertItemAt("", 0);
			comboL5.setEditable(true);
			comboL5.setSelectedIndex(0);
			dbasePanel1.add(comboL5);
		}

		if (AppPreferences.dbSixCol.length() > 0) {
			comboL6 = new JComboBox(LanguageCodes.getNames());
            comboL6.insertItemAt("", 0);
			comboL6.setEditable(true);
			comboL6.setSelectedIndex(0);
			dbasePanel1.add(comboL6);
		}

		if (AppPreferences.dbSevenCol.length() > 0) {
			comboL7 = new JComboBox(LanguageCodes.getNames());
            comboL7.insertItemAt("", 0);
			comboL7.setEditable(true);
			comboL7.setSelectedIndex(0);
			dbasePanel1.add(comboL7);
		}

		if (AppPreferences.dbEightCol.length() > 0) {
			comboL8 = new JComboBox(LanguageCodes.getNames());
            comboL8.insertItemAt("", 0);
			comboL8.setEditable(true);
			comboL8.setSelectedIndex(0);
			dbasePanel1.add(comboL8);
		}

		namefield = new JTextField();
		// Fixes the preferred width at 200 pixels and keeps the field's natural height.
		namefield.setPreferredSize(new Dimension(200,namefield.getPreferredSize().height));
	
		jb1=new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
		jb2=new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
		jb1.addActionListener(this);
		jb2.addActionListener(this);
	
		JPanel panel1 = new JPanel();
		panel1.setOpaque(false);
		panel1.setLayout(new GridLayout(0,1, 5,5));
		panel1.setBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TABLE NAME:")));

		JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayout(0, 2, 10, 0));
		panel2.setOpaque(false);
		panel2.setBorder(new EmptyBorder(new Insets(10, 0, 5, 0)));

		JPanel panel3 = (JPanel)this.getContentPane();
		panel3.setBorder(new EmptyBorder(new Insets(10, 10, 0, 10)));
		panel3.setLayout(new BorderLayout());
		this.setResizable(false);
		
		panel1.add(namefield);
		panel2.add(jb1);
		panel2.add(jb2);

		panel3.add(panel1, BorderLayout.NORTH);
		panel3.add(dbasePanel1, BorderLayout.CENTER);
		panel3.add(panel2, BorderLayout.SOUTH);

		// Enter and Escape anywhere inside the dialog press OK or Cancel through doClick, so the
		// keys follow the same path in actionPerformed as a mouse click.
		panel3.getActionMap().put("ENTER", new AbstractAction("ENTER") {
			public void actionPerformed(ActionEvent evt) {
				jb1.doClick();
			}
		});

		panel3.getActionMap().put("ESC", new AbstractAction("ESC") {
			public void actionPerformed(ActionEvent evt) {
				jb2.doClick();
			}
		});				
		
		panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");		
	}

	/**
	 * A close from the title bar disposes the dialog like Cancel, so no table is created.
	 */
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			cancel();
		super.processWindowEvent(e);
	}

	private void cancel() {
		dispose();
	}
	
	public void actionPerformed(ActionEvent e)  {
		if (e.getSource()==jb2) 
			cancel();
		else if (e.getSource()==jb1) {
			// With no connection the handler returns before touching the progress bar or hiding
			// the dialog.
			if (connection == null)
			  return;
			
			// Shows the parent's progress bar in indeterminate mode with the table name as typed,
			// before any spaces or hyphens are replaced.
			JProgressBar bar = parent.getPretranslateProgressBar();
			bar.setIndeterminate(true);
			bar.setStringPainted(true);
			bar.setString("Creating " + namefield.getText() + "...");
			
			// The dialog is hidden before makeTable runs and disposed only after the lists have
			// been refreshed.
			setVisible(false);
			makeTable();
			
			// Reloads the table names from the database view and hands the same list to the tables
			// menu and, if there is one, to the dashboard.
			DatabaseView dv = parent.getDatabaseView();
			List list = dv.getTableNames();
			dv.setTablesMenu(list);

			DashboardView dashboard = parent.getDashboardView();
			if (dashboard != null)
			  dashboard.setDatabaseTables(list);

			// The bar is removed whether or not the statements in makeTable succeeded, because
			// makeTable logs SQL errors and does not rethrow them.
			parent.removePretranslateProgressBar(bar);
			dispose();
		}	 
	}

	/**
	 * Turns the form into SQL text: a CREATE command in sb for every database, a comma list of
	 * language codes in langs for H2, and for SQLite an fts4 virtual table statement plus column
	 * and value lists for a seed INSERT. The statements are then run in one try block.
	 */
	private void makeTable() {
		StringBuilder langs = new StringBuilder();
		// An editable combo returns the typed text; a display name known to LanguageCodes becomes
		// its code, and any other text is used as the column name unchanged.
		String lang = (String)comboL1.getSelectedItem();
		String lang1="";
		if (lang.length() > 0) {
			String val = LanguageCodes.getCode(lang);
			if (val != null)
			  lang1 = val;
			else
			  lang1 = lang;
			langs.append(lang1);
		}
		
		lang = (String)comboL2.getSelectedItem();
		String lang2="";
		if (lang.length() > 0) {
			String val = LanguageCodes.getCode(lang);
			if (val != null)
			  lang2 = val;
			else
			  lang2 = lang;
			// Adds a comma only when a code is already in langs, so a blank first language does
			// not leave a leading comma in the list used for the H2 index.
			if (langs.length() > 0)
			  langs.append(',');
			langs.append(lang2);
		}
		
		String lang3="";
		// Languages 3 to 8 follow the same pattern but are skipped when their combo was never
		// created.
		if (comboL3 != null) {
			lang = (String)comboL3.getSelectedItem();
			if (lang.length() > 0) {
				String val = LanguageCodes.getCode(lang);
				if (val != null)
				  lang3 = val;
				else
				  lang3 = lang;
				if (langs.length() > 0)
				  langs.append(',');
				langs.append(lang3);
			}
		}

		String lang4="";
		if (comboL4 != null) {
			lang = (String)comboL4.getSelectedItem();
			if (lang.length() > 0) {
				String val = LanguageCodes.getCode(lang);
				if (val != null)
				  lang4 = val;
				else
				  lang4 = lang;
				if (langs.length() > 0)
				  langs.append(',');
				langs.append(lang4);
			}
		}

		String lang5="";
		if (comboL5 != null) {
			lang = (String)comboL5.getSelectedItem();
			if (lang.length() > 0) {
				String val = LanguageCodes.getCode(lang);
				if (val != null)
				  lang5 = val;
				else
				  lang5 = lang;
				if (langs.length() > 0)
				  langs.append(',');
				langs.append(lang5);
			}
		}

		String lang6="";
		if (comboL6 != null) {
			lang = (String)comboL6.getSelectedItem();
			if (lang.length() > 0) {
				String val = LanguageCodes.getCode(lang);
				if (val != null)
				  lang6 = val;
				else
				  lang6 = lang;
				if (langs.length() > 0)
				  langs.append(',');
				langs.append(lang6);
			}
		}

		String lang7="";
		if (comboL7 != null) {
			lang = (String)comboL7.getSelectedItem();
			if (lang.length() > 0) {
				String val = LanguageCodes.getCode(lang);
				if (val != null)
				  lang7 = val;
				else
				  lang7 = lang;
				if (langs.length() > 0)
				  langs.append(',');
				langs.append(lang7);
			}
		}

		String lang8="";
		if (comboL8 != null) {
			lang = (String)comboL8.getSelectedItem();
			if (lang.length() > 0) {
				String val = LanguageCodes.getCode(lang);
				if (val != null)
				  lang8 = val;
				else
				  lang8 = lang;
				if (langs.length() > 0)
				  langs.append(',');
				langs.append(lang8);
			}
		}
		
		// Only hyphens and spaces in the table name are changed, for example "my table-1" becomes
		// my_table_1; other characters go into the SQL unchanged.
		String name = namefield.getText();
		if (name.indexOf("-") != -1)
		  name = name.replaceAll("-","_");
		if (name.indexOf(" ") != -1)
		  name = name.replaceAll(" ","_");
		
		// A field left blank or holding only spaces stays null, and its column is then left out.
		String context = null;
		if (DBContext != null) {
			String s = (String)DBContext.getSelectedItem();
			if (s.trim().length() > 0)
			  context = s;
		}

		String subject = null;
		if (DBField != null) {
			String s = (String)DBField.getSelectedItem();
			if (s.trim().length() > 0)
			  subject = s;
		}

		String user = null;
		if (DBClient != null) {
			String s = (String)DBClient.getSelectedItem();
			if (s.trim().length() > 0)
			  user = s;
		}

		String notes = null;
		if (DBNotes != null) {
			String s = (String)DBNotes.getSelectedItem();
			if (s.trim().length() > 0)
			  notes = s;
		}

		String reference = null;
		if (DBRef != null) {
			String s = (String)DBRef.getSelectedItem();
			if (s.trim().length() > 0)
			  reference = s;
		}
			
		StringBuffer sb = new StringBuffer();
		StringBuilder createIndexCommand = null;
		StringBuilder sqlColumns = new StringBuilder("(");
		StringBuilder sqlValues = new StringBuilder("(");

		String createCommand;
		// The URL is tested against the known prefixes in order and the first match wins; a null
		// or unknown URL falls through to the AUTO_INCREMENT form. db is 1 for Oracle and 2 for
		// Access, and the booleans mark H2, SQLite and MySQL or MariaDB.
		String driver = parent.getDatabaseView().getURL();
		int db = 0;
		boolean H2 = false;
		boolean sqlite = false;
		boolean mysql = false;
		if (driver != null && driver.indexOf("jdbc:h2:") != -1) {
			createCommand = "CREATE TABLE " + name + " (Id INTEGER not null primary key AUTO_INCREMENT,";
			H2 = true;
		}
		else if (driver != null && driver.indexOf("jdbc:derby:") != -1) {
			//Java DB
			createCommand = "CREATE TABLE " + name + " (Id INTEGER not null primary key GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),";
		}
		else if (driver != null && driver.indexOf("jdbc:hsqldb:") != -1) {
			createCommand = "CREATE CACHED TABLE " + name + " (Id INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY,";
		}
		else if (driver != null && driver.indexOf("jdbc:oracle") != -1) {
			createCommand = "CREATE TABLE " + name + " (Id INTEGER not null PRIMARY KEY,";
			// Oracle has no auto-increment clause here; after the table exists, a sequence and a
			// trigger fill Id.
			db = 1;
		}
		else if (driver != null && driver.indexOf("Microsoft Access") != -1) {
			createCommand = "CREATE TABLE " + name + " (Id AUTOINCREMENT PRIMARY KEY,";
			db = 2;
		}
		else if (driver != null && driver.indexOf("jdbc:sqlite") != -1) {
			createCommand = "CREATE TABLE " + name + " (Id INTEGER not null PRIMARY KEY,";
			// For SQLite this fts4 statement is the one run later; sb is still built but is not
			// executed for SQLite.
			createIndexCommand = new StringBuilder("CREATE VIRTUAL TABLE "+name+" USING fts4(");
			sqlite = true;
		}
		else if (driver != null && (driver.indexOf("jdbc:mysql") != -1 || driver.indexOf("jdbc:mariadb") != -1)) {
			// FULLTEXT indexes are appended to the CREATE command
			createCommand = "CREATE TABLE " + name + " (Id INTEGER not null primary key AUTO_INCREMENT,";
			// For MySQL and MariaDB this collects FULLTEXT clauses that are added inside the
			// CREATE command before its closing parenthesis.
			createIndexCommand = new StringBuilder("");
			mysql = true;
		}
		else {
			createCommand = "CREATE TABLE " + name + " (Id INTEGER not null primary key AUTO_INCREMENT,";
		}
		
		// tableName keeps the cleaned table name, because name is reused below for each column
		// name.
		String tableName = name;
		sb.append(createCommand);
	
		// Oracle and Access name the date column Day, with DATE and DATETIME types; every other
		// database gets a DATE column named Date.
		if (db == 1)
		  sb.append("Day DATE,");
		else if (db == 2)
		  sb.append("Day DATETIME,");
		else
		  sb.append("Date DATE,");

		// Columns are added in the order client, subject, languages 1 to 8, context, notes,
		// reference. Each block changes hyphens to underscores, adds the column with a trailing
		// comma, and adds the same name to the fts4 list or to a FULLTEXT clause.
		if (user != null) {
			name = user;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			sb.append(name + " VARCHAR(100),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}

		if (subject != null) {
			name = subject;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			sb.append(name + " VARCHAR(100),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}

		// Language columns use AppPreferences.columnSize as the VARCHAR length; a code such as
		// pt-BR becomes the column pt_BR.
		if (lang1.trim().length() > 0) {
			name = lang1;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			sb.append(name + " VARCHAR(" + AppPreferences.columnSize + "),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}

		if (lang2.trim().length() > 0) {
			name = lang2;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			sb.append(name + " VARCHAR(" + AppPreferences.columnSize + "),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}

		if (lang3.trim().length() > 0) {
			name = lang3;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			sb.append(name + " VARCHAR(" + AppPreferences.columnSize + "),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}
		
		if (lang4.trim().length() > 0) {
			name = lang4;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			sb.append(name + " VARCHAR(" + AppPreferences.columnSize + "),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}
		
		if (lang5.trim().length() > 0) {
			name = lang5;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			sb.append(name + " VARCHAR(" + AppPreferences.columnSize + "),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}
		
		if (lang6.trim().length() > 0) {
			name = lang6;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			sb.append(name + " VARCHAR(" + AppPreferences.columnSize + "),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}
		
		if (lang7.trim().length() > 0) {
			name = lang7;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			sb.append(name + " VARCHAR(" + AppPreferences.columnSize + "),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}
		
		if (lang8.trim().length() > 0) {
			name = lang8;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			sb.append(name + " VARCHAR(" + AppPreferences.columnSize + "),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}

		if (context != null) {
			name = context;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			// Context and notes get VARCHAR(800), except on Access, where they use the configured
			// column size.
			if (db == 2)
			  sb.append(name + " VARCHAR(" + AppPreferences.columnSize + "),");
			else
			  sb.append(name + " VARCHAR(800),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}

		if (notes != null) {
			name = notes;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			if (db == 2)
			  sb.append(name + " VARCHAR(" + AppPreferences.columnSize + "),");
			else
			  sb.append(name + " VARCHAR(800),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}
		
		if (reference != null) {
			name = reference;
			if (name.indexOf("-") != -1) name = name.replaceAll("-","_");
			// The reference column is a fixed VARCHAR(200) on every database.
			sb.append(name + " VARCHAR(200),");
			if (sqlite) {
				createIndexCommand.append(name);
				createIndexCommand.append(", ");
				sqlColumns.append(name);
				sqlColumns.append(",");
				sqlValues.append("'#");
				sqlValues.append(name);
				sqlValues.append("', ");
			}
			else if (mysql) {
				createIndexCommand.append(" FULLTEXT(");
				createIndexCommand.append(name);
				createIndexCommand.append("),");
			}
		}
		
		// Drops the last comma of the FULLTEXT clauses and appends them, so with columns en and fr
		// the command ends with "fr VARCHAR(n), FULLTEXT(en), FULLTEXT(fr)" before the closing
		// parenthesis.
		if (mysql) {
			createIndexCommand.setLength(createIndexCommand.length()-1);
			sb.append(createIndexCommand);
			createIndexCommand = null;
		}
		
		// Removes the comma left after the last column; for MySQL the text already ends in a
		// parenthesis, so nothing is removed.
		if (sb.charAt(sb.length()-1) == ',')
		  sb.deleteCharAt(sb.length()-1);
		
		sb.append(")");
		
		// Trims the trailing ", " from each list: "fts4(en, fr, " becomes "fts4(en, fr);",
		// "(en,fr," becomes "(en,fr)" and "('#en', '#fr', " becomes "('#en', '#fr')". The length
		// checks leave a list that is only "(" unchanged.
		if (sqlite) {
			createIndexCommand.setLength(createIndexCommand.length()-2);
			createIndexCommand.append(");");

			if (sqlColumns.length() > 1) {
			  sqlColumns.setLength(sqlColumns.length()-1);
			  sqlColumns.append(")");
			}

			if (sqlValues.length() > 2) {
			  sqlValues.setLength(sqlValues.length()-2);
			  sqlValues.append(")");
			}
		}

		try {
		  Statement stmt = connection.createStatement();
		  // SQLite runs the virtual table statement; every other database runs the CREATE TABLE
		  // command built in sb.
		  if (sqlite)
		    stmt.executeUpdate(createIndexCommand.toString());
		  else
		  stmt.executeUpdate(sb.toString());
		  stmt.close();

		  // Commits only when the connection is not in auto-commit mode, and does so before the
		  // Oracle and H2 follow-up statements run.
		  boolean autocommit = connection.getAutoCommit();
		  if (!autocommit)
		    connection.commit();
		  
		  if (db == 1) {
			// Creates tableName_seq starting at 1 with no maximum, and a before-insert trigger
			// that copies its next value into Id for each new row.
			String s1 = "create sequence " + tableName + "_seq\nstart with 1\nincrement by 1\nnomaxvalue";
			String s2 = "create or replace trigger "+tableName+"_trigger before insert on "+tableName+" for each row begin SELECT "+tableName+"_seq.nextval into :new.Id from dual; end;";
		    stmt = connection.createStatement();
		    stmt.executeQuery(s1);
		    stmt.executeQuery(s2);
		    stmt.close();
		  }
		  if (H2) {
			String init = "CREATE ALIAS IF NOT EXISTS FT_INIT FOR \"org.h2.fulltext.FullText.init\"";
			String call = "CALL FT_INIT()";
			// H2 full-text indexing needs FT_INIT registered and called first; the index then
			// covers the language codes upper-cased with hyphens turned into underscores, for
			// example "en,pt-BR" becomes "EN,PT_BR", in schema PUBLIC on the upper-cased table
			// name.
			String cols = langs.toString().toUpperCase().replaceAll("-","_");
			String q = "CALL FT_CREATE_INDEX('PUBLIC', '" + tableName.toUpperCase() + "','"+cols+"')";
			
			stmt = connection.createStatement();
			stmt.execute(init);
			stmt.execute(call);
			stmt.execute(q);
			stmt.close();
		  }
		  else if (sqlite) {
			  // Inserts one row into the SQLite table in which each indexed column holds '#'
			  // followed by its own column name.
			  String sql = "INSERT INTO " + tableName + " " + sqlColumns.toString() + " VALUES " + sqlValues.toString() + ";";
			  Statement stmt2 = connection.createStatement();
			  stmt2.executeUpdate(sql);
			  stmt2.close();
		  }
		}
		catch (SQLException ex) {
		  // Any SQL failure is logged under the DatabaseView logger and swallowed, so
		  // actionPerformed still refreshes the lists and closes the dialog.
		  Logger.getLogger(DatabaseView.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
