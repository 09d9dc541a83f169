/*
 * Loads translation units from a TMX stream into a database table as SAX events arrive.
 * startElement and endElement track which tuv holds the source or target language, gather segment
 * text and selected prop and note values into per-unit fields, and on each closing tu hand a unit
 * with both segments non-empty to loadTU. prepareDBTable runs from the constructor, maps table
 * columns to those values and picks the insert path: an updatable result set when statement stays
 * null, or a parameterized INSERT otherwise. endLoading closes the progress monitor and the
 * statement, then either refreshes the connection or closes the term base's resource.
 */
package translator.tmx;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import translator.AppPreferences;
import translator.database.DBConnection;
import translator.database.TermBase;

public class TMXToTableHandler extends TMXHandler {

    private TermBase base;
    private DBConnection connectionDB;
    private Connection connection;
    private Statement statement;
    private ResultSet rs;
    private ResultSetMetaData meta;
    private boolean autoincrement;
    /**
     * One-based column positions that prepareDBTable finds for the source, target, client, note,
     * field, context and reference values; -1 means no VARCHAR or NVARCHAR column matched, so no
     * loop index ever equals it.
     */
    private int srcCol = -1;
    private int trgCol = -1;
    private int clientID = -1;
    private int note = -1;
    private int field = -1;
    private int context = -1;
    private int reference = -1;
    /**
     * Column types and names from the connection, indexed by column position minus one in both
     * insert methods.
     */
    private int[] columnTypes;
    private String[] columnNames;
    private int columnCount;
    private StringBuffer source;
    private StringBuffer target;
    /**
     * Language attribute read first on each tuv; "lang" is the fallback when it is absent.
     */
    String attrName = "xml:lang";
    /**
     * Marks which seg the parser is inside: set by the enclosing tuv's language and cleared when
     * each seg ends.
     */
    boolean sourceSeg = false;
    boolean targetSeg = false;
    private TMXReadOnlyUnit tu;
    /**
     * Per-unit property values: a prop with a recognized type sets its field to "" as a marker,
     * and the matching endElement replaces the marker with the element's text. All are reset to
     * null when the tu closes.
     */
    private String tuNote;
    private String tuFieldProp;
    private String tuContextProp;
    private String tuClientProp;
    private String tuReferenceProp;
    ProgressMonitor pm;
    private boolean singleTM;
    /**
     * Shared row number, advanced once for every INTEGER column of every inserted row.
     */
    private int newNo = 0;
    /**
     * Stamped once in prepareDBTable, so every row of a load gets the same date, time and
     * timestamp.
     */
    private Date date;
    private Time time;
    private Timestamp timestamp;
    private String tableName;

    public TMXToTableHandler(Memory memory, TermBase base) {
        super(memory);
        pm = memory.getProgressMonitor();
        singleTM = memory.isSingleTM();
        this.base = base;
        source = new StringBuffer();
        target = new StringBuffer();
        // The column mapping and insert path must be ready before any tu is parsed.
        prepareDBTable();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
        // Starting a seg gives a fresh buffer only to the side flagged by its tuv; text gathered
        // before it is dropped.
        if (qName.equals("seg")) {
            if (sourceSeg) {
                source = new StringBuffer();
            } else if (targetSeg) {
                target = new StringBuffer();
            }
            contents.reset();
            return;
        } else if (qName.equals("tuv")) {
            String value = attr.getValue(attrName);
            if (value == null) {
                value = attr.getValue("lang");
            }

            if (value != null) {
                // Only the primary subtag is compared, case ignored, so "en-US" matches a slang of
                // "en". A tuv matching neither language leaves both flags false and its text is
                // ignored.
                int i = value.indexOf('-');
                if (i != -1) {
                    value = value.substring(0, i);
                }

                if (value.equalsIgnoreCase(slang)) {
                    sourceSeg = true;
                } else if (value.equalsIgnoreCase(tlang)) {
                    targetSeg = true;
                }
            }

        } else if (qName.equals("tu")) {
            // Each tu starts a fresh unit; prop and note values are only captured while one is
            // open.
            tu = new TMXReadOnlyUnit();
        } else if (qName.equals("prop")) {
            if (tu != null) {
                for (int i = 0; i < attr.getLength(); i++) {
                    String type = attr.getQName(i);
                    String val = attr.getValue(i);
                    // The first attribute named "type" whose value matches one of the four
                    // configured column names marks a property; each break ends the scan after
                    // that match.
                    if (type != null && type.equals("type")) {
                        if (val != null && val.equalsIgnoreCase(AppPreferences.dbFieldCol)) {
                            tuFieldProp = ""; //NOI18N
                            break;
                        } else if (val != null && val.equalsIgnoreCase(AppPreferences.dbContextCol)) {
                            tuContextProp = ""; //NOI18N
                            break;
                        } else if (val != null && val.equalsIgnoreCase(AppPreferences.dbClientCol)) {
                            tuClientProp = ""; //NOI18N
                            break;
                        } else if (val != null && val.equalsIgnoreCase(AppPreferences.dbURLCol)) {
                            tuReferenceProp = ""; //NOI18N
                            break;
                        }
                    }
                }
            }
        }
        // Text that arrived before this child element still belongs to the current segment, so it
        // is flushed before contents is cleared.
        if (sourceSeg && source != null && contents.size() > 0) {
            source.append(contents);
        } else if (targetSeg && target != null && contents.size() > 0) {
            target.append(contents);
        }
        contents.reset();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        // Trailing text is flushed first so the segment is complete before a closing seg stores
        // it.
        if (sourceSeg && source != null && contents.size() > 0) {
            source.append(contents);
        } else if (targetSeg && target != null && contents.size() > 0) {
            target.append(contents);
        }

        if (qName.equals("seg")) {
            if (sourceSeg && source != null) {
                tu.setSegment(slang, source.toString());
            } else if (targetSeg && target != null) {
                tu.setSegment(tlang, target.toString());
            }
            // Buffers are nulled so text outside any seg, such as a later note, is never appended
            // to a segment.
            source = null;
            target = null;
            sourceSeg = false;
            targetSeg = false;
        } else if (qName.equals("tu")) {
            // Units lacking either language, or with an empty segment, are dropped without an
            // insert; an SQL failure is logged and parsing continues with the next unit.
            if (tu != null && tu.getSegment(slang).length() > 0 && tu.getSegment(tlang).length() > 0) {
                try {
                    loadTU();
                } catch (SQLException ex) {
                    Logger.getLogger(TMXToTableHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            tu = null;
            tuNote = null;
            tuFieldProp = null;
            tuContextProp = null;
            tuClientProp = null;
            tuReferenceProp = null;
            
        } else if (qName.equals("note")) {
            // Only the first note of a unit is kept.
            if (tu != null && tuNote == null) {
                tuNote = contents.toString();
            }
        } else if (qName.equals("prop")) {
            // The first marker still empty is filled, in field, context, client, reference order;
            // a property already filled is passed over because its length is no longer zero.
            if (tu != null && tuFieldProp != null && tuFieldProp.length() == 0) {
                tuFieldProp = contents.toString();
            } else if (tu != null && tuContextProp != null && tuContextProp.length() == 0) {
                tuContextProp = contents.toString();
            } else if (tu != null && tuClientProp != null && tuClientProp.length() == 0) {
                tuClientProp = contents.toString();
            } else if (tu != null && tuReferenceProp != null && tuReferenceProp.length() == 0) {
                tuReferenceProp = contents.toString();
            }
        }
        contents.reset();
    }

    @Override
    public void endDocument() throws SAXException {
        // When singleTM is false, endDocument does no cleanup, so endLoading must be called
        // separately once loading ends.
        if (singleTM) {
            endLoading();
        }
    }

    public void endLoading() {
        pm.close();
        // A loaded term base keeps its connection and only refreshes it; otherwise the base's
        // resource is closed after the statement.
        if (base.isLoaded()) {
            try {
                if (statement != null) {
                    statement.close();
                }
                connectionDB.refresh();
            } catch (SQLException ex) {
                Logger.getLogger(TMXToTableHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    Logger.getLogger(TMXToTableHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            base.closeResource();
        }
    }

    private void prepareDBTable() {
        try {
            connectionDB = base.getConnection();
            // The driver name is only used to choose the insert path below.
            String driver = connectionDB.getDriverClassName();
            String nq = connectionDB.getNextRowsQuery();
            // Selecting rows provides the result set whose metadata and updatable cursor the
            // inserts use.
            if (nq == null) {
                connectionDB.selectAllRows();
            } else {
                connectionDB.selectRows(nq);
            }
            connection = connectionDB.getConnection();
            tableName = connectionDB.getTableName();
            columnTypes = connectionDB.getColumnTypes();
            columnNames = connectionDB.getColumnNamesArray();
            rs = connectionDB.getResultSet();
            int scrollType = rs.getType();
            // A forward-only result set, or the MariaDB driver, sets statement, so loadTU sends
            // every insert through loadTUSQLStatement; otherwise statement stays null and rows go
            // in through the result set's insert row.
            if (scrollType == ResultSet.TYPE_FORWARD_ONLY){
                statement = connection.createStatement();
            } else if (driver != null && driver.equals("org.mariadb.jdbc.Driver"))
                statement = connection.createStatement();
            meta = rs.getMetaData();
            columnCount = meta.getColumnCount();
            // Hyphens in the configured names are replaced by underscores before comparing, so a
            // target language "pt-BR" matches a column named "pt_BR".
            String scol = connectionDB.getSourceLang();
            if (scol.indexOf("-") != -1) {
                scol = scol.replaceAll("-", "_");
            }
            String tcol = connectionDB.getTargetLang();
            if (tcol.indexOf("-") != -1) {
                tcol = tcol.replaceAll("-", "_");
            }
            String idcol = connectionDB.getClientIDName();
            if (idcol.indexOf("-") != -1) {
                idcol = idcol.replaceAll("-", "_");
            }
            String fcol = connectionDB.getFieldName();
            if (fcol.indexOf("-") != -1) {
                fcol = fcol.replaceAll("-", "_");
            }
            String ccol = connectionDB.getContextName();
            if (ccol.indexOf("-") != -1) {
                ccol = ccol.replaceAll("-", "_");
            }
            String rcol = connectionDB.getReferenceName();
            if (rcol.indexOf("-") != -1) {
                rcol = rcol.replaceAll("-", "_");
            }
            String ncol = connectionDB.getNotesName();
            if (ncol.indexOf("-") != -1) {
                ncol = ncol.replaceAll("-", "_");
            }
            // When true, auto-increment INTEGER columns receive an explicit null in the result-set
            // path.
            autoincrement = connectionDB.autoIncrementNull;
            for (int i = 1; i <= columnCount; i++) {
                String name = meta.getColumnName(i);
                int type = meta.getColumnType(i);
                // Only text columns are mapped, and the if-chain gives a column matching several
                // settings to the first, e.g. a client ID name equal to the source language wins.
                if (type == Types.NVARCHAR || type == Types.VARCHAR) {
                    if (name.equalsIgnoreCase(idcol)) {
                        clientID = i;
                    } else if (name.equalsIgnoreCase(fcol)) {
                        field = i;
                    } else if (name.equalsIgnoreCase(ccol)) {
                        context = i;
                    } else if (name.equalsIgnoreCase(rcol)) {
                        reference = i;
                    } else if (name.equalsIgnoreCase(ncol)) {
                        note = i;
                    } else if (name.equalsIgnoreCase(scol)) {
                        srcCol = i;
                    } else if (name.equalsIgnoreCase(tcol)) {
                        trgCol = i;
                    }
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(TMXToTableHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
       java.util.Date today = new java.util.Date();
        date = new java.sql.Date(today.getTime());
        time= new java.sql.Time(today.getTime());
        timestamp = connectionDB.getTodayTimestamp();
    }

    /**
     * counter counts rows since the last wrap at 10000 and drives the progress bar; size counts
     * all rows inserted and is shown as the note.
     */
    int counter = 0;
    int size = 0;
    
    private void loadTU() throws SQLException {
       if(statement != null) {
            loadTUSQLStatement();
            return;
        }
        // Rows whose source or target exceeds the configured column size are skipped without being
        // counted.
        String source = tu.getSegment(slang);
        String target = tu.getSegment(tlang);
        if(source == null || target == null) return;
        if(source.length() > AppPreferences.columnSize) return;
        if(target.length() > AppPreferences.columnSize) return;
        // The column updates below fill the insert row, which insertRow then writes to the table.
        rs.moveToInsertRow();
        for(int i=1; i <= columnCount; i++) {
            int type = columnTypes[i-1];
            // Text columns that are unmapped, or mapped to an absent property, are left unset.
            if(type == Types.NVARCHAR || type == Types.VARCHAR) {
                String s = null;
                if(i == srcCol) {
                    s = source;
                } else if(i == trgCol) {
                    s = target;
                } else if(i == note && tuNote != null) {
                    s = tuNote;
                } else if(i==field && tuFieldProp != null) {
                    s = tuFieldProp;
                }else if(i==context && tuContextProp != null) {
                    s = tuContextProp;
                }else if(i==reference && tuReferenceProp != null) {
                    s = tuReferenceProp;
                }else if(i==clientID && tuClientProp != null) {
                    s = tuClientProp;
                }
                if(s != null) {
                    rs.updateString(i, s);
                }
            } else if(type == Types.INTEGER) {
                // Example: a table with two INTEGER columns, neither auto-increment, advances
                // newNo by two per row, so the first row gets 1 and 2. An auto-increment column
                // still consumes a number without using it.
                newNo++;
                if(meta.isAutoIncrement(i) == false) {
                    int j = newNo;
                    rs.updateInt(i, j);
                } else if(autoincrement){
                    rs.updateObject(i, null);
                }

            } else if(type == Types.DATE) {
                rs.updateDate(i, date);
            }else if(type == Types.TIME) {
                rs.updateTime(i, time);
            }else if(type == Types.TIMESTAMP) {
                rs.updateTimestamp(i, timestamp);
            }
        }
        rs.insertRow();
        size++;
        counter++;
        // Example: row 300 sets progress to 300, row 10000 wraps counter to 0 and shows 9999, and
        // row 10100 shows 100.
        if(counter == 10000) {
            counter = 0;
            pm.setNote(Integer.toString(size));
            updateProgress(9999);
        } else if (counter % 100 == 0){
            pm.setNote(Integer.toString(size));
            updateProgress(counter);
        }
    }

    private void loadTUSQLStatement() throws SQLException {
      
       // Same skip rules and column mapping as loadTU, but each chosen value becomes a "?"
       // placeholder, with the value collected in params in the same order.
       String source = tu.getSegment(slang);
        String target = tu.getSegment(tlang);
        if(source == null || target == null) return;
        if(source.length() > AppPreferences.columnSize) return;
        if(target.length() > AppPreferences.columnSize) return;
        StringBuilder sqlColumns = new StringBuilder("(");
        StringBuilder sqlValues = new StringBuilder("(");
        // values bound to the "?" placeholders, in column order
        List<Object> params = new ArrayList<>();
        for(int i=1; i <= columnCount; i++) {
            int type = columnTypes[i-1];
            String columnName = columnNames[i-1];
            if(type == Types.NVARCHAR || type == Types.VARCHAR) {
                String s = null;
                if(i == srcCol) {
                    s = source;
                } else if(i == trgCol) {
                    s = target;
                } else if(i == note && tuNote != null) {
                    s = tuNote;
                } else if(i==field && tuFieldProp != null) {
                    s = tuFieldProp;
                }else if(i==context && tuContextProp != null) {
                    s = tuContextProp;
                }else if(i==reference && tuReferenceProp != null) {
                    s = tuReferenceProp;
                }else if(i==clientID && tuClientProp != null) {
                    s = tuClientProp;
                }
                if(s != null) {
                    sqlColumns.append(columnName).append(",");
                    sqlValues.append("?").append(", ");
                    params.add(s);
                }
            } else if(type == Types.INTEGER) {
                // INTEGER columns are left out of the INSERT, but newNo still advances as in
                // loadTU.
                newNo++;
            } else if(type == Types.DATE) {
                // Date, time and timestamp columns are included whenever their string form is
                // non-empty.
                String s = date.toString();
                if(s.length() > 0){
                    sqlColumns.append(columnName).append(",");
                    sqlValues.append("?").append(", ");
                    params.add(date);
                }
            }else if(type == Types.TIME) {
                String s = time.toString();
                if(s.length() > 0){
                    sqlColumns.append(columnName).append(",");
                    sqlValues.append("?").append(", ");
                    params.add(time);
                }
            }else if(type == Types.TIMESTAMP) {
                String s = timestamp.toString();
                if(s.length() > 0){
                    sqlColumns.append(columnName).append(",");
                    sqlValues.append("?").append(", ");
                    params.add(timestamp);
                }
            } 
        }
        // Trailing separators are trimmed: one character for "," and two for ", ". Example:
        // source, target and one DATE column give "INSERT INTO t (src,trg,d) VALUES (?, ?, ?);".
        if(sqlColumns.length() > 1) {
            sqlColumns.setLength(sqlColumns.length()-1);
            sqlColumns.append(")");
        }
        if(sqlValues.length() > 2) {
            sqlValues.setLength(sqlValues.length()-2);
            sqlValues.append(")");
        }
        String sql = "INSERT INTO "+tableName+" "+sqlColumns.toString()+" VALUES "+sqlValues.toString()+";";
        // Try-with-resources closes the statement after each row; placeholders are numbered from
        // 1.
        try (PreparedStatement insert = connection.prepareStatement(sql)) {
            for (int p = 0; p < params.size(); p++) {
                insert.setObject(p + 1, params.get(p));
            }
            insert.executeUpdate();
        }

        size++;
        counter++;
        if(counter == 10000) {
            counter = 0;
            pm.setNote(Integer.toString(size));
            updateProgress(9999);
        } else if (counter % 100 == 0){
            pm.setNote(Integer.toString(size));
            updateProgress(counter);
        } 
    }

    /**
     * Both methods post their work to the Swing event thread, so the monitor's bounds and progress
     * change there rather than on the parsing thread.
     */
    public void initProgress(int min, int max, String note){
        Runnable initProgress = new ProgressInit(min, max, note);
        SwingUtilities.invokeLater(initProgress);
    }

    public void updateProgress(int counter){
        Runnable updater = new ProgressUpdater(counter);
        SwingUtilities.invokeLater(updater);
    }


    /**
     * Carries one progress value, captured when posted, to the event thread.
     */
    private class ProgressUpdater implements Runnable{

        private int _value;

        ProgressUpdater(int value){
            _value = value;
        }

        public void run(){
            pm.setProgress(_value);
        }
    }

    /**
     * Sets the monitor's minimum, maximum and note together on the event thread.
     */
    private class ProgressInit implements Runnable {

        private int min,max;
        private String note;

        ProgressInit(int min, int max, String note) {
            this.min = min;
            this.max = max;
            this.note = note;
        }

        public void run() {
            pm.setMinimum(min);
            pm.setMaximum(max);
            pm.setNote(note);
        }
    }
}
