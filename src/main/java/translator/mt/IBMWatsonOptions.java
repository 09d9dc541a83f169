/*
 * Modal dialog for editing a third engine's settings: the language pair, the automatic-translation
 * flag, the API key and the service URL. init reads AppPreferences.mtSource7, mtTarget7, autoMT7,
 * watsonAPIKey and watsonTranslatorURL into the widgets. OK writes the values back and pushes the
 * pair into the instance from getMT7. The stored URL is the one IBMWatsonAPI.translate reads on
 * each call, so an empty value saved here makes later translations fail with its URL message.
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

final class IBMWatsonOptions extends JDialog implements ActionListener {

	private JComboBox mtSLangs;
	private JComboBox mtTLangs;
	private JCheckBox autoMT=null;;
	private JTextField keyField=null;
	/**
	 * Holds the service base URL that IBMWatsonAPI appends its translate path to.
	 */
	private JTextField urlField=null;

	/**
	 * jb1 is OK and jb2 is Cancel; Enter and Escape click them.
	 */
	private JButton jb1, jb2;
	/**
	 * Used only to fill both language lists.
	 */
	private MT mt;
	private MainView topui;

	IBMWatsonOptions(Options parent, MT mt, String title) {
		// true makes the dialog modal.
		super(parent,title,true);
		this.mt=mt;
		topui=parent.getMainView();
		setResizable(false);
		setLayout(new BorderLayout());
		// Lets processWindowEvent handle the close button without a registered listener.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// An exception in init is printed, and the dialog is then not packed.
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

		// The stored value is selected only if the list contains it; otherwise the first entry
		// stays.
		if (AppPreferences.mtSource7!=null && AppPreferences.mtSource7.length()>0)
			mtSLangs.setSelectedItem(AppPreferences.mtSource7);

		if (AppPreferences.mtTarget7!=null && AppPreferences.mtTarget7.length()>0)
			mtTLangs.setSelectedItem(AppPreferences.mtTarget7);

		autoMT=new JCheckBox(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("AUTOMATIC"));
		autoMT.setSelected(AppPreferences.autoMT7);
		
		JLabel keyLabel=new JLabel("API key:");
		keyField=new JTextField();
		// A fixed 600-pixel width so long keys stay visible; the caret is then set to 0 to show
		// their start.
		keyField.setPreferredSize(new Dimension(600,keyField.getPreferredSize().height));
		keyField.setText(AppPreferences.watsonAPIKey);
		keyField.setMargin(new Insets(0,2,0,0));		
		keyField.setCaretPosition(0);

		JLabel urlLabel=new JLabel("URL:");
		urlField=new JTextField();
		// The height comes from keyField, whose preferred size was set just above, so both fields
		// get the same 600-pixel size.
		urlField.setPreferredSize(new Dimension(600,keyField.getPreferredSize().height));
		urlField.setText(AppPreferences.watsonTranslatorURL);
		urlField.setMargin(new Insets(0,2,0,0));		
		urlField.setCaretPosition(0);

		JPanel panel1 = new JPanel();
		panel1.setBorder(new EmptyBorder(5,5,0,5));
		panel1.setOpaque(false);
		panel1.setLayout(new FlowLayout());		
		panel1.add(mtSLangs);
		panel1.add(mtTLangs);
		panel1.add(autoMT);
		
		JPanel panel2 = new JPanel();
		panel2.setBorder(new EmptyBorder(5,5,0,5));
		panel2.setLayout(new SpringLayout());
		panel2.setOpaque(false);

		panel2.add(keyLabel);
		panel2.add(keyField);
		panel2.add(urlLabel);
		panel2.add(urlField);
		
		// Arranges the key and URL label/field pairs as a 2 by 2 grid; the counts must equal the
		// four components added.
		UITools.makeCompactGrid (panel2,
                2, 2, //rows, cols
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

		// Enter and Escape reuse the button handlers through doClick.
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
		
		// The bindings are active anywhere in the focused window.
		panel3.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		panel3.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
		
	}

	/**
	 * The close button acts as Cancel and saves nothing.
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
			// A null selection keeps the stored language.
			Object ob=mtSLangs.getSelectedItem();
			if (ob!=null)
				AppPreferences.mtSource7=ob.toString();
			ob=mtTLangs.getSelectedItem();
			if (ob!=null)
				AppPreferences.mtTarget7=ob.toString();

			// If no instance is returned, only the preferences are updated.
			MT mtrans=topui.getResourceView().getMT7();
			if (mtrans!=null)
				mtrans.setLanguagePair(AppPreferences.mtSource7, AppPreferences.mtTarget7);

			AppPreferences.watsonAPIKey=keyField.getText().trim();
			// Trimmed so that stray spaces do not end up in the request URL.
			AppPreferences.watsonTranslatorURL=urlField.getText().trim();
			AppPreferences.autoMT7=autoMT.isSelected();
			
			// Closes only after every preference has been stored.
			cancel();
		}
	}
}
