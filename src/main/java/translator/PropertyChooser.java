/*
 * Shows a modal dialog where the user names a property and enters its value. The constructor
 * builds the form, binds the Enter and Escape keys, centres the dialog over the parent and then
 * shows it. The constructor blocks until the dialog is closed, so callers read getPropertyType and
 * getPropertyValue after it returns. Both are null unless OK was pressed. The property-names
 * button fills the editable combo with the distinct "type" attributes of "prop" children found in
 * the local memories and the project TMX.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import translator.tmx.Memory;
import translator.tmx.TMX;
import translator.tmx.TMXUnit;
import translator.ui.GridPanel;

public class PropertyChooser extends JDialog implements ActionListener {

  private JButton jButton1;
  private JButton jButton2;
  private JButton jButton3;

  private JComboBox  typeComboBox = null;
  private JTextField jTextField2 = null;

  /**
   * These are set only by the OK branch of actionPerformed, just before the dialog closes; Cancel,
   * Escape and the window close button leave them null.
   */
  private String type;
  private String value;

  private MainView topui;


  /**
   * Creates property chooser window.
   */
  public PropertyChooser(MainView topui, String title) {
    // The true flag makes the dialog modal, so the setVisible(true) at the end of this constructor
    // does not return until closeDialog disposes the dialog.
    super(topui, title, true);
    this.topui = topui;
    JPanel buttonPanel = new JPanel();
    // Zero rows with three columns gives any number of rows, so the three buttons share one row
    // with 10-pixel gaps.
    buttonPanel.setLayout(new GridLayout(0,3,10,0));
    buttonPanel.setOpaque(false);
    buttonPanel.setBorder(new EmptyBorder(new Insets(10, 0, 0, 0)));
    JPanel propertyPanel = new JPanel();
    propertyPanel.setOpaque(false);
    propertyPanel.setLayout(new GridLayout(0,1,10,3));

    // Labels
    JPanel jPanelProperty1 = new JPanel();
    jPanelProperty1.setBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROPERTY")));
    jPanelProperty1.setOpaque(false);
    jPanelProperty1.setLayout(new GridLayout(0,2,10,3));

    // Define some fields
    typeComboBox = new JComboBox();
    // Because the combo is editable, a name the user types is returned by getSelectedItem even if
    // it is not in the list.
    typeComboBox.setEditable(true);
    jTextField2 = new JTextField();
    jTextField2.setMargin(new Insets(0,2,0,0));
    jTextField2.setPreferredSize(new Dimension(200, 24));

    JLabel label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NAME") + ":");
    label.setHorizontalAlignment(JLabel.RIGHT);
    jPanelProperty1.add(label);
    jPanelProperty1.add(typeComboBox);
    label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VALUE") + ":");
    label.setHorizontalAlignment(JLabel.RIGHT);
    jPanelProperty1.add(label);
    jPanelProperty1.add(jTextField2);

    propertyPanel.add(jPanelProperty1);

    jButton1 = new JButton();
    jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
    jButton1.addActionListener(this);
    jButton2 = new JButton();
    jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
    jButton2.addActionListener(this);
    jButton3 = new JButton();
    jButton3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROPERTY NAMES"));
    jButton3.addActionListener(this);

    // Define buttons
    buttonPanel.add(jButton1);
    buttonPanel.add(jButton3);
    buttonPanel.add(jButton2);

    JPanel con = new GridPanel();
    setContentPane(con);
    Border border = new EmptyBorder (10, 20,10,20);
    con.setBorder(border);
    con.setLayout(new BorderLayout());
    con.add(propertyPanel, BorderLayout.CENTER);
    con.add(buttonPanel, BorderLayout.SOUTH);

    // Enter and Escape call doClick on the OK and Cancel buttons, so keyboard input takes the same
    // actionPerformed path as a mouse click; WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys
    // work while any field inside the content pane has focus.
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
    con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
       put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
     con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
       put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

    // Closing the window from its frame goes through cancel, so type and value stay unset.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        cancel();
      }
    });

    // The dialog is packed first so its preferred size is known for centring. For example, an
    // 800x600 parent at (100,50) with a 300x150 dialog gives x = (800-300)/2+100 = 350 and y =
    // (600-150)/2+50 = 275.
    pack();
    Dimension dlgSize = getPreferredSize();
    Dimension frmSize = topui.getSize();
    Point     loc     = topui.getLocation();
    setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    setVisible(true);
  }

  /** Closes the dialog */
  void closeDialog() {
    setVisible(false);
    dispose();
  }

  /** Closes the dialog */
  void cancel() {
    closeDialog();
  }

  public void actionPerformed(ActionEvent e) {
    // The property-names button refills the list and keeps the dialog open. OK captures both
    // fields and closes. Any other source, in practice the Cancel button, closes without storing
    // anything.
    if (e.getSource() == jButton3){
      listPropertyNames();
    } else if (e.getSource() == jButton1) {
      // The cast holds because every listed item is a String and typed text comes back as a
      // String.
      type = (String)typeComboBox.getSelectedItem();
      value = jTextField2.getText();
      closeDialog();
    }
    else
      cancel();
  }

  public String getPropertyType() {
    return type;
  }

  public String getPropertyValue() {
    return value;
  }

  private void listPropertyNames() {
    // Get memories
    typeComboBox.removeAllItems();
    // A TreeSet drops duplicate names across all memories and keeps them in natural String order.
    TreeSet<String> set = new TreeSet();
    java.util.List mems = topui.getMemoryView().getLocalMemories();
    if (mems != null) {
      Iterator it = mems.iterator();
      while (it.hasNext()) {
        Memory m = (Memory)it.next();
        TMX tmx = m.getTMX();
        if (tmx != null) {
          Collection col = tmx.getTranslationUnits(); 
          Iterator it1 = col.iterator();
          while (it1.hasNext()) {
            Object o = it1.next();
            // Only TMXUnit entries are searched; null and other objects in the unit collection are
            // skipped.
            if (o != null && o instanceof TMXUnit) {
              TMXUnit tu = (TMXUnit)o;
              java.util.List list = tu.getChildren("prop");
              Iterator it2 = list.iterator();
              while (it2.hasNext()) {
                Object object = it2.next();
                DefaultXMLElement elem = (DefaultXMLElement)object;
                String ptype = elem.getAttribute("type");
                // A prop element without a type attribute adds nothing.
                if (ptype != null)
                  set.add(ptype);
              }
            }
          }
        }
      }
    }
    // Get project memory
    TMX tmx = topui.getProjectView().getProject().getTMX();
    if (tmx != null) {
      Collection col = tmx.getTranslationUnits(); 
      Iterator it1 = col.iterator();
      while (it1.hasNext()) {
        Object o = it1.next();
        if (o != null && o instanceof TMXUnit) {
          TMXUnit tu = (TMXUnit)o;
          java.util.List list = tu.getChildren("prop");
          Iterator it2 = list.iterator();
          while (it2.hasNext()) {
            Object object = it2.next();
            DefaultXMLElement elem = (DefaultXMLElement)object;
            String ptype = elem.getAttribute("type");
            if (ptype != null)
              set.add(ptype);
          }
        }
      }
    }

    if (!set.isEmpty()) {
      Iterator<String> it = set.iterator();
      while (it.hasNext()) {
        String string = it.next();
        typeComboBox.addItem(string);
      }
    }
    // These two fixed names always follow the sorted names. They are added even when the set
    // already holds them, so they can then appear twice.
    typeComboBox.addItem("Creation ID");
    typeComboBox.addItem("Creation Date");
  }
}
