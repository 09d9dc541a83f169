/*
 * Lets the user edit the TMX header's attributes in a modal dialog, with one label and text field
 * per attribute and a TMX menu filled by the view's menu. OK walks the grid in label-then-field
 * pairs, uses each label's component name as the attribute key, and writes the field text back
 * into the header. Cancel, Escape and the close box set cancelled and close the dialog. Switch
 * closes the dialog, then asks the view's current memory to change its language pair. Enter and
 * Escape are bound to clicking OK and Cancel.
 */
package translator.tmx;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.MainView;
import translator.XMLElement;
import translator.ui.GridPanel;

public class TMXEditor extends JDialog implements ActionListener {

   private JMenuBar menuBar;
   private JPanel jPanel1;
   private JPanel jPanel3;
   private JButton jButton1;
   private JButton jButton2;
   private JButton jButton3;
   private XMLElement header;
   private LinkedHashMap attr;
   /**
    * Set to true by Cancel and by closing the window; OK and Switch leave it false.
    */
   public boolean cancelled = false;
   private TMX tmx;

   /** Constructor. */
   public TMXEditor(MainView jowner, Memory memory, String title) {
   	super(jowner, title, true);

	this.setResizable(false);

	tmx = memory.getTMX();
   	header = tmx.getHeader();

   	memory.getEditMode();

   	menuBar = new JMenuBar();
   	setJMenuBar(menuBar);

   	// Menu selection
   	JMenu fileMenu = new JMenu("TMX");
   	fileMenu.setMnemonic(KeyEvent.VK_M);

   	tmx.getView().getMenu().showTMXMenu(tmx, fileMenu);

  	menuBar.add(fileMenu);

   	jPanel1 = new GridPanel();
   	jPanel1.setLayout(new GridLayout(0, 2, 5, 5));
   	jPanel1.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

   	JPanel con = (JPanel)this.getContentPane();
   	con.add(jPanel1, BorderLayout.CENTER);

	// Iteration follows the header map's key order, which fixes the order of the label and field
	// pairs in the grid.
	attr = header.getAttributes();
	if (attr != null) {
	   	Set set = attr.keySet();	
		Iterator i = set.iterator();
		while (i.hasNext()) {
		   String name = (String)i.next();
		   String value = (String)attr.get(name);
		   // Only the first letter is upper-cased for display, so srclang shows as Srclang:, while
		   // the raw name is kept as the label's component name for OK to read back.
		   String display = name.substring(0, 1).toUpperCase() + name.substring(1) + ":";
		   JLabel label = new JLabel(display);
		   label.setName(name);
                   label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                                   BorderFactory.createEmptyBorder(0, 5, 0, 5)));
		   JTextField field = new JTextField(value);
		   // Placing the caret at 0 makes a value wider than the field show from its start.
		   field.setCaretPosition(0);
		   field.setMargin(new Insets(0, 2, 0, 0));
		   field.setFont((field.getFont()).deriveFont(Font.BOLD));
		   field.setPreferredSize(new Dimension(200,
				  field.getPreferredSize().height));
		   jPanel1.add(label);
		   jPanel1.add(field);
		}
   	}

	jPanel3 = new JPanel();
   	jPanel3.setLayout(new FlowLayout(FlowLayout.RIGHT));
   	jPanel3.setBorder(new EmptyBorder(new Insets(0, 10, 5, 10)));
   	con.add(jPanel3, BorderLayout.SOUTH);

   	jButton1 = new JButton();
   	jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
   	jButton1.addActionListener(this);

   	jButton2 = new JButton();
   	jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
   	jButton2.addActionListener(this);

        jButton3 = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SWITCH")) {
                public void actionPerformed(ActionEvent evt) {
            		// The memory is read before the dialog is disposed, and nothing further
            		// happens when the view has none.
            		Memory tm = tmx.getView().getMemory();
            		closeDialog();
            		if (tm != null)
              			tm.changeLanguagePair();
		}});


   	jPanel3.add(jButton1);
   	jPanel3.add(jButton3);
   	jPanel3.add(jButton2);

   	(con.getActionMap()).put("ENTER",
  		new AbstractAction("ENTER") {
      			public void actionPerformed(ActionEvent evt) {
         		   jButton1.doClick();
   		}});
   	(con.getActionMap()).put("ESC",
  		new AbstractAction("ESC") {
      			public void actionPerformed(ActionEvent evt) {
         		   jButton2.doClick();
   		}});

   	con.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
   	con.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

   	addWindowListener(new WindowAdapter() {
      	    public void windowClosing(WindowEvent evt) {
      		cancelled = true;
      		closeDialog();
      	    }});

   	pack();
    }

    void closeDialog() {
    	setVisible(false);
    	dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    	if (e.getSource() == jButton1) {
	   Component[] comps = jPanel1.getComponents();

	   // Each pass consumes a key component and the value component after it: the inner increment
	   // steps from the label to its field, and the loop increment moves on to the next label.
	   // With components label, field, label, field, passes start at 0 and 2.
	   for(int i = 0; i < comps.length; i++) {
	   	String type = null;
	   	String value = null;

	   	if (comps[i] instanceof JLabel) {
		  	JLabel lab = (JLabel)comps[i];
		  	type = lab.getName();
   		  	i++;
	   	} else
   		if (comps[i] instanceof JButton) {
		  	JButton but = (JButton)comps[i];
		  	type = but.getName();
   		  	i++;
   		}
	    	// Values come from text fields or combo boxes, and a pair is written only when both
	    	// its name and its value were found.
	    	if (comps[i] instanceof JTextField) {
		   	JTextField field = (JTextField)comps[i];
		   	value = field.getText();
	    	} else
	    	if (comps[i] instanceof JComboBox) {
		   	JComboBox field = (JComboBox)comps[i];
		   	value = (String)field.getSelectedItem();
	    	}

	    	if (type != null && value != null)
		   	header.setAttribute(type, value);
	   }
	   closeDialog();
        } else
        if (e.getSource() == jButton2) {
	    cancelled = true;
	    closeDialog();
        }
    }
}
