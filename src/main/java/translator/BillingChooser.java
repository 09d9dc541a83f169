/*
 * A dialog that edits one billing rate made of a number of units, a unit kind, an amount and a
 * currency. jbInit fills the controls from AppPreferences.billing, lays them out in one row with
 * OK and Cancel below, and binds Enter and Escape to those two buttons. On OK, actionPerformed
 * joins the four values into one space-separated string. It writes that string either to the text
 * field given to the constructor or back to AppPreferences.billing. The OK button, the Cancel
 * button and the window close box all end in dispose.
 */
package translator;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Currency;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import translator.ui.GridPanel;

final class BillingChooser extends JDialog implements ActionListener{
	
	// attributes 	
	private JComboBox unitbox;
	private JComboBox currbox;
	private JTextField numberField = null;
	private JTextField amountField = null;
	// text field this dialog is opened upon
	private JTextField field = null;
	// buttons
	private JButton okButton, cancelButton;
	// application main class
	private MainView parent;
	
	/**
	 * Dialog to setup billing attributes.
	 */
	BillingChooser(MainView parent, JTextField field, String title, boolean modal){
		super(parent, title, modal);
		this.parent = parent;
		this.field = field;
		// Lets processWindowEvent below receive window events, so that closing the window runs
		// cancel.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			// A failure while building the controls is only printed, and the dialog is still
			// constructed.
			jbInit();
			pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * Component initialization
	 * @throws Exception
	 */	
	private void jbInit() throws Exception{
			
		// read preference values
		String[] sfields = AppPreferences.billing.split("\\s");
		String[] fields = new String[] {"0",ResourceBundle.getBundle ("translator/Bundle", AppPreferences.getUserLocale()).getString("WORDS"), "0.0", "USD"};
		// The stored string is used only when it splits into exactly four whitespace-separated
		// tokens, e.g. "250 words 0.08 EUR". An empty string splits into one empty token, and a
		// doubled space adds an empty token, so both fall back to the defaults above.
		if(sfields != null && sfields.length == 4){
			fields = sfields;
		}
		
		// create combo box for unit options
		String[] unit = new String[]{
			ResourceBundle.getBundle ("translator/Bundle", AppPreferences.getUserLocale()).getString("WORDS"),
			ResourceBundle.getBundle ("translator/Bundle", AppPreferences.getUserLocale()).getString("CHARACTERS"),
			ResourceBundle.getBundle ("translator/Bundle", AppPreferences.getUserLocale()).getString("ALL CHARACTERS")};
		unitbox = new JComboBox(unit);
		unitbox.setPreferredSize(new Dimension(120, 26));
		
		// set value
		String text = fields[1];
		if(text != null){
			// Matches the fixed unit keys written by actionPerformed, not the localized labels
			// shown in the box; any other value selects the first entry.
			if(text.equals("words")){
				unitbox.setSelectedIndex(0);
			}
			else if(text.equals("characters")){
				unitbox.setSelectedIndex(1);
			}
			else if(text.equals("x-characters")){
				unitbox.setSelectedIndex(2);
			}
			else{
				unitbox.setSelectedIndex(0);
			}
		}
		
		// create combo box for currencies
		String[] currency = new String[3];
		currency[0] = "USD"; currency[1] = "EUR"; currency[2] = "GBP";
		// attempt to set the default currency
        // A locale without a two-letter country (e.g. "en") has no currency and keeps GBP.
        Currency curr = Locale.getDefault().getCountry().length() == 2 ? Currency.getInstance(Locale.getDefault()) : null;
        if(curr != null){
        	String currString = curr.getCurrencyCode();
        	if(currString != null && !currString.equals(currency[0]) && !currString.equals(currency[1]) 
        			&& !currString.equals(currency[2])){
        		// A locale currency that is not already listed takes the third slot. For example,
        		// a Japanese locale gives USD, EUR, JPY, while a listed currency leaves the array
        		// unchanged.
        		currency[2] = currString;
        	}
        }
		currbox = new JComboBox(currency);
		// Editable so that any currency code can be typed; setSelectedItem below can then also
		// show a stored code that is not in the list.
		currbox.setEditable(true);
		currbox.setPreferredSize(new Dimension(unitbox.getPreferredSize().width, unitbox.getPreferredSize().height));
		
		// set value
		text = fields[3];
		if(text != null){
			currbox.setSelectedItem(text);
		}
		
		// instantiate number field
		numberField = new JTextField();
		numberField.setPreferredSize(new Dimension(60, 26));
		numberField.setMargin(new Insets(0,2,0,0));
		
		// set value
		text = fields[0];
		if(text != null){
			numberField.setText(text);
		}
		
		// instantiate amount field
		amountField = new JTextField();
		amountField.setPreferredSize(new Dimension(60, 26));
		amountField.setMargin(new Insets(0,2,0,0));
		
		// set value
		text = fields[2];
		if(text != null){
			amountField.setText(text);
		}
		
		// create panel buttons	
		okButton = new JButton(ResourceBundle.getBundle ("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
		cancelButton = new JButton(ResourceBundle.getBundle ("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		// create labels
		JLabel label = new JLabel(" = ");
		
		// create panels	
		JPanel panel1 = new JPanel();
		panel1.setOpaque(false);
		panel1.setLayout(new FlowLayout());
		JPanel panel2 = new JPanel();
		panel2.setLayout(new FlowLayout(FlowLayout.RIGHT));
		panel2.setBorder(new EmptyBorder(10,0,0,0));
		panel2.setOpaque(false);
		JPanel panel3 = new GridPanel();
		// The GridPanel becomes the content pane, so the key bindings registered on it below apply
		// to the whole dialog.
		setContentPane(panel3);
		panel3.setBorder(new EmptyBorder(10,10,5,10));
        panel3.setLayout(new BorderLayout());
            
        setResizable(false);
                         
        // add components
        panel1.add(numberField);
        panel1.add(unitbox);
        panel1.add(label);
        panel1.add(amountField);  
        panel1.add(currbox);
        panel2.add(okButton);
        panel2.add(cancelButton);
        panel3.add(panel1, BorderLayout.CENTER);
        panel3.add(panel2, BorderLayout.SOUTH);  
          
        //  keyboard support
        
        Action onENTER = new AbstractAction("ENTER") {
    		public void actionPerformed(ActionEvent evt) {
    			okButton.doClick();
    		}
    	};
    	
    	Action onESC = new AbstractAction("ESC") {
    		public void actionPerformed(ActionEvent evt) {
    			cancelButton.doClick();
    		}
    	};
    	
        panel3.getActionMap().put("ENTER", onENTER);
        panel3.getActionMap().put("ESC", onESC);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets these keys reach the actions while focus is
        // inside the pane, and doClick routes them through actionPerformed just like a mouse
        // click.
        panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        
	}
	
	/**
	 * Listens for critical events, especially window closing. 
	 */
	protected void processWindowEvent(WindowEvent e){
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// The close box goes through the same cancel path as the Cancel button, so nothing is
			// stored.
			cancel();
		}
		super.processWindowEvent(e);
	}
	
	/**
	 * Cancels by closing the window.
	 */
	private void cancel(){
		dispose();
	}

	/**
	 * Implements button actions.
	 */
	public void actionPerformed(ActionEvent e){
		
		if(e.getSource() == cancelButton){
			cancel();
		}
		// store the billing settings
		else if(e.getSource() == okButton){
			
			// retrieve values from UI
			String number = numberField.getText();
			number = number.trim();
			// The selected index maps back to the same fixed keys that jbInit recognizes, so the
			// value survives a save and reload whatever the display language.
			int unitIndex = unitbox.getSelectedIndex();
			String unit;
			if(unitIndex == 0){
				unit = "words";
			}
			else if(unitIndex == 1){
				unit = "characters";
			}
			else if(unitIndex == 2){
				unit = "x-characters";
			}
			else{
				unit = "words";
			}
			String amount = amountField.getText();
			amount = amount.trim();
			String currency = (String) currbox.getSelectedItem();
			
			// create space delimited string
			String billing;
			// A blank or "0" count clears the billing to an empty string, which jbInit later
			// treats as unset. Otherwise, for example, 250, Words, 0.08 and EUR give "250 words
			// 0.08 EUR".
			if(number.trim().length() == 0 || number.equals("0")){
				billing = "";
			}
			else{
				billing = number + " " + unit + " " + amount + " " + currency;
			}
			
			// write
			if(field != null){
				// A dialog opened on a text field only fills that field; without one, the result
				// becomes the application-wide billing preference.
				field.setText(billing);
			}
			else{
				AppPreferences.billing = billing;
			}

			// close window
			cancel();
		}
	}
	
}
