/*
 * Modal dialog for editing one machine-translation engine's settings: the source and target
 * languages, the automatic-translation flag, API domain, API key and formality level. The
 * constructor fills the widgets from static AppPreferences fields through init. The values are
 * written back to those fields only when OK is pressed. Cancel, Escape and the window's close
 * button only dispose the dialog. On OK the new language pair is also handed to the engine
 * instance returned by getMT6, so that instance is updated as well as the stored preferences.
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
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.MT;
import translator.MainView;
import translator.Options;
import translator.ui.UITools;

/**
 * Implements ActionListener so that one actionPerformed handles both buttons.
 */
final class DeepLOptions extends JDialog implements ActionListener {

	private JComboBox mtSLangs;
	private JComboBox mtTLangs;
	private JCheckBox autoMT=null;;
	private JTextField keyField=null;
	private JComboBox domainBox=null;
	private JComboBox toneBox=null;


	/**
	 * jb1 is OK and jb2 is Cancel; actionPerformed tells them apart by object identity.
	 */
	private JButton jb1, jb2;
	/**
	 * Only used in init to supply the language list; OK applies the pair to the instance from
	 * getMT6, not to this one.
	 */
	private MT mt;
	private MainView topui;

	DeepLOptions(Options parent, MT mt, String title) {
		// The true flag makes the dialog modal, so making it visible blocks the caller until
		// dispose runs.
		super(parent,title,true);
		this.mt=mt;
		topui=parent.getMainView();
		setResizable(false);
		setLayout(new BorderLayout());
		// Without this mask processWindowEvent would not receive the closing event when no window
		// listener is registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// If init throws, the exception is only printed and pack is skipped.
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

		// For a non-editable combo box, setSelectedItem leaves the selection unchanged when the
		// stored value is not in the list, so the first language stays selected.
		if (AppPreferences.mtSource6!=null && AppPreferences.mtSource6.length()>0)
			mtSLangs.setSelectedItem(AppPreferences.mtSource6);

		if (AppPreferences.mtTarget6!=null && AppPreferences.mtTarget6.length()>0)
			mtTLangs.setSelectedItem(AppPreferences.mtTarget6);
		
		autoMT=new JCheckBox(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("AUTOMATIC"));
		autoMT.setSelected(AppPreferences.autoMT6);
		
		JLabel domainlabeL=new JLabel("API domain:");
		// Only one domain is offered; a stored preference selects it only if it equals that entry.
		String[] domains={"api.deepl.com"};
		domainBox=new JComboBox(domains);
		if (AppPreferences.deeplAPIDomain!=null && AppPreferences.deeplAPIDomain.length()>0)
			domainBox.setSelectedItem(AppPreferences.deeplAPIDomain);

		JLabel keylabeL=new JLabel("API key:");
		keyField=new JTextField();
		// Fixes the width at 600 pixels and keeps the field's natural height.
		keyField.setPreferredSize(new Dimension(600,keyField.getPreferredSize().height));
		keyField.setText(AppPreferences.deeplAPIKey);
		keyField.setMargin(new Insets(0,2,0,0));		
		// Puts the caret at the start so a long key shows its beginning.
		keyField.setCaretPosition(0);
		
		JLabel tonelabeL=new JLabel("Formality:");
		String[] tones={"Default","Prefer formal language","Prefer informal language"};
		toneBox=new JComboBox(tones);
		// Formality is stored as an index: 0 default, 1 formal, 2 informal. A stored 1 selects the
		// formal entry, and 3 or more leaves index 0.
		if (AppPreferences.deeplAPIFormality<tones.length)
			toneBox.setSelectedIndex(AppPreferences.deeplAPIFormality);
		
		JPanel panel1 = new JPanel();
		panel1.setBorder(new EmptyBorder(5,5,0,5));
		panel1.setOpaque(false);
		panel1.setLayout(new FlowLayout());		
		panel1.add(mtSLangs);
		panel1.add(mtTLangs);
		panel1.add(autoMT);
		
		JPanel panel2 = new JPanel();
		panel2.setBorder(new EmptyBorder(5,20,0,5));
		panel2.setLayout(new SpringLayout());
		panel2.setOpaque(false);
		
		panel2.add(domainlabeL);
		panel2.add(domainBox);
		panel2.add(keylabeL);
		panel2.add(keyField);
		panel2.add(tonelabeL);
		panel2.add(toneBox);
		
		// Lays out the six children added above as 3 rows of label and field; the row and column
		// counts must match the number of components added.
		UITools.makeCompactGrid (panel2,
                3, 2, //rows, cols
                0, 0,	//initX, initY
                10, 5);//xPad, yPad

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

		// Enter and Escape go through doClick, so the keyboard takes the same actionPerformed path
		// as the mouse.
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
		
		// WHEN_IN_FOCUSED_WINDOW makes the keys work whichever control has focus.
		panel3.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		panel3.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
		
	}

	/**
	 * Closing from the title bar is handled like Cancel, so nothing is saved.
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
			// A null selection keeps the previous preference.
			Object ob=mtSLangs.getSelectedItem();
			if (ob!=null)
				AppPreferences.mtSource6=ob.toString();
			
			ob=mtTLangs.getSelectedItem();
			if (ob!=null)
				AppPreferences.mtTarget6=ob.toString();

			// When this returns null, only the preferences change.
			MT mtrans=topui.getResourceView().getMT6();
			if (mtrans!=null)
				mtrans.setLanguagePair(AppPreferences.mtSource6, AppPreferences.mtTarget6);

			// Trimming drops spaces picked up when the key is pasted.
			AppPreferences.deeplAPIKey=keyField.getText().trim();
			AppPreferences.deeplAPIDomain=domainBox.getSelectedItem().toString();
			// Stores the index with the same mapping that init reads.
			AppPreferences.deeplAPIFormality=toneBox.getSelectedIndex();
			AppPreferences.autoMT6=autoMT.isSelected();
			
			// Disposes only after every preference has been written.
			cancel();
		}
	}
}
