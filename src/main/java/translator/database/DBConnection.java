/*
 * Wraps one JDBC connection to a terminology table and keeps the rows currently selected as an
 * observable list of Term objects, reporting SQL errors through Swing dialogs. The caller sets the
 * URL, driver name, table and language column names first. The select methods then run a query,
 * record column names and types in shared arrays and locate the source and target columns.
 * nextTerms or previousTerms turn one page of the held ResultSet into Terms through setTerm. Edits
 * go back through updateDB or removeTerms, and searches branch on the backend detected from the
 * URL: H2, SQLite and MySQL use full-text or LIKE queries, other databases a regular-expression
 * scan of the held rows.
 */
package translator.database;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.jdesktop.observablecollections.ObservableCollections;

import translator.AppPreferences;

/**
 * All methods share unsynchronized mutable state: the open statement and result set, the column
 * metadata of the last selection and the paging counters. A select method must therefore run
 * before paging, editing or searching reads that state.
 */
public class DBConnection {

    /**
     * Set by the constructor and never replaced; every statement in this class is created from it,
     * and closeConnection closes it.
     */
    private Connection connection;
    /**
     * Statement that owns rs; selectAllRows and the selectRows overloads close the previous one
     * before replacing it, and closing a statement also closes the result set it produced.
     */
    private Statement stmt;
    /**
     * Result set of the latest selection; paging, in-place edits and the regular-expression search
     * all move its cursor, so its position is state shared between those calls.
     */
    private ResultSet rs;
    /**
     * Column names and JDBC type codes of the latest selection, indexed from 0 while JDBC numbers
     * columns from 1, so column i is cnames[i - 1]; every select method builds new arrays.
     */
    private String[] cnames;
    private int[] ctypes;
    /**
     * Configured names of the role columns, stored as given and compared with hyphens replaced by
     * underscores and case ignored, e.g. "en-US" matches a column EN_US.
     */
    String referenceName = "";
    String noteName = "";
    String fieldName = "";
    String contextName = "";
    String idName = "";
    String sourceName = "";
    String targetName = "";
    /**
     * Set to true when a selection contains a column of that role or type; no method here clears
     * them, so they stay true after switching to a table without such a column.
     */
    boolean reference = false;
    boolean note = false;
    boolean field = false;
    boolean context = false;
    boolean clientID = false;
    boolean date = false;
    boolean time = false;
    boolean timestamp = false;
    /**
     * Observable wrappers from the constructor, so listeners see every clear and add; these lists
     * are cleared and refilled in place, never replaced.
     */
    List<String> columns;
    /**
     * Column count of the latest selection; bounds the loops in setTerm, newTerm and
     * updateDBSQLStatetment.
     */
    int columnCount;
    List<Term> terms;
    /**
     * Built by setTable and run by selectAllRows; null until setTable has been called.
     */
    String selectAllRowsQuery;
    String selectRangeQuery;
    /**
     * Rows per page for nextTerms and previousTerms and the row count of the paged LIMIT queries.
     */
    int page = 50;
    /**
     * Row number the cursor stood on before the current page was read; previousTerms steps it back
     * by page to find the earlier page.
     */
    int pointer = 1;
    /**
     * 1-based positions of the source and target columns, -1 when unknown; the select methods only
     * assign them on a match, so a value from an earlier selection survives when no column
     * matches.
     */
    int srcCol = -1;
    int trgCol = -1;
    /**
     * Counter for the integer columns of blank Terms from newTerm; it grows by one per integer
     * column and is never reset.
     */
    int newNo = 0;
    String tableName;
    String url;
    private String driverClassName;
    /**
     * When true, updateDB writes null into auto-increment columns instead of skipping them; setURL
     * turns it on for HSQLDB URLs.
     */
    public boolean autoIncrementNull = false;
    // 0 selects a forward-only result set
    private int resultSetType = 1;
    // 0 selects a read-only result set
    private int resultSetConcurrencyMode = 1;
    /**
     * Fetch-size hint passed to every select statement; setURL sets 0 for Microsoft Access URLs,
     * which by JDBC rules leaves the choice to the driver.
     */
    private int fetchSize = 100;
    // 0 = H2, 1 = SQLite, 2 = MySQL/MariaDB, -1 = other
    private int sqlType = -1;
    /**
     * Row offset of the current page in the LIMIT queries; -1 means the next getNextRowsQuery
     * starts at 0, and nextTerms sets -1 again when a page comes back empty.
     */
    private int offset = -1;
    /**
     * Text of the last source or target search; refresh clears it, so getQuery tells whether a
     * search result is showing.
     */
    private String query;

    /**
     * Takes an already opened connection; no query runs here, so setURL, setTable and a select
     * method must follow before any rows can be read.
     */
    public DBConnection(Connection connection) {
        this.connection = connection;
        List<Term> list1 = new ArrayList<Term>();
        List<String> list2 = new ArrayList<String>();
        terms = ObservableCollections.observableList(list1);
        columns = ObservableCollections.observableList(list2);
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Reloads from the first page: on H2, SQLite and MySQL through the LIMIT query of
     * getNextRowsQuery with the offset reset to 0, elsewhere through selectAllRows, then nextTerms
     * fills the terms list.
     */
    public void refresh() throws SQLException {
        query = null;
        // Committing first makes the reloaded rows include edits made through the old result set
        // when auto-commit is off.
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
        setOffset(-1);
        // Null only for backends other than H2, SQLite and MySQL, which have no paged query here.
        String nq = getNextRowsQuery();
        if (nq == null) {
            selectAllRows();
        } else {
            selectRows(nq);
        }
        nextTerms();
    }

    /**
     * Each close step has its own try, so a failure is logged and the remaining steps still run;
     * the result set goes before its statement, and pending work is committed before the
     * connection closes.
     */
    public void closeConnection() {
        if ( connection != null ) {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            try {
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            } catch (SQLException ex) {
                Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                connection.close();
            } catch (SQLException ex) {
                Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Unlike closeConnection this leaves the connection open and passes SQLExceptions to the
     * caller; the terms list is emptied first, so the view clears even if a close fails.
     */
    public void closeSession() throws SQLException {
        getTermsList().clear();
        if (this.connection != null) {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        }
    }

    /**
     * Rebuilds the H2 full-text index of a table over every VARCHAR and NVARCHAR column of the
     * latest selection, so a select must have filled cnames and ctypes first. Example: columns ID
     * INTEGER, EN VARCHAR, FR VARCHAR give the column list "EN,FR". Other backends are left
     * untouched.
     */
    void indexTable(String name) {
        try {
            if (sqlType == 0) {
                StringBuilder langs = new StringBuilder();
                for (int i = 0; i < ctypes.length; i++) {
                    int type = ctypes[i];
                    if (type == Types.VARCHAR || type == Types.NVARCHAR) {
                        // Skips types beyond the end of cnames and columns whose name is null.
                        if (i < cnames.length) {
                            String cname = cnames[i];
                            if (cname != null) {
                                if (langs.length() > 0) {
                                    langs.append(',');
                                    langs.append(cname);
                                } else {
                                    langs.append(cname);
                                }
                            }
                        }
                    }
                }
                String drop = "CALL FT_DROP_INDEX('PUBLIC', '" + name + "')";
                String init = "CREATE ALIAS IF NOT EXISTS FT_INIT FOR \"org.h2.fulltext.FullText.init\"";
                String call = "CALL FT_INIT()";
                String cols = langs.toString();
                String q = "CALL FT_CREATE_INDEX('PUBLIC', '" + name + "','" + cols + "')";
                // The alias and init calls make the H2 full-text functions available, and the old
                // index is dropped before the new one is created so the column list is replaced;
                // any SQLException stops the sequence and is only logged.
                Statement st = connection.createStatement();
                st.execute(init);
                st.execute(call);
                st.execute(drop);
                st.execute(q);
                st.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs SQL text as given. A command that yields rows replaces the current selection and shows
     * its first page; one that yields an update count triggers refresh so the shown rows reflect
     * the change. Errors are logged and shown in a dialog.
     */
    public void executeSQLCommand(String command) {
        try {
            int scrolltype = ResultSet.TYPE_SCROLL_INSENSITIVE;
            int concur = ResultSet.CONCUR_UPDATABLE;
            if (resultSetType == 0) {
                scrolltype = ResultSet.TYPE_FORWARD_ONLY;
            }
            if (resultSetConcurrencyMode == 0) {
                concur = ResultSet.CONCUR_READ_ONLY;
            }
            // Uses the same scroll and update modes as the select methods, so the returned rows
            // can be paged and edited like a normal selection.
            Statement st = connection.createStatement(scrolltype, concur);
            st.setFetchSize(fetchSize);
            boolean b = st.execute(command);
            if (b) {
                ResultSet result = st.getResultSet();
                if (result != null) {
                    // selectRows closes the old stmt; only afterwards is st kept as stmt, because
                    // closing st would also close the result just adopted.
                    selectRows(result);
                    stmt = st;
                    nextTerms();
                }
            } else {
                refresh();
            }
            // Closes st only when it was not adopted above, that is for update counts or a null
            // result.
            if (stmt != st) {
                st.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "SQL ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes a backup into the working directory and returns the file name used, or null for
     * backends other than H2 and SQLite or when the command fails.
     */
    public String backup() {
        String fname = null;
        try {
            if (sqlType == 0) {
                fname = "H2_Backup.zip";
                String s = "BACKUP TO '" + fname + "'";
                Statement st = connection.createStatement();
                st.execute(s);
                st.close();
            } else if (sqlType == 1) {
                fname = "SQLite_Backup.db";
                String s = "backup to '" + fname + "'";
                Statement st = connection.createStatement();
                st.execute(s);
                st.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            fname = null;
        }
        return fname;
    }

    /**
     * Returns the backend name followed by the version string the database reports, e.g. "SQLite "
     * plus sqlite_version(), or null for other backends or on error.
     */
    String getVersion() {
        String v = null;
        try {
            if (sqlType == 0) {
                String s = "SELECT H2VERSION()";
                Statement st = connection.createStatement();
                ResultSet rset = st.executeQuery(s);
                if (rset != null && rset.next()) {
                    v = "H2 " + rset.getString(1);
                }
                st.close();
            } else if (sqlType == 1) {
                String s = "select sqlite_version() AS sqlite_version, null;";
                Statement st = connection.createStatement();
                ResultSet rset = st.executeQuery(s);
                if (rset != null && rset.next()) {
                    v = "SQLite " + rset.getString(1);
                }
                st.close();
            } else if (sqlType == 2) {
                String s = "SELECT VERSION()";
                Statement st = connection.createStatement();
                ResultSet rset = st.executeQuery(s);
                if (rset != null && rset.next()) {
                    v = "MySQL " + rset.getString(1);
                }
                st.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        return v;
    }

    /**
     * Runs COUNT(*) for each named table on H2, SQLite and MySQL and adds the counts to the start
     * value; a table whose query fails is logged and left out, and an empty list or another
     * backend returns -1.
     */
    public int countRows(List tnames) {
        int i = -1;
        for (int j = 0; j < tnames.size(); j++) {
            String tname = (String) tnames.get(j);
            try {
                if (sqlType == 0 || sqlType == 1 || sqlType == 2) {
                    String s = "SELECT COUNT(*) FROM " + tname;
                    Statement st = connection.createStatement();
                    ResultSet rset = st.executeQuery(s);
                    if (rset != null && rset.next()) {
                        i += (int) rset.getLong(1);
                    }
                    st.close();
                }
            } catch (SQLException ex) {
                Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return i;
    }

    //indices: works only with H2
    void deleteTable(String name) {
        // Requires a current result set, since rs is closed before the drop. On H2 the full-text
        // index of the table is dropped first, and on Oracle URLs the sequence named after the
        // table with _seq is dropped as well.
        try {
            rs.close();
            Statement st = connection.createStatement();
            if (sqlType == 0) {
                st.executeUpdate("CALL FT_DROP_INDEX('PUBLIC', '" + name + "')");
            }
            st.executeUpdate("DROP TABLE " + name);
            if (url.indexOf("jdbc:oracle") != -1) {
                st.executeUpdate("DROP sequence " + name + "_seq");
            }
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            st.close();
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reports false for a missing or closed connection, and also when the closed check itself
     * throws.
     */
    boolean isOpen() {
        boolean open = true;
        try {
            if (connection == null || connection.isClosed()) {
                open = false;
            }
            return open;
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * The language setters store names unchanged; hyphens become underscores only when the names
     * are compared with column names or used in queries.
     */
    public void setSourceLang(String s) {
        sourceName = s;
    }

    public void setTargetLang(String s) {
        targetName = s;
    }

    public String getSourceLang() {
        return sourceName;
    }

    public String getTargetLang() {
        return targetName;
    }

    public void setClientIDName(String s) {
        idName = s;
    }

    public String getClientIDName() {
        return idName;
    }

    public void setFieldName(String s) {
        fieldName = s;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setContextName(String s) {
        contextName = s;
    }

    public String getContextName() {
        return contextName;
    }

    public void setNotesName(String s) {
        noteName = s;
    }

    public void setReferenceName(String s) {
        referenceName = s;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public String getNotesName() {
        return noteName;
    }

    List getColumnNames() {
        return columns;
    }

    /**
     * Returns the internal array itself; the next select replaces it with a new array rather than
     * changing this one.
     */
    public String[] getColumnNamesArray() {
        return cnames;
    }

    public int[] getColumnTypes() {
        return ctypes;
    }

    /**
     * Chooses the full-table query by URL: SQLite adds the hidden docid column first, the key the
     * SQL delete and update paths use, and Oracle qualifies the star with the table name. setURL
     * must have run, because indexOf on a null url throws.
     */
    void setTable(String name) {
        if (url.indexOf("jdbc:sqlite") != -1) {
            selectAllRowsQuery = "SELECT docid, * FROM " + name;
        } else if (url.indexOf("jdbc:oracle") != -1) {
            selectAllRowsQuery = "SELECT " + name + ".* FROM " + name;
        } else {
            selectAllRowsQuery = "SELECT * FROM " + name;
        }
        tableName = name;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Deletes the rows behind the given Terms. With a scrollable result the cursor is placed on
     * each term's row number and the row is deleted in place; forward-only results and the MariaDB
     * driver use DELETE statements instead. On failure the work is rolled back when auto-commit is
     * off and only logged.
     */
    void removeTerms(List list) {
        try {
            int scrollType = rs.getType();
            if (scrollType == ResultSet.TYPE_FORWARD_ONLY) {
                removeTermsSQLStatement(list);
                return;
            }
            if (driverClassName != null && driverClassName.equals("org.mariadb.jdbc.Driver")) {
                removeTermsSQLStatement(list);
                return;
            }
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Term term = (Term) iterator.next();
                // Row -1 marks a term that was never stored, so there is no row to delete.
                if (term.row != -1) {
                    rs.absolute(term.row);
                    rs.deleteRow();
                }
            }
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException ex) {
            try {
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (SQLException ex1) {
                Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex1);
            }
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Deletes each stored term by key, taking the term's first integer value as the id: column
     * DOCID on SQLite, Id on the others. Example: a term with integer 7 in table T on SQLite gives
     * "DELETE FROM T WHERE T.DOCID = 7;". SQLExceptions reach the caller, and the commit runs only
     * when auto-commit is off.
     */
    void removeTermsSQLStatement(List list) throws SQLException {
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Term term = (Term) iterator.next();
            if (term.row != -1) {
                Integer integ = term.getInteger();
                String id = integ.toString();
                String sql;
                if (sqlType == 1) {
                    sql = "DELETE FROM " + tableName + " WHERE " + tableName + ".DOCID = " + id + ";";
                } else if (sqlType == 2) {
                    sql = "DELETE FROM " + tableName + " WHERE " + tableName + ".Id = " + id + ";";
                } else {
                    sql = "DELETE FROM " + tableName + " WHERE " + tableName + ".Id = " + id + ";";
                }
                stmt = connection.createStatement();
                stmt.executeUpdate(sql);
            }
        }
        stmt.close();
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    /**
     * Writes back every Term whose update flag is set, inserting those with row -1 and updating
     * the others in place through the scrollable result, then reloads through refresh.
     * Forward-only results and the MariaDB driver go through updateDBSQLStatetment. Errors are
     * shown in a dialog and rolled back when auto-commit is off.
     */
    void updateDB() {
        try {
            int scrollType = rs.getType();
            if (scrollType == ResultSet.TYPE_FORWARD_ONLY) {
                updateDBSQLStatetment();
                return;
            }
            if (driverClassName != null && driverClassName.equals("org.mariadb.jdbc.Driver")) {
                updateDBSQLStatetment();
                return;
            }
            ResultSetMetaData meta = rs.getMetaData();
            int colcount = meta.getColumnCount();
            rs.beforeFirst();
            Iterator iterator = terms.iterator();
            while (iterator.hasNext()) {
                Term term = (Term) iterator.next();
                if (!term.update) {
                    continue;
                }
                boolean isNew = false;
                if (term.row == -1) {
                    isNew = true;
                    rs.moveToInsertRow();
                } else {
                    rs.absolute(term.row);
                }
                List values = term.getValues();
                int[] types = term.getTypes();
                Iterator it = values.iterator();
                // Values are matched to columns by position, so a term's value list must follow
                // the column order of the selection; the loop ends with whichever runs out first,
                // values or columns.
                for (int ti = 0; it.hasNext() && ti + 1 <= colcount; ti++) {
                    Object object = it.next();
                    int type = types[ti];
                    if (type == Types.VARCHAR || type == Types.NVARCHAR) {
                        String s = (String) object;
                        rs.updateString(ti + 1, s);
                    } else if (type == Types.INTEGER || type == Types.NUMERIC) {
                        // Auto-increment columns are left for the database to fill, or set to null
                        // when autoIncrementNull is on; other integer values must be Integer
                        // objects for the cast to succeed.
                        if (!meta.isAutoIncrement(ti + 1)) {
                            int i = ((Integer) object).intValue();
                            rs.updateInt(ti + 1, i);
                        } else {
                            if (autoIncrementNull) {
                                rs.updateObject(ti + 1, null);
                            }
                        }
                    } else if (type == Types.DATE) {
                        Date d = (Date) object;
                        rs.updateDate(ti + 1, d);
                    } else if (type == Types.TIME) {
                        Time t = (Time) object;
                        rs.updateTime(ti + 1, t);
                    } else if (type == Types.TIMESTAMP) {
                        Timestamp t = (Timestamp) object;
                        rs.updateTimestamp(ti + 1, t);
                    }
                }
                // insertRow or updateRow sends the edited row to the database; the update flag is
                // cleared only after that, so a term whose write throws keeps its flag.
                if (isNew) {
                    rs.insertRow();
                } else {
                    rs.updateRow();
                }
                term.update = false;
            }
            refresh();
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "SQL ERROR", JOptionPane.ERROR_MESSAGE);
            try {
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (SQLException ex1) {
                Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex1);
                JOptionPane.showMessageDialog(null, ex.getMessage(), "SQL ERROR", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Builds one INSERT or UPDATE per flagged term from literal values. Strings, dates, times and
     * timestamps become quoted literals; integer values are not written, but the last one seen
     * becomes the id in the WHERE docid clause of an UPDATE. Empty strings are left out, so
     * clearing a text field leaves the stored value as it was. Ends with refresh.
     */
    private void updateDBSQLStatetment() throws SQLException {
        Iterator iterator = terms.iterator();
        while (iterator.hasNext()) {
            StringBuilder sqlColumns = new StringBuilder("(");
            StringBuilder sqlValues = new StringBuilder("(");
            StringBuilder sqlUpdate = new StringBuilder();
            Term term = (Term) iterator.next();
            if (!term.update) {
                continue;
            }
            boolean isNew = false;
            if (term.row == -1) {
                isNew = true;
            }
            int id = 0;
            List values = term.getValues();
            int[] types = term.getTypes();
            Iterator it = values.iterator();
            for (int ti = 0; it.hasNext() && ti + 1 <= columnCount; ti++) {
                Object object = it.next();
                int type = types[ti];
                String s;
                String columnName = cnames[ti];
                if (type == Types.VARCHAR || type == Types.NVARCHAR) {
                    s = (String) object;
                    // Single quotes are doubled for SQL literals, and on MySQL backslashes are
                    // doubled as well because MySQL treats them as escapes inside strings; e.g.
                    // it's becomes it''s.
                    if (s.length() > 0) {
                        if (s.indexOf('\'') != -1) {
                            s = s.replaceAll("'", "''");
                        }
                        if (sqlType == 2 && s.indexOf('\\') != -1) {
                            s = s.replace("\\", "\\\\");
                        }
                        if (isNew) {
                            sqlColumns.append(columnName);
                            sqlColumns.append(",");
                            sqlValues.append("'");
                            sqlValues.append(s);
                            sqlValues.append("', ");
                        } else {
                            sqlUpdate.append(columnName);
                            sqlUpdate.append(" = ");
                            sqlUpdate.append("'");
                            sqlUpdate.append(s);
                            sqlUpdate.append("', ");
                        }
                    }
                } else if (type == Types.INTEGER || type == Types.NUMERIC) {
                    // Each integer column overwrites id, so the row key must be the last
                    // integer-typed value in the term for the UPDATE to target the right row.
                    id = ((Integer) object).intValue();
                } else if (type == Types.DATE) {
                    Date d = (Date) object;
                    s = d.toString();
                    if (s.length() > 0) {
                        if (isNew) {
                            sqlColumns.append(columnName);
                            sqlColumns.append(",");
                            sqlValues.append('\'');
                            sqlValues.append(s);
                            sqlValues.append('\'');
                            sqlValues.append(", ");
                        } else {
                            sqlUpdate.append(columnName);
                            sqlUpdate.append(" = ");
                            sqlUpdate.append('\'');
                            sqlUpdate.append(s);
                            sqlUpdate.append('\'');
                            sqlUpdate.append(", ");
                        }
                    }
                } else if (type == Types.TIME) {
                    Time t = (Time) object;
                    s = t.toString();
                    if (s.length() > 0) {
                        if (isNew) {
                            sqlColumns.append(columnName);
                            sqlColumns.append(",");
                            sqlValues.append('\'');
                            sqlValues.append(s);
                            sqlValues.append('\'');
                            sqlValues.append(", ");
                        } else {
                            sqlUpdate.append(columnName);
                            sqlUpdate.append(" = ");
                            sqlUpdate.append('\'');
                            sqlUpdate.append(s);
                            sqlUpdate.append('\'');
                            sqlUpdate.append(", ");
                        }
                    }
                } else if (type == Types.TIMESTAMP) {
                    Timestamp t = (Timestamp) object;
                    s = t.toString();
                    if (s.length() > 0) {
                        if (isNew) {
                            sqlColumns.append(columnName);
                            sqlColumns.append(",");
                            sqlValues.append('\'');
                            sqlValues.append(s);
                            sqlValues.append('\'');
                            sqlValues.append(", ");
                        } else {
                            sqlUpdate.append(columnName);
                            sqlUpdate.append(" = ");
                            sqlUpdate.append('\'');
                            sqlUpdate.append(s);
                            sqlUpdate.append('\'');
                            sqlUpdate.append(", ");
                        }
                    }
                }
            }
            // Strips the trailing separators, one character from the column list and two from the
            // value list. Example: "(EN,FR," becomes "(EN,FR)" and "('a', 'b', " becomes "('a',
            // 'b')".
            if (isNew) {
                if (sqlColumns.length() > 1) {
                    sqlColumns.setLength(sqlColumns.length() - 1);
                    sqlColumns.append(")");
                }
                if (sqlValues.length() > 2) {
                    sqlValues.setLength(sqlValues.length() - 2);
                    sqlValues.append(")");
                }
                String sql = "INSERT INTO " + tableName + " " + sqlColumns.toString() + " VALUES " + sqlValues.toString() + ";";
                stmt = connection.createStatement();
                stmt.executeUpdate(sql);
            } else {
                // The UPDATE is skipped when no column produced a value, for instance when all
                // strings were empty.
                if (sqlUpdate.length() > 2) {
                    sqlUpdate.setLength(sqlUpdate.length() - 2);
                    String sql = "UPDATE " + tableName + " SET " + sqlUpdate.toString() + " WHERE docid = " + Integer.toString(id) + ";";
                    stmt = connection.createStatement();
                    stmt.executeUpdate(sql);
                }
            }
            term.update = false;
        }
        stmt.close();
        refresh();
    }

    public ResultSet getResultSet() {
        return this.rs;
    }

    public List getTermsList() {
        return terms;
    }

    /**
     * Runs the full-table query from setTable with the configured scroll and update modes,
     * replaces the current result set and records each column's name and type. The terms list is
     * emptied but not refilled; nextTerms does that.
     */
    public void selectAllRows() {
        try {
            terms.clear();
            columns.clear();
            // Hyphens become underscores because configured names such as "en-US" correspond to
            // columns such as EN_US.
            String scol = this.getSourceLang();
            if (scol.indexOf("-") != -1) {
                scol = scol.replaceAll("-", "_");
            }
            String tcol = this.getTargetLang();
            if (tcol.indexOf("-") != -1) {
                tcol = tcol.replaceAll("-", "_");
            }
            String idcol = this.getClientIDName();
            if (idcol.indexOf("-") != -1) {
                idcol = idcol.replaceAll("-", "_");
            }
            String fcol = this.getFieldName();
            if (fcol.indexOf("-") != -1) {
                fcol = fcol.replaceAll("-", "_");
            }
            String ncol = this.getNotesName();
            if (ncol.indexOf("-") != -1) {
                ncol = ncol.replaceAll("-", "_");
            }
            String rcol = this.getReferenceName();
            if (rcol.indexOf("-") != -1) {
                rcol = rcol.replaceAll("-", "_");
            }
            String ccol = this.getContextName();
            if (ccol.indexOf("-") != -1) {
                ccol = ccol.replaceAll("-", "_");
            }
            // Closing the old statement also closes its result set, so the old rs is unusable from
            // here until it is reassigned below.
            if (stmt != null) {
                stmt.close();
            }
            int scrolltype = ResultSet.TYPE_SCROLL_INSENSITIVE;
            int concur = ResultSet.CONCUR_UPDATABLE;
            if (resultSetType == 0) {
                scrolltype = ResultSet.TYPE_FORWARD_ONLY;
            }
            if (resultSetConcurrencyMode == 0) {
                concur = ResultSet.CONCUR_READ_ONLY;
            }
            stmt = connection.createStatement(scrolltype, concur);
            stmt.setFetchSize(fetchSize);
            rs = stmt.executeQuery(selectAllRowsQuery);
            // Metadata comes from the new result, so cnames and ctypes describe exactly the
            // columns of rs.
            ResultSetMetaData meta = rs.getMetaData();
            columnCount = meta.getColumnCount();
            cnames = new String[columnCount];
            ctypes = new int[columnCount];
            for (int i = 1; i <= columnCount; i++) {
                String name = meta.getColumnName(i);
                columns.add(name);
                int type = meta.getColumnType(i);
                cnames[i - 1] = name;
                ctypes[i - 1] = type;
                if (type == Types.DATE) {
                    date = true;
                } else if (type == Types.TIME) {
                    time = true;
                } else if (type == Types.TIMESTAMP) {
                    timestamp = true;
                } else if (type == Types.VARCHAR || type == Types.NVARCHAR) {
                    // Roles are tested in a fixed order and the first match wins; source and
                    // target come last, so a column whose name equals both the id name and the
                    // source name counts as the id.
                    if (name.equalsIgnoreCase(idcol)) {
                        clientID = true;
                    } else if (name.equalsIgnoreCase(fcol)) {
                        field = true;
                    } else if (name.equalsIgnoreCase(ccol)) {
                        context = true;
                    } else if (name.equalsIgnoreCase(ncol)) {
                        note = true;
                    } else if (name.equalsIgnoreCase(rcol)) {
                        reference = true;
                    } else if (name.equalsIgnoreCase(scol)) {
                        srcCol = i;
                    } else if (name.equalsIgnoreCase(tcol)) {
                        trgCol = i;
                    }
                }
            }
            // Falls back to the languages from AppPreferences, upper-cased with underscores;
            // columns.indexOf compares exactly, so only upper-case column names are found.
            // Example: fileSLang "en-gb" becomes EN_GB, and at list index 2 it gives srcCol 3 and
            // replaces sourceName.
            if (srcCol == -1) {
                String s = AppPreferences.fileSLang.toUpperCase();
                if (s.indexOf("-") != -1) {
                    s = s.replaceAll("-", "_");
                }
                int k = columns.indexOf(s);
                if (k != -1) {
                    srcCol = k + 1;
                    this.sourceName = s;
                }
            }
            if (trgCol == -1) {
                String s = AppPreferences.fileTLang.toUpperCase();
                if (s.indexOf("-") != -1) {
                    s = s.replaceAll("-", "_");
                }
                int k = columns.indexOf(s);
                if (k != -1) {
                    trgCol = k + 1;
                    this.targetName = s;
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "SQL ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Adopts a result set produced elsewhere and records its columns the same way as
     * selectAllRows. The held stmt is closed here, so a caller must keep the statement behind rset
     * open and store it in stmt only after this call, as executeSQLCommand and the prepared
     * overload do.
     */
    public void selectRows(ResultSet rset) {
        rs = rset;
        try {
            terms.clear();
            columns.clear();
            String scol = this.getSourceLang();
            if (scol.indexOf("-") != -1) {
                scol = scol.replaceAll("-", "_");
            }
            String tcol = this.getTargetLang();
            if (tcol.indexOf("-") != -1) {
                tcol = tcol.replaceAll("-", "_");
            }
            String idcol = this.getClientIDName();
            if (idcol.indexOf("-") != -1) {
                idcol = idcol.replaceAll("-", "_");
            }
            String fcol = this.getFieldName();
            if (fcol.indexOf("-") != -1) {
                fcol = fcol.replaceAll("-", "_");
            }
            String ncol = this.getNotesName();
            if (ncol.indexOf("-") != -1) {
                ncol = ncol.replaceAll("-", "_");
            }
            String rcol = this.getReferenceName();
            if (rcol.indexOf("-") != -1) {
                rcol = rcol.replaceAll("-", "_");
            }
            String ccol = this.getContextName();
            if (ccol.indexOf("-") != -1) {
                ccol = ccol.replaceAll("-", "_");
            }
            if (stmt != null) {
                stmt.close();
            }
            ResultSetMetaData meta = rset.getMetaData();
            columnCount = meta.getColumnCount();
            cnames = new String[columnCount];
            ctypes = new int[columnCount];
            for (int i = 1; i <= columnCount; i++) {
                String name = meta.getColumnName(i);
                columns.add(name);
                int type = meta.getColumnType(i);
                cnames[i - 1] = name;
                ctypes[i - 1] = type;
                if (type == Types.DATE) {
                    date = true;
                } else if (type == Types.TIME) {
                    time = true;
                } else if (type == Types.TIMESTAMP) {
                    timestamp = true;
                } else if (type == Types.VARCHAR || type == Types.NVARCHAR) {
                    if (name.equalsIgnoreCase(idcol)) {
                        clientID = true;
                    } else if (name.equalsIgnoreCase(fcol)) {
                        field = true;
                    } else if (name.equalsIgnoreCase(ccol)) {
                        context = true;
                    } else if (name.equalsIgnoreCase(ncol)) {
                        note = true;
                    } else if (name.equalsIgnoreCase(rcol)) {
                        reference = true;
                    } else if (name.equalsIgnoreCase(scol)) {
                        srcCol = i;
                    } else if (name.equalsIgnoreCase(tcol)) {
                        trgCol = i;
                    }
                }
            }
            if (srcCol == -1) {
                String s = AppPreferences.fileSLang.toUpperCase();
                if (s.indexOf("-") != -1) {
                    s = s.replaceAll("-", "_");
                }
                int k = columns.indexOf(s);
                if (k != -1) {
                    srcCol = k + 1;
                    this.sourceName = s;
                }
            }
            if (trgCol == -1) {
                String s = AppPreferences.fileTLang.toUpperCase();
                if (s.indexOf("-") != -1) {
                    s = s.replaceAll("-", "_");
                }
                int k = columns.indexOf(s);
                if (k != -1) {
                    trgCol = k + 1;
                    this.targetName = s;
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "SQL ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same work as selectAllRows for the given SQL; used for the paged LIMIT queries and for
     * full-text searches.
     */
    public void selectRows(String query) {
        try {
            terms.clear();
            columns.clear();
            String scol = this.getSourceLang();
            if (scol.indexOf("-") != -1) {
                scol = scol.replaceAll("-", "_");
            }
            String tcol = this.getTargetLang();
            if (tcol.indexOf("-") != -1) {
                tcol = tcol.replaceAll("-", "_");
            }
            String idcol = this.getClientIDName();
            if (idcol.indexOf("-") != -1) {
                idcol = idcol.replaceAll("-", "_");
            }
            String fcol = this.getFieldName();
            if (fcol.indexOf("-") != -1) {
                fcol = fcol.replaceAll("-", "_");
            }
            String ncol = this.getNotesName();
            if (ncol.indexOf("-") != -1) {
                ncol = ncol.replaceAll("-", "_");
            }
            String rcol = this.getReferenceName();
            if (rcol.indexOf("-") != -1) {
                rcol = rcol.replaceAll("-", "_");
            }
            String ccol = this.getContextName();
            if (ccol.indexOf("-") != -1) {
                ccol = ccol.replaceAll("-", "_");
            }
            if (stmt != null) {
                stmt.close();
            }
            int scrolltype = ResultSet.TYPE_SCROLL_INSENSITIVE;
            int concur = ResultSet.CONCUR_UPDATABLE;
            if (resultSetType == 0) {
                scrolltype = ResultSet.TYPE_FORWARD_ONLY;
            }
            if (resultSetConcurrencyMode == 0) {
                concur = ResultSet.CONCUR_READ_ONLY;
            }
            stmt = connection.createStatement(scrolltype, concur);
            stmt.setFetchSize(fetchSize);
            rs = stmt.executeQuery(query);
            ResultSetMetaData meta = rs.getMetaData();
            columnCount = meta.getColumnCount();
            cnames = new String[columnCount];
            ctypes = new int[columnCount];
            for (int i = 1; i <= columnCount; i++) {
                String name = meta.getColumnName(i);
                columns.add(name);
                int type = meta.getColumnType(i);
                cnames[i - 1] = name;
                ctypes[i - 1] = type;
                if (type == Types.DATE) {
                    date = true;
                } else if (type == Types.TIME) {
                    time = true;
                } else if (type == Types.TIMESTAMP) {
                    timestamp = true;
                } else if (type == Types.VARCHAR || type == Types.NVARCHAR) {
                    if (name.equalsIgnoreCase(idcol)) {
                        clientID = true;
                    } else if (name.equalsIgnoreCase(fcol)) {
                        field = true;
                    } else if (name.equalsIgnoreCase(ccol)) {
                        context = true;
                    } else if (name.equalsIgnoreCase(ncol)) {
                        note = true;
                    } else if (name.equalsIgnoreCase(rcol)) {
                        reference = true;
                    } else if (name.equalsIgnoreCase(scol)) {
                        srcCol = i;
                    } else if (name.equalsIgnoreCase(tcol)) {
                        trgCol = i;
                    }
                }
            }
            if (srcCol == -1) {
                String s = AppPreferences.fileSLang.toUpperCase();
                if (s.indexOf("-") != -1) {
                    s = s.replaceAll("-", "_");
                }
                int k = columns.indexOf(s);
                if (k != -1) {
                    srcCol = k + 1;
                    this.sourceName = s;
                }
            }
            if (trgCol == -1) {
                String s = AppPreferences.fileTLang.toUpperCase();
                if (s.indexOf("-") != -1) {
                    s = s.replaceAll("-", "_");
                }
                int k = columns.indexOf(s);
                if (k != -1) {
                    trgCol = k + 1;
                    this.targetName = s;
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "SQL ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Runs a query with one string bound to its single placeholder. stmt is closed and nulled
     * first so the inner selectRows closes nothing, and the prepared statement is stored as stmt
     * afterwards so its result set stays open.
     */
    private void selectRows(String query, String param) {
        try {
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            int scrolltype = ResultSet.TYPE_SCROLL_INSENSITIVE;
            int concur = ResultSet.CONCUR_UPDATABLE;
            if (resultSetType == 0) {
                scrolltype = ResultSet.TYPE_FORWARD_ONLY;
            }
            if (resultSetConcurrencyMode == 0) {
                concur = ResultSet.CONCUR_READ_ONLY;
            }
            PreparedStatement ps = connection.prepareStatement(query, scrolltype, concur);
            ps.setFetchSize(fetchSize);
            ps.setString(1, param);
            ResultSet rset = ps.executeQuery();
            selectRows(rset);
            stmt = ps;
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "SQL ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Selects only the source and target columns through a plain statement, which by JDBC default
     * is forward-only and read-only. Unlike the other selects it passes SQLExceptions to the
     * caller and does not close the previous statement.
     */
    public void selectSourceTargetRows() throws SQLException {
        String scol = this.getSourceLang();
        if (scol.indexOf("-") != -1) {
            scol = scol.replaceAll("-", "_");
        }
        String tcol = this.getTargetLang();
        if (tcol.indexOf("-") != -1) {
            tcol = tcol.replaceAll("-", "_");
        }
        String idcol = this.getClientIDName();
        if (idcol.indexOf("-") != -1) {
            idcol = idcol.replaceAll("-", "_");
        }
        String fcol = this.getFieldName();
        if (fcol.indexOf("-") != -1) {
            fcol = fcol.replaceAll("-", "_");
        }
        String ncol = this.getNotesName();
        if (ncol.indexOf("-") != -1) {
            ncol = ncol.replaceAll("-", "_");
        }
        String rcol = this.getReferenceName();
        if (rcol.indexOf("-") != -1) {
            rcol = rcol.replaceAll("-", "_");
        }
        String ccol = this.getContextName();
        if (ccol.indexOf("-") != -1) {
            ccol = ccol.replaceAll("-", "_");
        }
        String q = "SELECT " + scol + "," + tcol + " FROM " + tableName;
        terms.clear();
        columns.clear();
        stmt = connection.createStatement();
        stmt.setFetchSize(fetchSize);
        rs = stmt.executeQuery(q);
        ResultSetMetaData meta = rs.getMetaData();
        columnCount = meta.getColumnCount();
        cnames = new String[columnCount];
        ctypes = new int[columnCount];
        for (int i = 1; i <= columnCount; i++) {
            String name = meta.getColumnName(i);
            columns.add(name);
            int type = meta.getColumnType(i);
            cnames[i - 1] = name;
            ctypes[i - 1] = type;
            if (type == Types.DATE) {
                date = true;
            } else if (type == Types.TIME) {
                time = true;
            } else if (type == Types.TIMESTAMP) {
                timestamp = true;
            } else if (type == Types.VARCHAR || type == Types.NVARCHAR) {
                if (name.equalsIgnoreCase(idcol)) {
                    clientID = true;
                } else if (name.equalsIgnoreCase(fcol)) {
                    field = true;
                } else if (name.equalsIgnoreCase(ccol)) {
                    context = true;
                } else if (name.equalsIgnoreCase(ncol)) {
                    note = true;
                } else if (name.equalsIgnoreCase(rcol)) {
                    reference = true;
                } else if (name.equalsIgnoreCase(scol)) {
                    srcCol = i;
                } else if (name.equalsIgnoreCase(tcol)) {
                    trgCol = i;
                }
            }
        }
        // The fallback takes the two selected columns in query order, first as source and second
        // as target, and also replaces the stored language names.
        if (srcCol == -1) {
            srcCol = 1;
            this.sourceName = meta.getColumnName(srcCol);
        }
        if (trgCol == -1) {
            trgCol = 2;
            this.targetName = meta.getColumnName(trgCol);
        }
    }

    /**
     * Turns the row under the cursor into a Term built with index and appends it to terms. Role
     * columns use their own setters; other string columns fill slots One to Six in column order,
     * and later ones go to setStringColumn. Only the first integer, date, time and timestamp
     * column uses the dedicated setter. Example: columns ID INTEGER, EN, FR, NOTE_A, NUM INTEGER
     * with EN and FR as languages give ID to setInteger, NOTE_A to setOne and NUM to setIntColumn.
     */
    private void setTerm(ResultSet rs, int index) throws SQLException {
        String scol = this.getSourceLang();
        if (scol.indexOf("-") != -1) {
            scol = scol.replaceAll("-", "_");
        }
        String tcol = this.getTargetLang();
        if (tcol.indexOf("-") != -1) {
            tcol = tcol.replaceAll("-", "_");
        }
        String idcol = this.getClientIDName();
        if (idcol.indexOf("-") != -1) {
            idcol = idcol.replaceAll("-", "_");
        }
        String fcol = this.getFieldName();
        if (fcol.indexOf("-") != -1) {
            fcol = fcol.replaceAll("-", "_");
        }
        String ncol = this.getNotesName();
        if (ncol.indexOf("-") != -1) {
            ncol = ncol.replaceAll("-", "_");
        }
        String rcol = this.getReferenceName();
        if (rcol.indexOf("-") != -1) {
            rcol = rcol.replaceAll("-", "_");
        }
        String ccol = this.getContextName();
        if (ccol.indexOf("-") != -1) {
            ccol = ccol.replaceAll("-", "_");
        }
        Term term = new Term(index);
        int max = 1;  //  first non-predefined string column
        int maxInt = 1;
        int maxDate = 1;
        int maxTime = 1;
        int maxTimestamp = 1;
        for (int i = 1; i <= columnCount; i++) {
            int j = i - 1;
            // Stops early if ctypes holds fewer entries than columnCount.
            if (j == ctypes.length) {
                break;
            }
            int type = ctypes[j];
            if (type == Types.VARCHAR || type == Types.NVARCHAR) {
                String s = rs.getString(i);
                // SQL NULL strings become "", so the string setters never receive null.
                if (s == null) {
                    s = "";
                }
                String idCol = cnames[i - 1];
                if (idCol.equalsIgnoreCase(tcol)) {  //column labels
                    term.setTarget(s);
                } else if (idCol.equalsIgnoreCase(scol)) {
                    term.setSource(s);
                } else if (idCol.equalsIgnoreCase(idcol)) {
                    term.setId(s);
                } else if (idCol.equalsIgnoreCase(fcol)) {
                    term.setField(s);
                } else if (idCol.equalsIgnoreCase(ccol)) {
                    term.setContext(s);
                } else if (idCol.equalsIgnoreCase(ncol)) {
                    term.setNote(s);
                } else if (idCol.equalsIgnoreCase(rcol)) {
                    term.setReference(s);
                } else if (max == 1) {
                    term.setOne(s);
                    max++;
                } else if (max == 2) {
                    term.setTwo(s);
                    max++;
                } else if (max == 3) {
                    term.setThree(s);
                    max++;
                } else if (max == 4) {
                    term.setFour(s);
                    max++;
                } else if (max == 5) {
                    term.setFive(s);
                    max++;
                } else if (max == 6) {
                    term.setSix(s);
                    max++;
                } else {
                    term.setStringColumn(s);
                }
            } else if (type == Types.INTEGER || type == Types.NUMERIC) {
                if (maxInt == 1) {
                    term.setInteger(rs.getInt(i));
                    maxInt++;
                } else {
                    term.setIntColumn(rs.getInt(i));
                }
            } else if (type == Types.DATE) {
                if (maxDate == 1) {
                    term.setDate(rs.getDate(i));
                    maxDate++;
                } else {
                    term.setDateColumn(rs.getDate(i));
                }
            } else if (type == Types.TIME) {
                if (maxTime == 1) {
                    term.setTime(rs.getTime(i));
                    maxTime++;
                } else {
                    term.setTimeColumn(rs.getTime(i));
                }
            } else if (type == Types.TIMESTAMP) {
                if (maxTimestamp == 1) {
                    term.setTimestamp(rs.getTimestamp(i));
                    maxTimestamp++;
                } else {
                    term.setTimestampColumn(rs.getTimestamp(i));
                }
            } else {
                // Columns of any other type are kept as raw objects together with their type code.
                term.setObjectColumn(rs.getObject(i), type);
            }
        }
        terms.add(term);
    }

    /**
     * Builds a blank Term shaped like the latest selection without adding it to terms or the
     * database: empty strings, integers numbered from newNo and the current date, time and
     * timestamp. Example: with two integer columns and newNo at 0, the first gets 1, the second 2,
     * and newNo ends at 2.
     */
    public Term newTerm() {
        String scol = this.getSourceLang();
        if (scol.indexOf("-") != -1) {
            scol = scol.replaceAll("-", "_");
        }
        String tcol = this.getTargetLang();
        if (tcol.indexOf("-") != -1) {
            tcol = tcol.replaceAll("-", "_");
        }
        String idcol = this.getClientIDName();
        if (idcol.indexOf("-") != -1) {
            idcol = idcol.replaceAll("-", "_");
        }
        String fcol = this.getFieldName();
        if (fcol.indexOf("-") != -1) {
            fcol = fcol.replaceAll("-", "_");
        }
        String ncol = this.getNotesName();
        if (ncol.indexOf("-") != -1) {
            ncol = ncol.replaceAll("-", "_");
        }
        String rcol = this.getReferenceName();
        if (rcol.indexOf("-") != -1) {
            rcol = rcol.replaceAll("-", "_");
        }
        String ccol = this.getContextName();
        if (ccol.indexOf("-") != -1) {
            ccol = ccol.replaceAll("-", "_");
        }
        Term term = new Term();
        int max = 1;  //  first non-predefined string column
        int maxInt = 1;
        int maxDate = 1;
        int maxTime = 1;
        int maxTimestamp = 1;
        for (int i = 1; i <= columnCount; i++) {
            int type = ctypes[i - 1];
            if (type == Types.VARCHAR || type == Types.NVARCHAR) {
                String idCol = cnames[i - 1];
                if (idCol.equalsIgnoreCase(tcol)) {  //column labels
                    term.setTarget("");
                } else if (idCol.equalsIgnoreCase(scol)) {
                    term.setSource("");
                } else if (idCol.equalsIgnoreCase(idcol)) {
                    term.setId("");
                } else if (idCol.equalsIgnoreCase(fcol)) {
                    term.setField("");
                } else if (idCol.equalsIgnoreCase(ccol)) {
                    term.setContext("");
                } else if (idCol.equalsIgnoreCase(ncol)) {
                    term.setNote("");
                } else if (idCol.equalsIgnoreCase(rcol)) {
                    term.setReference("");
                } else if (max == 1) {
                    term.setOne("");
                    max++;
                } else if (max == 2) {
                    term.setTwo("");
                    max++;
                } else if (max == 3) {
                    term.setThree("");
                    max++;
                } else if (max == 4) {
                    term.setFour("");
                    max++;
                } else if (max == 5) {
                    term.setFive("");
                    max++;
                } else if (max == 6) {
                    term.setSix("");
                    max++;
                } else {
                    term.setStringColumn("");
                }
            } else if (type == Types.INTEGER || type == Types.NUMERIC) {
                newNo++;
                if (maxInt == 1) {
                    term.setInteger(newNo);
                    maxInt++;
                } else {
                    term.setIntColumn(newNo);
                }
            } else if (type == Types.DATE) {
                java.util.Date today = new java.util.Date();
                java.sql.Date date = new java.sql.Date(today.getTime());
                if (maxDate == 1) {
                    term.setDate(date);
                    maxDate++;
                } else {
                    term.setDateColumn(date);
                }
            } else if (type == Types.TIME) {
                java.util.Date now = new java.util.Date();
                Time time = new Time(now.getTime());
                if (maxTime == 1) {
                    term.setTime(time);
                    maxTime++;
                } else {
                    term.setTimeColumn(time);
                }
            } else if (type == Types.TIMESTAMP) {
                // May be null, because getTodayTimestamp returns null when its parse fails.
                Timestamp timestamp = getTodayTimestamp();
                if (maxTimestamp == 1) {
                    term.setTimestamp(timestamp);
                    maxTimestamp++;
                } else {
                    term.setTimestampColumn(timestamp);
                }
            }
        }
        return term;
    }

    /**
     * Loads up to page rows from the cursor position into terms, starting over from row 1 when the
     * cursor sits on the last row. Example with 120 rows: calls read rows 1–50, 51–100, then
     * 101–120, after which the cursor is past the end and is rewound, so the next call reads 1–50
     * again.
     */
    void nextTerms() {
        terms.clear();
        try {
            // pointer keeps the row before this page for previousTerms.
            pointer = rs.getRow();
            int scrollType = rs.getType();
            if (scrollType != ResultSet.TYPE_FORWARD_ONLY) {
                if (rs.isLast()) {
                    rs.beforeFirst();
                }
            }
            int index = 0;
            for (int i = 0; i < page && rs.next(); i++) {
                index++;
                int rowIndex = rs.getRow();
                setTerm(rs, rowIndex);
            }
            // An empty page resets offset so the next getNextRowsQuery starts again at 0.
            if (index == 0 ) {
                offset = -1;
            }
            if (scrollType != ResultSet.TYPE_FORWARD_ONLY) {
                if (rs.isAfterLast()) {
                    rs.beforeFirst();
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the page before the one nextTerms last read. Example with 120 rows and pages of 50:
     * after reading 51–100 pointer is 50, drops to 0 and rows 1–50 are read; after reading 1–50
     * pointer drops to -50, so the cursor goes to the last row, steps back 50 to row 70 and rows
     * 71–120 are read.
     */
    void previousTerms() {
        terms.clear();
        try {
            int scrollType = rs.getType();
            pointer -= page;
            if (pointer <= 0) {
                if (pointer + page > 0) {
                    if (scrollType != ResultSet.TYPE_FORWARD_ONLY) {
                        rs.beforeFirst();
                    }
                    pointer = 0;
                } else {
                    if (scrollType != ResultSet.TYPE_FORWARD_ONLY) {
                        rs.last();
                        rs.relative(-50);
                    }
                    pointer = rs.getRow();
                }
            } else {
                // absolute(pointer) places the cursor on the row before the page, so the following
                // next() reads row pointer + 1 first.
                if (scrollType != ResultSet.TYPE_FORWARD_ONLY) {
                    rs.absolute(pointer);
                }
            }
            int index = 0;
            for (int i = 0; i < page && rs.next(); i++) {
                index++;
                int rowIndex = rs.getRow();
                setTerm(rs, rowIndex);
            }
            if (index == 0 ) {
                offset = -1;
            }
            if (rs.isBeforeFirst()) {
                rs.afterLast();
            }
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Searches the source column. H2, SQLite and MySQL hand the text to their own search queries;
     * other backends compile it as a regular expression, case-sensitive only when
     * AppPreferences.searchCase is set, scan every row of the current result and add each row
     * whose source value contains a match.
     */
    void searchSourceDataBase(String s, String r) {
        query = s;
        if (sqlType == 0) {
            fullTextSearchH2(s);
            return;
        } else if (sqlType == 1) {
            fullTextSearchSQLite(s, srcCol);
            return;
        } else if (sqlType == 2) {
            fullTextSearchMySQL(s, srcCol);
            return;
        }
        try {
            int scrollType = rs.getType();
            terms.clear();
            Pattern p;
            if (AppPreferences.searchCase) {
                p = Pattern.compile(s);
            } else {
                p = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
            }

            if (scrollType != ResultSet.TYPE_FORWARD_ONLY) {
                rs.beforeFirst();
            } else {
                selectAllRows();
            }
            // srcCol must already be resolved by a select, since -1 would index ctypes at -1.
            int type = ctypes[srcCol - 1];
            int index = 0;
            // index counts the scanned rows from 1 and is passed to setTerm for each matching row.
            while (rs.next()) {
                index++;
                if (type == Types.VARCHAR || type == Types.NVARCHAR) {
                    String content = rs.getString(srcCol);
                    if (content != null) {
                        // Pipe characters are removed before matching, so the pattern "abc" finds
                        // the stored text "ab|c".
                        if (content.indexOf('|') != -1) {
                            content = content.replaceAll("\\|", "");
                        }
                        Matcher ma = p.matcher(content);
                        if (ma.find()) {
                            setTerm(rs, index);
                        }
                    }
                } else if (type == Types.INTEGER || type == Types.NUMERIC) {
                    String content = String.valueOf(rs.getInt(srcCol));
                    if (content != null) {
                        Matcher ma = p.matcher(content);
                        if (ma.find()) {
                            setTerm(rs, index);
                        }
                    }
                } else if (type == Types.DATE) {
                    String content = rs.getDate(srcCol).toString();
                    if (content != null) {
                        Matcher ma = p.matcher(content);
                        if (ma.find()) {
                            setTerm(rs, index);
                        }
                    }
                } else if (type == Types.TIME) {
                    String content = rs.getTime(srcCol).toString();
                    if (content != null) {
                        Matcher ma = p.matcher(content);
                        if (ma.find()) {
                            setTerm(rs, index);
                        }
                    }
                } else if (type == Types.TIMESTAMP) {
                    String content = rs.getTimestamp(srcCol).toString();
                    if (content != null) {
                        Matcher ma = p.matcher(content);
                        if (ma.find()) {
                            setTerm(rs, index);
                        }
                    }
                }
            }
            if (scrollType != ResultSet.TYPE_FORWARD_ONLY) {
                rs.beforeFirst();
            }
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Mirror of searchSourceDataBase for the target column; on H2 the full-text search is the same
     * table-wide query in both cases, since fullTextSearchH2 takes no column.
     */
    void searchTargetDataBase(String s, String r) {
        query = s;
        if (sqlType == 0) {
            fullTextSearchH2(s);
            return;
        } else if (sqlType == 1) {
            fullTextSearchSQLite(s, trgCol);
            return;
        } else if (sqlType == 2) {
            fullTextSearchMySQL(s, trgCol);
            return;
        }
        try {
            int scrollType = rs.getType();
            terms.clear();
            Pattern p;
            if (AppPreferences.searchCase) {
                p = Pattern.compile(s);
            } else {
                p = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
            }
            if (scrollType != ResultSet.TYPE_FORWARD_ONLY) {
                rs.beforeFirst();
            } else {
                selectAllRows();
            }
            int type = ctypes[trgCol - 1];
            int index = 0;
            while (rs.next()) {
                index++;
                if (type == Types.VARCHAR || type == Types.NVARCHAR) {
                    String content = rs.getString(trgCol);
                    if (content != null) {
                        if (content.indexOf('|') != -1) {
                            content = content.replaceAll("\\|", "");
                        }
                        Matcher ma = p.matcher(content);
                        if (ma.find()) {
                            setTerm(rs, index);
                        }
                    }
                } else if (type == Types.INTEGER || type == Types.NUMERIC) {
                    String content = String.valueOf(rs.getInt(trgCol));
                    if (content != null) {
                        Matcher ma = p.matcher(content);
                        if (ma.find()) {
                            setTerm(rs, index);
                        }
                    }
                } else if (type == Types.DATE) {
                    String content = rs.getDate(trgCol).toString();
                    if (content != null) {
                        Matcher ma = p.matcher(content);
                        if (ma.find()) {
                            setTerm(rs, index);
                        }
                    }
                } else if (type == Types.TIME) {
                    String content = rs.getTime(trgCol).toString();
                    if (content != null) {
                        Matcher ma = p.matcher(content);
                        if (ma.find()) {
                            setTerm(rs, index);
                        }
                    }
                } else if (type == Types.TIMESTAMP) {
                    String content = rs.getTimestamp(trgCol).toString();
                    if (content != null) {
                        Matcher ma = p.matcher(content);
                        if (ma.find()) {
                            setTerm(rs, index);
                        }
                    }
                }
            }
            if (scrollType != ResultSet.TYPE_FORWARD_ONLY) {
                rs.beforeFirst();
            }
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setOffset(int off) {
        offset = off;
    }

    /**
     * Advances the paging offset and returns a LIMIT query for the next page, or null on other
     * backends, leaving offset and pointer untouched there. Example with page 50: offset -1 gives
     * 0, then 50, then 100; H2 then uses LIMIT 50 OFFSET 100, SQLite the same with docid first,
     * MySQL LIMIT 100,50.
     */
    public String getNextRowsQuery() {
        String q = null;
        if (sqlType == 0) {
            pointer = 1;
            if (offset < 0) {
                offset = 0;
            } else {
                offset += page;
            }
            q = "SELECT * FROM " + tableName + " LIMIT " + Integer.toString(page) + " OFFSET " + Integer.toString(offset);
        } else if (sqlType == 1) {
            pointer = 1;
            if (offset < 0) {
                offset = 0;
            } else {
                offset += page;
            }
            q = "SELECT docid, * FROM " + tableName + " LIMIT " + Integer.toString(page) + " OFFSET " + Integer.toString(offset);
        } else if (sqlType == 2) {
            pointer = 1;
            if (offset < 0) {
                offset = 0;
            } else {
                offset += page;
            }
            q = "SELECT * FROM " + tableName + " LIMIT " + Integer.toString(offset) + "," + Integer.toString(page);
        }
        return q;
    }

    /**
     * Steps the offset back one page and clamps it at 0: offset 100 gives 50, while 30 or -1 give
     * 0. Returns the matching LIMIT query, or null on other backends.
     */
    public String getPreviousRowsQuery() {
        String q = null;
        if (sqlType == 0) {
            pointer = 1;
            if (offset < 0 || offset < page) {
                offset = 0;
            } else {
                offset -= page;
            }
            q = "SELECT * FROM " + tableName + " LIMIT " + Integer.toString(page) + " OFFSET " + Integer.toString(offset);
        } else if (sqlType == 1) {
            pointer = 1;
            if (offset < 0 || offset < page) {
                offset = 0;
            } else {
                offset -= page;
            }
            q = "SELECT docid, * FROM " + tableName + " LIMIT " + Integer.toString(page) + " OFFSET " + Integer.toString(offset);
        } else if (sqlType == 2) {
            pointer = 1;
            if (offset < 0 || offset < page) {
                offset = 0;
            } else {
                offset -= page;
            }
            q = "SELECT * FROM " + tableName + " LIMIT " + Integer.toString(offset) + "," + Integer.toString(page);
        }
        return q;
    }

    /**
     * Runs an H2 full-text search joined back to the table on ID equal to the first key, capped at
     * AppPreferences.searchDisplayLimit, and shows the first page of hits. A quoted pattern
     * \Q...\E is unwrapped by cutting everything up to \Q and the last two characters, so \Qcat\E
     * becomes cat.
     */
    public void fullTextSearchH2(String search) {
        //remove \Q.....................\E
        int k = search.indexOf("\\Q");
        if (k != -1) {
            search = search.substring(k + 2, search.length() - 2);
        }
        int hits = AppPreferences.searchDisplayLimit;
        // Single quotes are doubled because the text sits inside a SQL string literal.
        if (search.indexOf('\'') != -1) {
            search = search.replaceAll("'", "''");
        }
        String q
                = "SELECT T.* "
                + "FROM FT_SEARCH_DATA('" + search + "', 0, 0) FT, " + tableName + " T "
                + "WHERE FT.TABLE='" + tableName + "' AND T.ID=FT.KEYS[0] LIMIT " + hits;
        // With offset at -1, paging after a search starts again from the first page of the table.
        setOffset(-1);
        selectRows(q);
        nextTerms();
    }

    /**
     * Searches the SQLite column at the given 1-based position: a substring LIKE when
     * AppPreferences.noWordSeparatorSourceLanguage is set, otherwise a full-text MATCH on the text
     * as one quoted phrase. Example: it's on column EN becomes EN MATCH '"it''s"'.
     */
    public void fullTextSearchSQLite(String search, int column) {
        String colName = cnames[column - 1];
        //remove \Q and \E
        int k = search.indexOf("\\Q");
        if (k != -1) {
            search = search.substring(k + 2, search.length() - 2);
        }
        int hits = AppPreferences.searchDisplayLimit;
        if (search.indexOf('\'') != -1) {
            search = search.replaceAll("'", "''");
        }
        String q;
        if (AppPreferences.noWordSeparatorSourceLanguage) {
            search = '%' + search + '%';
            q = "SELECT docid, * FROM " + tableName + " WHERE " + colName + " LIKE '" + search + "' LIMIT " + hits + ";";
        } else {
            q = "SELECT docid, * FROM " + tableName + " WHERE " + colName + " MATCH '\"" + search + "\"' LIMIT " + hits + ";";
        }
        setOffset(-1);
        selectRows(q);
        nextTerms();
    }

    /**
     * MySQL variant that binds the text as a parameter, so no quote doubling is done: LIKE with %
     * on both sides, or boolean-mode MATCH ... AGAINST with the text as a double-quoted phrase.
     * Hits are capped at searchDisplayLimit and the first page is shown.
     */
    public void fullTextSearchMySQL(String search, int column) {
        String colName = cnames[column - 1];
        //remove \Q and \E
        int k = search.indexOf("\\Q");
        if (k != -1) {
            search = search.substring(k + 2, search.length() - 2);
        }
        int hits = AppPreferences.searchDisplayLimit;
        String q;
        if (AppPreferences.noWordSeparatorSourceLanguage) {
            search = '%' + search + '%';
            q = "SELECT * FROM " + tableName + " WHERE " + colName + " LIKE ? LIMIT " + hits;
        } else {
            search = '"' + search + '"';
            q = "SELECT * FROM " + tableName + " WHERE MATCH (" + colName + ") AGAINST (? IN BOOLEAN MODE) LIMIT " + hits;
        }
        setOffset(-1);
        selectRows(q, search);
        nextTerms();
    }

    /**
     * Collects ids from H2 full-text hits for each word of at least subsegmentMinimalLength
     * characters, keeping only hits in the current table, and returns one SELECT over their union,
     * or null when nothing matched or no statement could be created. A word whose query fails is
     * skipped without logging. Example: keys 12, 3 and 7 give "SELECT * FROM T WHERE ID IN
     * (3,7,12)".
     */
    public String getH2QueryForWords(Set words, int hitsLimit) {
        String hits = Integer.toString(hitsLimit);
        // Orders and de-duplicates ids by numeric value, so 3 sorts before 12; every key must
        // parse as an int, or Integer.valueOf throws.
        Set<String> idSet = new TreeSet<String>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return Integer.valueOf(o1).compareTo(Integer.valueOf(o2));
            }
        });
        String wquery = null;
        Statement stat;
        try {
            stat = connection.createStatement();
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        Iterator it = words.iterator();
        String word;
        while (it.hasNext()) {
            // Words are read through toString, so the set may hold any objects.
            word = it.next().toString();
            if (word.length() < AppPreferences.subsegmentMinimalLength) {
                continue;
            }
            if (word.indexOf('\'') != -1) {
                word = word.replaceAll("'", "''");
            }
            String q
                    = "SELECT * "
                    + "FROM FT_SEARCH_DATA('" + word + "', 0, 0) "
                    + "LIMIT " + hits;
            try {
                ResultSet rs2 = stat.executeQuery(q);
                while (rs2.next()) {
                    String tname = rs2.getString(2);   //TABLE: The table name
                    if (tname.equalsIgnoreCase(tableName)) {
                        Array arr = rs2.getArray(4);    //KEYS: the list of Records
                        Object[] keys = (Object[]) arr.getArray();
                        for (int i = 0; i < keys.length; i++) {
                            idSet.add(keys[i].toString());
                        }
                    }
                }
            } catch (SQLException ex) {
            }
        }
        if (!idSet.isEmpty()) {
            StringBuilder sb = new StringBuilder(" WHERE ID IN (");
            Iterator<String> it1 = idSet.iterator();
            while (it1.hasNext()) {
                String uid = it1.next();
                sb.append(uid);
                sb.append(',');
            }
            // Replaces the trailing comma with the closing parenthesis of the IN list.
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
                wquery = "SELECT * FROM " + tableName + sb.toString() + ")";
            }
        }
        return wquery;
    }

    /**
     * Same numeric ordering as in getH2QueryForWords; getH2QueriesForWords uses one such set per
     * table.
     */
    private Set createIDSet() {
        Set<String> idSet = new TreeSet<String>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return Integer.valueOf(o1).compareTo(Integer.valueOf(o2));
            }
        });
        return idSet;
    }

    /**
     * Returns one MySQL query per word and table against the source column: LIKE substrings when
     * AppPreferences.noWordSeparatorSourceLanguage is set, natural-language MATCH ... AGAINST
     * otherwise. The array has words times tables slots; in MATCH mode short words are skipped and
     * their slots stay null at the end. Returns null when a language name is null and its column
     * position is unknown.
     */
    public String[] getMySQLQueriesForWords(Set words, int hitsLimit, List tables) {
        String colNameSrc;
        // Prefers the column name found by the latest selection, otherwise the configured language
        // with hyphens turned into underscores.
        if (srcCol != -1) {
            colNameSrc = cnames[srcCol - 1];
        } else {
            colNameSrc = getSourceLang();
            if (colNameSrc == null) {
                return null;
            }
            if (colNameSrc.indexOf("-") != -1) {
                colNameSrc = colNameSrc.replaceAll("-", "_");
            }
        }
        String colNameTrg;
        if (trgCol != -1) {
            colNameTrg = cnames[trgCol - 1];
        } else {
            colNameTrg = getTargetLang();
            if (colNameTrg == null) {
                return null;
            }
            if (colNameTrg.indexOf("-") != -1) {
                colNameTrg = colNameTrg.replaceAll("-", "_");
            }
        }
        String hits = Integer.toString(hitsLimit);
        List tnames;
        if (tables != null) {
            tnames = tables;
        } else {
            tnames = new ArrayList<String>(1);
            tnames.add(tableName);
        }
        String[] wqueries = new String[words.size() * tnames.size()];
        int qint = 0;
        Iterator iterator = tnames.iterator();
        while (iterator.hasNext()) {
            String tname = iterator.next().toString();
            boolean sourceLangSet = false;
            boolean targetLangSet = false;
            ArrayList arr = new ArrayList();
            try {
                //column names might be different, rare
                DatabaseMetaData dmeta = connection.getMetaData();
                ResultSet rset = dmeta.getColumns(null, null, tname, null);
                String name;
                while (rset.next()) {
                    name = rset.getString("COLUMN_NAME");
                    if (name != null) {
                        arr.add(name);
                        if (name.equals(colNameSrc)) {
                            sourceLangSet = true;
                        } else if (name.equals(colNameTrg)) {
                            targetLangSet = true;
                        }
                    }
                }
            } catch (SQLException ex) {
                Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            // When the table lacks the exact source column, the part before the last underscore is
            // compared with each column's prefix, and the first column that shares it is used and
            // stored as the source language. Example: EN_US picks EN_GB, since both start with EN.
            // The chosen or shortened name carries over to the following tables.
            if (!sourceLangSet) {
                int i = colNameSrc.lastIndexOf('_');
                if (i != -1) {
                    colNameSrc = colNameSrc.substring(0, i);
                }
                Iterator it = arr.iterator();
                while (it.hasNext()) {
                    String next = (String) it.next();
                    int j = next.lastIndexOf('_');
                    if (j != -1) {
                        String s = next.substring(0, j);
                        if (colNameSrc.equals(s)) {
                            colNameSrc = next;
                            setSourceLang(next);
                            break;
                        }
                    }
                }
            }
            // Same prefix matching for the target column, which updates the target language.
            if (!targetLangSet) {
                int i = colNameTrg.lastIndexOf('_');
                if (i != -1) {
                    colNameTrg = colNameTrg.substring(0, i);
                }
                Iterator it = arr.iterator();
                while (it.hasNext()) {
                    String next = (String) it.next();
                    int j = next.lastIndexOf('_');
                    if (j != -1) {
                        String s = next.substring(0, j);
                        if (colNameTrg.equals(s)) {
                            colNameTrg = next;
                            setTargetLang(next);
                            break;
                        }
                    }
                }
            }
            Iterator it = words.iterator();
            while (it.hasNext()) {
                String word = it.next().toString();
                // LIKE mode doubles backslashes, which MySQL treats as escapes in string literals,
                // doubles quotes and wraps the word in %, with no minimum length. Example: it's
                // becomes '%it''s%'.
                if (AppPreferences.noWordSeparatorSourceLanguage) {
                    if (word.indexOf('\\') != -1) {
                        word = word.replace("\\", "\\\\");
                    }
                    if (word.indexOf('\'') != -1) {
                        word = word.replaceAll("'", "''");
                    }
                    word = '%' + word + '%';
                    String wquery = "SELECT * FROM " + tname + " WHERE " + colNameSrc + " LIKE '" + word + "' LIMIT " + hits + ";";
                    wqueries[qint] = wquery;
                    qint++;
                } else {
                    // The minimum word length applies only in MATCH mode.
                    if (word.length() < AppPreferences.subsegmentMinimalLength) {
                        continue;
                    }
                    if (word.indexOf('\\') != -1) {
                        word = word.replace("\\", "\\\\");
                    }
                    if (word.indexOf('\'') != -1) {
                        word = word.replaceAll("'", "''");
                    }
                    String wquery = "SELECT * FROM " + tname + " WHERE MATCH (" + colNameSrc + ") AGAINST ('" + word + "') LIMIT " + hits + ";";
                    wqueries[qint] = wquery;
                    qint++;
                }
            }
        }
        return wqueries;
    }

    /**
     * SQLite counterpart of getMySQLQueriesForWords with the same column resolution and array
     * layout; its queries select docid in front of the columns, use MATCH on the column for
     * full-text lookups and escape only single quotes.
     */
    public String[] getSQLiteQueriesForWords(Set words, int hitsLimit, List tables) {
        String colNameSrc;
        if (srcCol != -1) {
            colNameSrc = cnames[srcCol - 1];
        } else {
            colNameSrc = getSourceLang();
            if (colNameSrc == null) {
                return null;
            }
            if (colNameSrc.indexOf("-") != -1) {
                colNameSrc = colNameSrc.replaceAll("-", "_");
            }
        }
        String colNameTrg;
        if (trgCol != -1) {
            colNameTrg = cnames[trgCol - 1];
        } else {
            colNameTrg = getTargetLang();
            if (colNameTrg == null) {
                return null;
            }
            if (colNameTrg.indexOf("-") != -1) {
                colNameTrg = colNameTrg.replaceAll("-", "_");
            }
        }
        String hits = Integer.toString(hitsLimit);
        List tnames;
        if (tables != null) {
            tnames = tables;
        } else {
            tnames = new ArrayList<String>(1);
            tnames.add(tableName);
        }
        String[] wqueries = new String[words.size() * tnames.size()];
        int qint = 0;
        Iterator iterator = tnames.iterator();
        while (iterator.hasNext()) {
            String tname = iterator.next().toString();
            boolean sourceLangSet = false;
            boolean targetLangSet = false;
            ArrayList arr = new ArrayList();
            try {
                //column names might be different, rare
                DatabaseMetaData dmeta = connection.getMetaData();
                ResultSet rset = dmeta.getColumns(null, null, tname, null);
                String name;
                while (rset.next()) {
                    name = rset.getString("COLUMN_NAME");
                    if (name != null) {
                        arr.add(name);
                        if (name.equals(colNameSrc)) {
                            sourceLangSet = true;
                        } else if (name.equals(colNameTrg)) {
                            targetLangSet = true;
                        }
                    }
                }
            } catch (SQLException ex) {
                Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (!sourceLangSet) {
                int i = colNameSrc.lastIndexOf('_');
                if (i != -1) {
                    colNameSrc = colNameSrc.substring(0, i);
                }
                Iterator it = arr.iterator();
                while (it.hasNext()) {
                    String next = (String) it.next();
                    int j = next.lastIndexOf('_');
                    if (j != -1) {
                        String s = next.substring(0, j);
                        if (colNameSrc.equals(s)) {
                            colNameSrc = next;
                            setSourceLang(next);
                            break;
                        }
                    }
                }
            }
            if (!targetLangSet) {
                int i = colNameTrg.lastIndexOf('_');
                if (i != -1) {
                    colNameTrg = colNameTrg.substring(0, i);
                }
                Iterator it = arr.iterator();
                while (it.hasNext()) {
                    String next = (String) it.next();
                    int j = next.lastIndexOf('_');
                    if (j != -1) {
                        String s = next.substring(0, j);
                        if (colNameTrg.equals(s)) {
                            colNameTrg = next;
                            setTargetLang(next);
                            break;
                        }
                    }
                }
            }
            Iterator it = words.iterator();
            while (it.hasNext()) {
                String word = it.next().toString();
                if (AppPreferences.noWordSeparatorSourceLanguage) {
                    if (word.indexOf('\'') != -1) {
                        word = word.replaceAll("'", "''");
                    }
                    word = '%' + word + '%';
                    String wquery = "SELECT docid, * FROM " + tname + " WHERE " + colNameSrc + " LIKE '" + word + "' LIMIT " + hits + ";";
                    wqueries[qint] = wquery;
                    qint++;
                } else {
                    if (word.length() < AppPreferences.subsegmentMinimalLength) {
                        continue;
                    }
                    if (word.indexOf('\'') != -1) {
                        word = word.replaceAll("'", "''");
                    }
                    String wquery = "SELECT docid, * FROM " + tname + " WHERE " + colNameSrc + " MATCH '" + word + "' LIMIT " + hits + ";";
                    wqueries[qint] = wquery;
                    qint++;
                }
            }
        }
        return wqueries;
    }

    /**
     * Turns H2 full-text hits for each word of at least subsegmentMinimalLength characters into
     * one SELECT ... WHERE ID IN (...) per table. With allTables false only hits from the current
     * table are kept; with true every table named in a hit gets its own numerically ordered id
     * set. A word whose query fails is ignored.
     */
    public String[] getH2QueriesForWords(Set words, int hitsLimit, boolean allTables) {
        String hits = Integer.toString(hitsLimit);
        Map<String, Set> idSets = new HashMap<String, Set>();
        if (!allTables) {
            Set idSet = createIDSet();
            idSets.put(tableName, idSet);
        }
        Statement stat;
        try {
            stat = connection.createStatement();
        } catch (SQLException ex) {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        Iterator it = words.iterator();
        String word;
        while (it.hasNext()) {
            word = it.next().toString();
            if (word.length() < AppPreferences.subsegmentMinimalLength) {
                continue;
            }
            if (word.indexOf('\'') != -1) {
                word = word.replaceAll("'", "''");
            }
            String q
                    = "SELECT * "
                    + "FROM FT_SEARCH_DATA('" + word + "', 0, 0) "
                    + "LIMIT " + hits;
            try {
                ResultSet rs2 = stat.executeQuery(q);

                if (!allTables) {
                    while (rs2.next()) {
                        String tname = rs2.getString(2);   //TABLE: The table name
                        if (tname.equalsIgnoreCase(tableName)) {
                            Set idSet = idSets.get(tname);
                            Array arr = rs2.getArray(4);    //KEYS: the list of Records
                            Object[] keys = (Object[]) arr.getArray();
                            for (int i = 0; i < keys.length; i++) {
                                idSet.add(keys[i].toString());
                            }
                        }
                    }
                } else {
                    while (rs2.next()) {
                        String tname = rs2.getString(2);   //TABLE: The table name
                        Set idSet = idSets.get(tname);
                        if (idSet == null) {
                            idSet = createIDSet();
                            idSets.put(tname, idSet);
                        }
                        Array arr = rs2.getArray(4);    //KEYS: the list of Records
                        Object[] keys = (Object[]) arr.getArray();
                        for (int i = 0; i < keys.length; i++) {
                            idSet.add(keys[i].toString());
                        }
                    }
                }
            } catch (SQLException ex) {
            }
        }
        // One slot per collected table; tables whose id set stayed empty produce no query, so the
        // trailing slots are null and callers must skip them.
        String[] wqueries = new String[idSets.size()];
        int qint = 0;
        for (Map.Entry<String, Set> entry : idSets.entrySet()) {
            String tbName = entry.getKey();
            Set idSet = entry.getValue();
            if (!idSet.isEmpty()) {
                StringBuilder sb = new StringBuilder(" WHERE ID IN (");
                Iterator<String> it1 = idSet.iterator();
                while (it1.hasNext()) {
                    String uid = it1.next();
                    sb.append(uid);
                    sb.append(',');
                }
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                    String wquery = "SELECT * FROM " + tbName + sb.toString() + ")";
                    wqueries[qint] = wquery;
                    qint++;
                }
            }
        }
        return wqueries;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Builds a Timestamp for the current moment by printing the date and time as text and parsing
     * them back with the pattern yyyy-MM-dd hh:mm:ss, which drops the milliseconds; any exception
     * makes it return null.
     */
    public Timestamp getTodayTimestamp() {
        Timestamp timeStamp = null;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new java.util.Date());
            Date dt = new Date(calendar.getTimeInMillis());
            Time sqlTime = new Time(calendar.getTime().getTime());
            // make date in correct format
            SimpleDateFormat simpleDateFormat
                    = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            java.util.Date datee = simpleDateFormat.parse(
                    dt.toString() + " " + sqlTime.toString());
            timeStamp = new Timestamp(datee.getTime());

        } catch (ParseException e) {
        } catch (Exception e) {
        }
        return timeStamp;
    }

    /**
     * Records the URL and derives backend settings from the first matching substring: H2 sets
     * sqlType 0, HSQLDB turns on autoIncrementNull, Microsoft Access sets fetch size 0, SQLite
     * switches to forward-only read-only results and sqlType 1, MySQL or MariaDB sets sqlType 2.
     * Nothing is reset first, so a second call keeps settings from an earlier URL. Example:
     * jdbc:sqlite:terms.db sends edits and deletes through the SQL statement paths.
     */
    public void setURL(String s) {
        url = s;
        if (url != null) {
            if (url.indexOf("jdbc:h2:") != -1) {
                sqlType = 0;
            } else if (url.indexOf("jdbc:hsqldb:") != -1) {
                autoIncrementNull = true;
            } else if (url.indexOf("Microsoft Access") != -1) {
                fetchSize = 0;
            } else if (url.indexOf("jdbc:sqlite") != -1) {
                //TYPE_FORWARD_ONLY, CONCUR_READ_ONLY
                resultSetConcurrencyMode = 0;
                resultSetType = 0;
                sqlType = 1;
            } else if (url.indexOf("jdbc:mysql") != -1 || url.indexOf("jdbc:mariadb") != -1) {
                sqlType = 2;
            }
        }
    }

    /**
     * updateDB and removeTerms compare this with the MariaDB driver class name to choose the SQL
     * statement paths.
     */
    public void setDriverClassName(String s) {
        driverClassName = s;
    }

    public String getDriverClassName() {
        return driverClassName;
    }
    
    /**
     * Returns the backend code set by setURL, -1 when no known URL prefix matched.
     */
    public int getSQLType(){
        return sqlType;
    }
}
