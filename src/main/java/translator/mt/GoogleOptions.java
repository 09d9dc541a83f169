/*
 * Modal dialog for editing another engine's settings: the language pair, the automatic-translation
 * flag and an API key. init loads the widgets from AppPreferences.mtSource, mtTarget, autoMT and
 * googleAPIKey. actionPerformed writes them back and passes the pair to the instance from getMT
 * when OK is pressed. Cancel, Escape and closing the window leave every preference untouched.
 */
package translator.mt;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.MT;
import translator.MainView;
import translator.Options;

final class GoogleOptions extends JDialog implements ActionListener {

	private JComboBox mtSLangs;
	private JComboBox mtTLangs;
	private JCheckBox autoMT=null;;
	private JTextField keyField=null;

	/**
	 * jb1 saves and closes and jb2 only closes; Enter and Escape are routed to them.
	 */
	private JButton jb1, jb2;
	/**
	 * Supplies only the language list for both combo boxes.
	 */
	private MT mt;
	private MainView topui;

	GoogleOptions(Options parent, MT mt, String title) {
		// Modal: showing the dialog blocks until it is disposed.
		super(parent,title,true);
		this.mt=mt;
		topui=parent.getMainView();
		setResizable(false);
		setLayout(new BorderLayout());
		// Needed so processWindowEvent sees WINDOW_CLOSING.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// An exception from init is printed, and pack does not run.
		try {
			init();
			pack();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void init() throws Exception {
		mtSLangs=new JComboBox(mt.getLanguages());
		mtTLangs=new JComboBox(mt.getLanguages());

		// A stored language missing from the list leaves the default first item selected.
		if (AppPreferences.mtSource!=null && AppPreferences.mtSource.length()>0)
			mtSLangs.setSelectedItem(AppPreferences.mtSource);

		if (AppPreferences.mtTarget!=null && AppPreferences.mtTarget.length()>0)
			mtTLangs.setSelectedItem(AppPreferences.mtTarget);

		autoMT=new JCheckBox(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("AUTOMATIC"));
		autoMT.setSelected(AppPreferences.autoMT);
		
		JLabel keylabeL=new JLabel("API key:");
		keyField=new JTextField();
		// The width is forced to 600 pixels and the default height is kept.
		keyField.setPreferredSize(new Dimension(600,keyField.getPreferredSize().height));
		keyField.setText(AppPreferences.googleAPIKey);
		keyField.setMargin(new Insets(0,2,0,0));		
		keyField.setCaretPosition(0);
		
		JPanel panel1 = new JPanel();
		panel1.setBorder(new EmptyBorder(5,5,0,5));
		panel1.setOpaque(false);
		panel1.setLayout(new FlowLayout());		
		panel1.add(mtSLangs);
		panel1.add(mtTLangs);
		panel1.add(autoMT);
		
		JPanel panel2 = new JPanel();
		panel2.setBorder(new EmptyBorder(5,5,0,5));
		// A single left-aligned row holding the label and the key field.
		panel2.setLayout(new FlowLayout(FlowLayout.LEFT));
		panel2.setOpaque(false);
		panel2.add(keylabeL);
		panel2.add(keyField);		

		JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel3.setBorder(new EmptyBorder(5,5,5,5));

		jb1=new JButton(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("OK"));
		jb2=new JButton(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("CANCEL"));
		jb1.addActionListener(this);
		jb2.addActionListener(this);
		panel3.add(jb1);
		panel3.add(jb2);

		add(panel1, BorderLayout.NORTH);
		add(panel2, BorderLayout.CENTER);
		add(panel3, BorderLayout.SOUTH);

		// Both keys call doClick, so the action handler runs exactly as for a mouse click.
		panel3.getActionMap().put("ENTER", 
			new AbstractAction("ENTER") {
				public void actionPerformed (ActionEvent evt) {
					jb1.doClick();
				}
			}
		);
		
		panel3.getActionMap().put("ESC", 
			new AbstractAction("ESC") {
				public void actionPerformed (ActionEvent evt) {
					jb2.doClick();
				}
			}
		);
		
		// Bound for the whole focused window, not just panel3.
		panel3.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		panel3.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
		
	}

	/**
	 * Closing by the window frame behaves like Cancel.
	 */
	protected void processWindowEvent (WindowEvent e) {
		if (e.getID()==WindowEvent.WINDOW_CLOSING)
			cancel();
		super.processWindowEvent(e);
	}

	private void cancel() {
		dispose();
	}

	public void actionPerformed (ActionEvent e) {
		if (e.getSource()==jb2)
			cancel();
		else if (e.getSource()==jb1) {
			// Null selections leave the stored languages as they were.
			Object ob=mtSLangs.getSelectedItem();
			if (ob!=null)
				AppPreferences.mtSource=ob.toString();
			ob=mtTLangs.getSelectedItem();
			if (ob!=null)
				AppPreferences.mtTarget=ob.toString();

			// May be null; the pair is then only stored.
			MT mtrans=topui.getResourceView().getMT();
			if (mtrans!=null)
				mtrans.setLanguagePair(AppPreferences.mtSource, AppPreferences.mtTarget);

			// The key is trimmed before it is stored.
			AppPreferences.googleAPIKey=keyField.getText().trim();
			AppPreferences.autoMT=autoMT.isSelected();
			
			cancel();
		}
	}
}
