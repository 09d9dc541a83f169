/*
 * Shows a window with a one-row table holding the current moment twice, as a java.util.Date and as
 * a java.sql.Time. Both cells are built from the system clock, so their displayed text can be
 * compared side by side.
 */
package translator.database;

import java.sql.Time;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class SqlTimeTest extends JFrame {
    
    
    
    public SqlTimeTest () {
        
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        Object[] columns={"Date", "Time"};
        Object[][] data={{new Date(), new Time(System.currentTimeMillis())}};
        
        JTable t = new JTable(data, columns);
        
        getContentPane().add(new JScrollPane(t));
        
        pack();
        setLocationRelativeTo(null);
        
    }
    
    public static void main (String[] args) {
        
        new SqlTimeTest().setVisible(true);
        
    }
    
    
}
