/*
 * Modal dialog that lists the database view's table names and saves either the memory or the
 * glossary into the chosen term base. If the view already has a term base open, saving happens
 * only when the chosen name matches that base's name, ignoring case. If no base is open, it
 * connects to the chosen table, using the memory's language codes or the preference file
 * languages. The Project constructor sets neither memory nor glossary, so pressing OK there only
 * closes the dialog.
 */
package translator.tmx;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.DictionaryResource;
import translator.MainView;
import translator.Project;
import translator.database.DatabaseView;
import translator.database.TermBase;
import translator.ui.GridPanel;

/**
 * <p>Title: CAT</p>
 * <p>Description: Computer Aided Translation</p>
 */

public final class DatabaseSaveChooser extends JDialog implements ActionListener {
  private JComboBox tables;
  private JButton jb1;
  private JButton jb2;
  private MainView parent;
  private Memory memory;
  private DictionaryResource glossary;

  /**
   * Constructeur
   * @param parent MainView
   * @param title String
   * @param memory Memory
   */
  public DatabaseSaveChooser(MainView parent, String title, Memory memory) {
	super(parent, title, true);
	this.parent = parent;
	this.memory = memory;
	// Window events must be enabled for processWindowEvent to see the close request.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	try {
		// If building fails, the trace is printed and the dialog is still created, possibly
		// without its controls.
		jbInit();
		pack();
	}
	catch(Exception ex) {
		ex.printStackTrace();
	}
  }

  /**
   * Constructeur
   * @param parent MainView
   * @param title String
   * @param glossary DictionaryResource
   */
  public DatabaseSaveChooser(MainView parent, String title, DictionaryResource glossary) {
	super(parent, title, true);
	this.parent = parent;
	this.glossary = glossary;
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	try {
		jbInit();
		pack();
	}
	catch(Exception ex) {
		ex.printStackTrace();
	}
  }

  /**
   * Constructeur
   * @param parent MainView
   * @param title String
   * @param project Project
   */
  public DatabaseSaveChooser(MainView parent, String title, Project project) {
	super(parent, title, true);
	this.parent = parent;
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	try {
		jbInit();
		pack();
	}
	catch(Exception ex) {
		ex.printStackTrace();
	}
  }


  private void jbInit() throws Exception {
	DatabaseView dv = parent.getDatabaseView();
	List list = dv.getTableNames();
	tables = new JComboBox(list.toArray());
	TermBase base = dv.getTermBase();
	if(base != null) {
		// Preselects the open term base; a name not in the list leaves the combo box selection
		// unchanged.
		tables.setSelectedItem(base.getName());
	}
	else {
		tables.setSelectedItem(AppPreferences.memoryTable);
	}

	jb1 = new JButton(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("OK"));
	jb2 = new JButton(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("CANCEL"));
	jb1.addActionListener(this);
	jb2.addActionListener(this);
	JPanel panel1 = new JPanel();
	panel1.setLayout(new FlowLayout(FlowLayout.CENTER,10,10));
	panel1.setOpaque(false);
	panel1.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

	GridPanel panel3 = new GridPanel();
	setContentPane(panel3);
	panel3.setLayout(new BorderLayout());
	setResizable(false);
	// The flow layout places Cancel, the table list and OK from left to right.
	panel1.add(jb2);
	panel1.add(tables);
	panel1.add(jb1);
	panel3.add(panel1, BorderLayout.NORTH);

  }

  /**
   * Gestion des évènements fenêtre
   * @param e WindowEvent
   */
  protected void processWindowEvent(WindowEvent e) {
	if (e.getID() == WindowEvent.WINDOW_CLOSING) {
	  // Closing the window acts like pressing Cancel; the superclass still handles the event
	  // afterwards.
	  cancel();
	}
	super.processWindowEvent(e);
  }

  /**
   * Gestion du bouton Cancel
   */

  private void cancel() {
	dispose();
  }

  /**
   * Gestion des évènements
   * @param e ActionEvent
   */
  public void actionPerformed(ActionEvent e) {
	/** cancel*/
	if (e.getSource() == jb2)
	  cancel();
	else if (e.getSource() == jb1) {
		// This is null when the table list is empty, and then nothing is saved.
		String base = (String)tables.getSelectedItem();
		if(base != null) {
			DatabaseView dv = parent.getDatabaseView();
			TermBase tmTable = dv.getTermBase();
			if(tmTable != null) {
				String s = tmTable.getName();
				// A selection other than the open base saves nothing, and the dialog just closes.
				if(s.equalsIgnoreCase(base)) {
					if(memory != null) {
						memory.saveDatabaseTM(tmTable);
					}
					else if(glossary != null) {
						glossary.toDatabase(tmTable);
					}
				}
			}
			else {
				if(memory != null) {
					// A newly connected base uses the memory's languages, while a glossary uses
					// the preference file languages below.
					tmTable = dv.connectToTermBase(base,
													memory.getSourceLangCode(),
													memory.getTargetLangCode());
					if(tmTable != null) {
						// A newly connected base is given the main view before any data is written
						// to it.
						tmTable.setMainView(parent);
						memory.saveDatabaseTM(tmTable);
					}
				}
				else if(glossary != null) {
					tmTable = dv.connectToTermBase(base,
													AppPreferences.fileSLang,
													AppPreferences.fileTLang);
					if(tmTable != null) {
						tmTable.setMainView(parent);
						glossary.toDatabase(tmTable);
					}
				}
			}
		}
		// OK closes the dialog on every path, whether or not anything was saved.
		dispose();
	}
  }

}
