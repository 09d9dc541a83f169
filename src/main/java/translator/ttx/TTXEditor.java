/*
 * Runs a modal dialog for editing the attributes of the ToolSettings and UserSettings elements
 * under the header of the project's TTX document. The constructor adds one label/text-field pair
 * per attribute. Each label's component name holds the raw attribute name. When OK is pressed,
 * actionPerformed walks each panel in pairs and writes every field's text back to the same element
 * with setAttribute. If the TargetLanguage attribute of UserSettings is empty, OK shows a message
 * and leaves the dialog open. Cancel, the close button and the remove button each set cancelled
 * before the dialog closes.
 */
package translator.ttx;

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
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.MainView;
import translator.Project;
import translator.XMLElement;
import translator.ui.GridPanel;

public class TTXEditor extends JDialog implements ActionListener 
{

	/**
	 * Holds the ToolSettings pairs, always label first and field second; the OK handler depends on
	 * that order.
	 */
	private JPanel jPanel1;
	/**
	 * Holds the UserSettings pairs in the same label-then-field order.
	 */
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JButton jButton1;
	private JButton jButton2;
	private JButton jButton3;

	/**
	 * Header element of the TTX; the constructor searches it for the settings children.
	 */
	private XMLElement header;
	Project project;
	TTX ttx;
	/**
	 * First ToolSettings child of the header, or null when there is none; OK writes the jPanel1
	 * values into it.
	 */
	XMLElement tool;
	/**
	 * First UserSettings child; OK writes the jPanel2 values into it and checks its
	 * TargetLanguage.
	 */
	XMLElement user;
	/**
	 * Scratch reference that both constructor loops reuse for the attribute map they are walking.
	 */
	private LinkedHashMap attr;
	/**
	 * Left false only by a successful OK; a caller can read it once the modal setVisible call
	 * returns.
	 */
	public boolean cancelled = false;
	private MainView owner;
	/**
	 * Creator
	 */

	public TTXEditor(MainView parent,TTXMenu menu, Project project,String title) 
	{
		// The dialog is modal, so showing it blocks the caller until closeDialog hides it.
		super(parent, title, true);
		this.setResizable(false);

		this.ttx = project.getTTX();
		header = ttx.getHeader();
		this.owner = parent;
		this.project = project;

		jPanel1 = new GridPanel();
		jPanel1.setLayout(new GridLayout(0,2,5,5));
		jPanel1.setBorder(new EmptyBorder(new Insets(10,10,10,10)));
		jPanel2 = new GridPanel();
		jPanel2.setLayout(new GridLayout(0,2,5,5));
		jPanel2.setBorder(new EmptyBorder(new Insets(0,10,10,10)));

		// create and display tool settings
		JPanel con =(JPanel)this.getContentPane(); 
		con.add(jPanel1,BorderLayout.NORTH);

		// With no ToolSettings child, tool stays null and jPanel1 stays empty, so OK writes no
		// tool values.
		List list = header.getChildren("ToolSettings");
		if(list.size() > 0)
		{
			//There should be only one tool settings object
			tool = (XMLElement)list.get(0);
			if(tool != null)
			{
				attr = tool.getAttributes();
				if(attr != null)
				{
					Set keys = attr.keySet();
					Iterator i = keys.iterator();
					while(i.hasNext())
					{
						String name = (String)i.next();
						String value = (String)attr.get(name);
						// Capitalises the first letter and adds a colon, e.g. "version" becomes
						// "Version:".
						String display = name.substring(0,1).toUpperCase()+name.substring(1)+":";
						JLabel label = new JLabel(display);
						// Keeps the unaltered attribute name, because OK reads it back as the key
						// and the display text differs from it.
						label.setName(name);
						label.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory.createEtchedBorder(),BorderFactory.createEmptyBorder(0,5,0,5)));
						JTextField field = new JTextField(value);
						field.setCaretPosition(0);
						field.setMargin(new Insets(0,2,0,0));
						field.setFont(field.getFont().deriveFont(Font.BOLD));
						field.setPreferredSize(new Dimension(250,24));
						// GridLayout(0,2) places each label and its field on one row.
						jPanel1.add(label); 
						jPanel1.add(field);
					}// while		
				}
			}
		}

		// display user settings
		list = header.getChildren("UserSettings");
		if(list.size() > 0)
		{
			// there is only one user settings object
			user = (XMLElement)list.get(0);
			if(user != null)
			{
				attr = user.getAttributes();
				if(attr != null)
				{
					Set keys = attr.keySet();
					Iterator i = keys.iterator();
					while(i.hasNext())
					{
						String name = (String)i.next();
						String value = (String)attr.get(name);
						String display = name.substring(0,1).toUpperCase()+name.substring(1)+":";
						JLabel label = new JLabel(display);
						label.setName(name);
						label.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory.createEtchedBorder(),BorderFactory.createEmptyBorder(0,5,0,5)));
						JTextField field = new JTextField(value);
						field.setCaretPosition(0);
						field.setMargin(new Insets(0,2,0,0));
						field.setFont(field.getFont().deriveFont(Font.BOLD));
						field.setPreferredSize(new Dimension(250,24));
						jPanel2.add(label);
						jPanel2.add(field);
					}// while
				}
			}
		}
		JPanel jPanel5 = new JPanel();
		jPanel5.setLayout(new BorderLayout());
		jPanel5.add(jPanel2,BorderLayout.CENTER); 
		con.add(jPanel5,BorderLayout.CENTER);

		jPanel3 = new JPanel();

		jPanel3.setLayout(new FlowLayout(FlowLayout.RIGHT));
		jPanel3.setBorder(new EmptyBorder(new Insets(0,10,5,10)));
		con.add(jPanel3,BorderLayout.SOUTH);

		jButton1 = new JButton();
		// One 10-point bold font is shared by all three buttons.
		float fontSize = 10.0f;
		Font font = jButton1.getFont().deriveFont(Font.BOLD, fontSize);
		jButton1.setFont(font);
		jButton1.setText(ResourceBundle.getBundle("translator/Bundle", 
				AppPreferences.getUserLocale()).getString("OK"));
		jButton1.addActionListener(this);
		jButton2 = new JButton();
		jButton2.setFont(font);
		jButton2.setText(ResourceBundle.getBundle("translator/Bundle", 
				AppPreferences.getUserLocale()).getString("CANCEL"));
		jButton2.addActionListener(this);
		jButton3 = new JButton(ResourceBundle.getBundle("translator/Bundle", 
				AppPreferences.getUserLocale()).getString("REMOVE SOURCE=TARGET"));
		jButton3.setFont(font);
		jButton3.addActionListener(this);
		jPanel3.add(jButton3);
		// The 150-pixel strut pushes OK and Cancel away from the remove button inside the
		// right-aligned flow.
		jPanel3.add(Box.createHorizontalStrut(150));
		jPanel3.add(jButton1);
		jPanel3.add(jButton2);

		// Enter and Escape simulate button clicks, so they follow exactly the same path in
		// actionPerformed as a mouse click.
		con.getActionMap().put("ENTER",new AbstractAction("ENTER")
		{
			public void actionPerformed(ActionEvent evt)
			{
				jButton1.doClick();
			}
		});

		con.getActionMap().put("ESC",new AbstractAction("ESC")
		{
			public void actionPerformed(ActionEvent evt)
			{
				jButton2.doClick();
			}
		});

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the keys work while focus is inside a child text
		// field.
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
		(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"ENTER");

		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
		(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"ESC");

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				//Pressing 'x' is the same as Cancel.
				cancelled = true;
				closeDialog();
			}
		});

		// The target check below runs inside the constructor, after pack, so its message appears
		// before the dialog is shown.
		pack();

		// Check Target
		String val = (this.user != null) ? this.user.getAttribute("TargetLanguage") : null;
		if((val == null) || (val.length() == 0)) {
			JOptionPane.showMessageDialog(this.owner, 
					ResourceBundle.getBundle("translator/Bundle", 
							AppPreferences.getUserLocale()).getString(
							"SET TARGET LANGUAGE!"));
		}
	}// constructor

	/**
	 * Closes the dialog
	 */
	void closeDialog() 
	{
		// Hiding ends the modal block in the caller; dispose then releases the window resources.
		this.setVisible(false);
		this.dispose();
	}

	public void actionPerformed(ActionEvent event) 
	{
		if(event.getSource() == jButton1) 
		// OK
		{
			// First get Tool tags
			Component comps[] = jPanel1.getComponents(); 
			// Components are read in pairs. A JLabel or JButton supplies the attribute name, then
			// i steps to the next component, and a JTextField or JComboBox supplies the value. The
			// constructor only ever adds labels and text fields.
			for(int i=0; i < comps.length; i++) 
			{
				String type = null;
				String value = null;
				if(comps[i] instanceof JLabel) 
				{
					JLabel lab = (JLabel)comps[i];
					type = lab.getName();
					i++;
				}
				else if(comps[i] instanceof JButton) 
				{
					JButton but = (JButton)comps[i];
					type = but.getName();
					i++;
				}
				if(comps[i] instanceof JTextField) 
				{
					JTextField field = (JTextField)comps[i];
					value = field.getText();
				}
				else if(comps[i] instanceof JComboBox) 
				{
					JComboBox field = (JComboBox)comps[i];
					value = (String)field.getSelectedItem();
				}
				// A pair missing either its name or its value is skipped.
				if(type != null && value != null) 
				{
					if(this.tool != null) 
					{
						this.tool.setAttribute(type,value);
					}
				}
			} //for

			// Now get User tags
			comps = jPanel2.getComponents(); 
			for(int i=0; i < comps.length; i++) 
			{
				String type = null;
				String value = null;
				if(comps[i] instanceof JLabel) 
				{
					JLabel lab = (JLabel)comps[i];
					type = lab.getName();
					i++;
				}
				else if(comps[i] instanceof JButton) 
				{
					JButton but = (JButton)comps[i];
					type = but.getName();
					i++;
				}
				if(comps[i] instanceof JTextField) 
				{
					JTextField field = (JTextField)comps[i];
					value = field.getText();
				}
				else if(comps[i] instanceof JComboBox) 
				{
					JComboBox field = (JComboBox)comps[i];
					value = (String)field.getSelectedItem();
				}
				if(type != null && value != null) 
				{
					if(this.user != null) 
					{
						this.user.setAttribute(type,value);
					}
				}
			} //for

			// Check Target
			String val = this.user.getAttribute("TargetLanguage");
			if((val == null) || (val.length() == 0)) {
				JOptionPane.showMessageDialog(this.owner, 
						ResourceBundle.getBundle("translator/Bundle", 
								AppPreferences.getUserLocale()).getString(
								"SET TARGET LANGUAGE!"));
				return;
			}
			else {
				// apply immediately
				Raw file = ttx.getCurrentFile();
				if (file != null) {
					ttx.setCurrentFile(file);
				}
				closeDialog();
			}
		}
		else if(event.getSource() == jButton2) 
		// Cancel
		{
			this.cancelled = true;
			closeDialog();
		}
		else if(event.getSource() == jButton3) 
		// Remove source=target info
		{
			// Every TTX among the project's entries loses its target elements, and other entries
			// are ignored. When the list is null, only the active TTX is cleared.
			List list = this.project.getProjects();
			if(list != null) {
				Iterator it = list.iterator();
				while(it.hasNext()) {
					Object object = it.next();
					if(object instanceof TTX) 
					{
						TTX tt = (TTX)object;	
						tt.removeTargetElements();
					}
				}
			}
			else 
			{
				ttx.removeTargetElements();
			}
			
			// The view returns to unit 0. cancelled is set even though targets were removed, so a
			// caller sees this path the same way as Cancel.
			ttx.getView().browseToUnit(0);
			this.cancelled = true;
			closeDialog();
		}
	}
}
