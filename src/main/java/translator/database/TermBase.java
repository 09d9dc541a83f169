/*
 * Wraps one named database table of glossary terms as a resource of the main window, tying a
 * DBConnection, a DataBaseUI table view and the MainView together. The connection and UI are
 * injected through setters after construction, and openResource points the connection at the table
 * named here. Searches, paging, saving and SQL commands go to the connection, after which the UI
 * selection is reset to the first cell and repainted. New entries are taken from selections in the
 * main window's source and target panes and added as rows created by the UI. Closing releases the
 * session, detaches the table from the window and closes the connection once no tables remain.
 */
package translator.database;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextPane;

import translator.GlossaryNewEntryEditor;
import translator.MainView;
import translator.MySwingWorker;
import translator.Resource;
import translator.TargetView;

public class TermBase extends Resource {

    /**
     * Must be set with setConnection before openResource, searching, paging, saving or closing,
     * since those dereference it without a null check.
     */
    private DBConnection con;
    /**
     * Serves as the table name given to the connection and as the key for the tab, the tables map
     * and the menu item matched in closeResource.
     */
    private String name;
    private MainView parent;
    private DataBaseUI ui;
    /**
     * Only when true does closeResource remove the tab and the map entry and uncheck the menu
     * item.
     */
    private boolean loaded;
    private boolean isBlocked;
    
    public TermBase(String name) {
        this.name = name;
    }
    
    public void setBlocked(boolean b) {
        isBlocked = b;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setLoaded(boolean l) {
        loaded = l;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setUI(DataBaseUI ui) {
        this.ui = ui;
    }

    public DataBaseUI getUI() {
        return ui;
    }

    private void openTable() {
        con.setTable(name);
    }

    public String getName() {
        return name;
    }

    public void setConnection(DBConnection con) {
        this.con = con;
    }

    public DBConnection getConnection() {
        return con;
    }

    private String makeQuery(String text) {
        if (text.startsWith("\"") && text.endsWith("\"")) {
            String word = text.substring(1, text.lastIndexOf('"'));

            word = Pattern.quote(word);
            text = "\\b" + word + "\\b"; // NOI18N
        } else if (text.indexOf("+") != -1) {
            // Split the query into segments
            String[] mm = Pattern.compile("+", Pattern.LITERAL).split(text);

            // Convert the query string to a reg. expression
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mm.length; i++) {
                String string = mm[i];

                if (string.startsWith("\"") && string.endsWith("\"")) {
                    string = Pattern.quote(string);
                    string = "\\b" + string + "\\b"; // NOI18N
                }

                sb.append("(?=.*");
                sb.append(string);
                sb.append(")");
            }
            text = sb.toString();
        }
        return text;
    }

    /**
     * Source and target are always set, even when null or empty; each optional field is applied
     * only when it is non-null and non-empty, so an empty id leaves whatever the new row already
     * holds.
     */
    public void addEntry(String from, String to, String id, String field, String note, String reference, String context) {
        Term t = ui.newAction();
        t.setSource(from);
        t.setTarget(to);

        if (id != null && id.length() > 0) {
            t.setId(id);
        }
        if (field != null && field.length() > 0) {
            t.setField(field);
        }
        if (context != null && context.length() > 0) {
            t.setContext(context);
        }
        if (note != null && note.length() > 0) {
            t.setNote(note);
        }
        if (reference != null && reference.length() > 0) {
            t.setReference(reference);
        }
    }
    
    @Override
    public void setMainView(MainView mv) {
        this.parent = mv;
    }

    public MainView getTopUI() {
        return parent;
    }

    /**
     * Runs synchronously on the calling thread, unlike search, which hands the work to a worker.
     */
    public void searchSource(String query, String field) {
        con.searchSourceDataBase(query, field);
        ui.selectCell(0, 0);
        ui.repaint();
    }

    public void searchTarget(String query, String field) {
        con.searchTargetDataBase(query, field);
        ui.selectCell(0, 0);
        ui.repaint();
    }
    
    @Override
    public void search(final String query, final String field) {
        final String searchText = query;
        final String replaceText = field;
        final JProgressBar bar;
        // A query starting with sql> is a raw SQL command; only these get an indeterminate
        // progress bar showing the command text.
        if (searchText.startsWith("sql>")) {
            bar = parent.getPretranslateProgressBar();
            bar.setIndeterminate(true);
            bar.setStringPainted(true);
            bar.setString(searchText);
        } else {
            bar = null;
        }
        MySwingWorker w = new MySwingWorker() {

            @Override
            public Object construct() {
                if (searchText.startsWith("sql>")) {
                    // For "sql> update t set x=1" the substring is " update t set x=1", which is
                    // trimmed before execution; a bare "sql>" executes nothing but still shows and
                    // later removes the bar.
                    String cmd = searchText.substring(4);
                    if (cmd.length() > 0) {
                        con.executeSQLCommand(cmd.trim());
                    }
                } else {
                    // Plain queries search the source side, with field passed through as the
                    // second argument.
                    con.searchSourceDataBase(searchText, replaceText);
                }
                return null;
            }

            @Override
            public void finished() {
                ui.selectCell(0, 0);
                ui.repaint();
                // bar is null for plain searches, so only the SQL path removes a bar.
                if (bar != null) {
                    parent.removePretranslateProgressBar(bar);
                }
            }
        };
        w.setPriority(Thread.NORM_PRIORITY);
        w.start();
    }
    
    @Override
    public void stopSearch() {

    }

    public void addEntryDirectToBase() {
        JTextPane sp = parent.getSourcePane();
        JTextPane tp = parent.getTargetPane();
        // A selection takes priority; without one the whole pane text is used, and both key and
        // entry must end up non-empty for a row to be added.
        String key = sp.getSelectedText();
        String entry = tp.getSelectedText();

        if (key == null) {
            key = sp.getText();
        }
        if (entry == null) {
            entry = tp.getText();
        }
        if (key != null && key.length() > 0 && entry != null && entry.length() > 0) {
            addEntry(key, entry, null, null, null, null, null);
            // Setting the caret to the selection end collapses the selection, leaving the caret
            // after the text just used.
            int cp = sp.getSelectionEnd();
            if (cp != -1) {
                sp.setCaretPosition(cp);
            }
            cp = tp.getSelectionEnd();
            if (cp != -1) {
                tp.setCaretPosition(cp);
            }
        }
    }

    @Override
    public void newResource() {

        TargetView pview = parent.getTargetView();

        JTextPane jps = parent.getSourcePane();
        String key = jps.getSelectedText();
        // Missing selections become empty strings, so the dialog always receives a non-null key
        // and entry.
        key = (key == null) ? "" : key;   // NOI18N

        // The target text comes from the TargetView's pane here, while the other entry methods use
        // parent.getTargetPane().
        JTextPane jpt = pview.getTargetPane();
        String entry = jpt.getSelectedText();
        entry = (entry == null) ? "" : entry;   // NOI18N

        GlossaryNewEntryEditor dlg = new GlossaryNewEntryEditor(parent);
        dlg.setKey(key);
        dlg.setEntry(entry);

        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = parent.getSize();
        Point loc = parent.getLocationOnScreen();

        // Centers the dialog over the frame on screen: an 800x600 frame at (100,50) and a 400x200
        // dialog give (300,250).
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    @Override
    public void openResource() {
        openTable();
    }
    
    @Override
    public void saveResource() {
        this.con.updateDB();
        ui.selectCell(0, 0);
        ui.repaint();

    }

    @Override
    public void saveAsResource() {
        // Performs exactly the same steps as saveResource.
        this.con.updateDB();
        ui.selectCell(0, 0);
        ui.repaint();
    }

    @Override
    public void closeResource() {
        try {
            // A failed session close is logged and does not stop the rest of the cleanup.
            this.con.closeSession();
        } catch (SQLException ex) {
            Logger.getLogger(TermBase.class.getName()).log(Level.SEVERE, null, ex);
        }
        Map map = parent.getDatabaseView().getTables();

        DatabaseView dv = parent.getDatabaseView();
        // Menu items are matched to the table name ignoring case, so a check box titled TERMS is
        // cleared for a table named terms.
        if (loaded) {
            parent.getTabView().removeTab(name);
            map.remove(name);
            JMenu menu = dv.getBasesMenu();
            Component[] comps = menu.getMenuComponents();
            for (int i = 0; i < comps.length; i++) {
                Component component = comps[i];
                if (component instanceof JCheckBoxMenuItem) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) component;
                    String iname = item.getText();
                    if (iname.equalsIgnoreCase(name)) {
                        item.setSelected(false);
                    }
                }
            }
        }
        
        // The shared connection and the default term base are dropped only once the tables map is
        // empty; when loaded is false this table's entry is not removed here, so the map may stay
        // non-empty.
        if (map.isEmpty()) {
            dv.defaultTB = null;
            con.closeConnection();
        }
        // After closing, methods that use ui fail until setUI is called again.
        ui = null;
    }

    @Override
    public void printResource() {
        throw new UnsupportedOperationException("Not supported yet."); // NOI18N
    }

    @Override
    public void nextResource() {
        // When the connection reports no query, the next block of rows is selected first if a
        // next-rows query exists; nextTerms is called in every case.
        String q = con.getQuery();
        if (q == null) {
            q = con.getNextRowsQuery();
            if (q != null) {
                con.selectRows(q);
            }
        }

        con.nextTerms();
        ui.selectCell(0, 0);
        ui.repaint();
    }

    @Override
    public void previousResource() {
        String q = con.getQuery();
        if (q == null) {
            // Mirrors nextResource using the previous-rows query and previousTerms.
            q = con.getPreviousRowsQuery();
            if (q != null) {
                con.selectRows(q);
            }
        }

        con.previousTerms();
        ui.selectCell(0, 0);
        ui.repaint();
    }

    @Override
    public void plusResource() {
        JTable table = ui.getTable();
        Font font = table.getFont();
        // getSize returns the integer point size, so 12 becomes 13.0f; deriveFont(float) changes
        // only the size and keeps family and style.
        float size = font.getSize();
        font = font.deriveFont(size + 1);
        table.setFont(font);
    }

    @Override
    public void minusResource() {
        JTable table = ui.getTable();
        Font font = table.getFont();
        float size = font.getSize();
        // Shrinks by one point, e.g. 12 to 11, the same way plusResource grows the font.
        font = font.deriveFont(size - 1);
        table.setFont(font);
    }

    @Override
    public void help() {
        throw new UnsupportedOperationException("Not supported yet."); // NOI18N
    }

    @Override
    public String getInfoPath() {
        return null;
    }

    @Override
    public String getLocation() {
        throw new UnsupportedOperationException("Not supported yet."); // NOI18N
    }

    public void deleteEntry() {
        // Deletion is handled entirely by the UI's delete action.
        ui.deleteAction();
    }

    public void newEntry() {
        JTextPane sp = parent.getSourcePane();
        JTextPane tp = parent.getTargetPane();
        // Unlike addEntryDirectToBase, only selections are used and one non-empty side is enough;
        // with no selection in either pane an empty row is created through the UI instead.
        String key = sp.getSelectedText();
        String entry = tp.getSelectedText();

        key = (key == null) ? "" : key; // NOI18N
        entry = (entry == null) ? "" : entry; // NOI18N
        if (key.length() > 0 || entry.length() > 0) {
            addEntry(key, entry, null, null, null, null, null);
            int cp = sp.getSelectionEnd();
            if (cp != -1) {
                sp.setCaretPosition(cp);
            }
            cp = tp.getSelectionEnd();
            if (cp != -1) {
                tp.setCaretPosition(cp);
            }
        } else {
            ui.newAction();
        }
    }
    public void showTableInfo(MainView mv){
        TableInfoDialog dlg = new TableInfoDialog(mv,this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = mv.getSize();
        Point loc = mv.getLocation();
        // Centers the dialog over mv with the same arithmetic as newResource.
        dlg.setLocation((frmSize.width-dlgSize.width)/2+loc.x, (frmSize.height-dlgSize.height)/2+loc.y);
        dlg.setVisible(true);
        
    }
}
