/*
 * Modal encoding picker: it fills a combo box with every charset name the JVM reports and
 * preselects AppPreferences.en. On OK it writes the chosen name back to AppPreferences.en, which
 * DocumentChooser's dialog path passes on as the encoding. Cancel and closing the window dispose
 * the dialog without changing the preference.
 */
package translator;

import java.awt.AWTEvent;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.ui.GridPanel;

/**
 * This class implements the modal dialog box for text encoding selection. It
 * displays a list of all available encodings to select from.
 */
final class EnChooser extends JDialog implements ActionListener
{ 
   private JComboBox enbox;
   
   private JButton jb1, jb2;
	

   private MainView parent;

   /**
    * Creates a modal dialog for encoding selection.
    * 
    * @param parent Parent frame for the dialog.
    * @param title The title of the dialog
    * @param modal Whether the dialog is state-modal.
    */
   EnChooser(MainView parent, String title, boolean modal)
   { 
	  super(parent, title, modal);
	  
     
      // Enables window events so that processWindowEvent receives the closing event even though no
      // window listener is registered.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	 
      try
      {
         this.parent = parent;
         
         jbInit();
         
         pack();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   private void jbInit() throws Exception
   { 
      // availableCharsets returns canonical names in a sorted map, so the combo lists them in
      // sorted order.
      SortedMap charsets = Charset.availableCharsets();
    
      Set names = charsets.keySet();
    
      String[] encods = new String[names.size()];
    
      int n = 0;
     
      Iterator i = names.iterator();
     
      while (i.hasNext())
      {
         encods[n] = (String) i.next();
      
         n++;
      }
     
      enbox = new JComboBox<String>(encods);
     
      // If the stored name is not one of the canonical names, the non-editable combo keeps its
      // first entry selected.
      enbox.setSelectedItem(AppPreferences.en);
      
      jb1 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
    
      jb2 = new JButton(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("CANCEL"));
     
      FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CHECK, jb1.getFont().getSize() + 4, jb1.getForeground());
	  
	  jb1.setIcon(ficon);
	  
	  ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, jb2.getFont().getSize() + 4, jb2.getForeground());
	  
	  jb2.setIcon(ficon);
	  
      jb1.addActionListener(this);
     
      jb2.addActionListener(this);
   
      // The flow layout places OK, the encoding list and Cancel from left to right.
      JPanel panel3 = new GridPanel();
     
      setContentPane(panel3);
     
      panel3.setLayout(new FlowLayout());
    
      setResizable(false);
     
      panel3.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
      
      panel3.add(jb1);
     
      panel3.add(enbox);
     
      panel3.add(jb2);
   }

   /* (non-Javadoc)
    * @see java.awt.Window#processWindowEvent(java.awt.event.WindowEvent)
    */
   @Override
protected void processWindowEvent(WindowEvent e)
   {    
      // Closing through the window frame is treated the same as Cancel.
      if (e.getID() == WindowEvent.WINDOW_CLOSING)
      {
    	 cancel();
      }
     
      super.processWindowEvent(e);
   }

   private void cancel()
   {
      dispose();
   }

   @Override
public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == jb2)
      {
         cancel();
      }
      else
      if (e.getSource() == jb1)
      {
         // Only OK stores a value; the cast holds because every item in the combo is a String.
         AppPreferences.en = (String) enbox.getSelectedItem();
        
         cancel();
      }
   }
}
