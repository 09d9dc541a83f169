/*
 * Shows a modal editor for one dictionary term whose parts are joined by the dictionary's
 * key-entry separator. The constructor splits the term, builds one labelled editor row per part,
 * then may append empty rows: for header columns the term lacks, or, when there is no header and
 * the term has exactly two parts, for each configured column. Every editor goes into `fields` in
 * row order, and makeEntry joins their trimmed values back in that order. actionPerformed hands
 * the result to a GlossaryResource for save, clone or delete, then closes through closeDialog,
 * which records the dialog width.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import translator.ui.GridPanel;
import translator.ui.UITools;

/**
 * Listens to its own four buttons and tells them apart by event source in actionPerformed.
 */
public class GlossaryEntryEditor extends JDialog implements ActionListener {
	
	/**
	 * Holds the label/editor pairs that UITools.makeCompactGrid later lays out as a two-column
	 * grid.
	 */
	private JPanel jPanel3;
	/**
	 * From their bundle texts, these are OK, Cancel, Delete and Clone. Clone starts disabled and
	 * is enabled by typing in any text field.
	 */
	private JButton jButton1, jButton2, jButton3, jButton4;

	/**
	 * Mixed list of JComboBox and JTextField editors in on-screen row order. makeEntry relies on
	 * this order to rebuild the separator-joined term, so rows must be added to the panel and to
	 * this list together.
	 */
	private ArrayList fields;
    private MainView parent;
	private String[] entries;
	/**
	 * Position of the edited term, passed unchanged to updateTerm for both save and delete.
	 */
	private int index;
	private DictionaryResource dictionary;
	/**
	 * Passed to updateTerm together with index.
	 */
	private boolean isNewTerm;
	/**
	 * The term split on the dictionary separator. Each element seeds one editor row.
	 */
	private String[] termArray;
	private String term;
	
	
	public GlossaryEntryEditor(final MainView ui, DictionaryResource dictionary, String[] entries,
            String term, int index, boolean isNewTerm) {
		// The final true makes the dialog modal, so the caller blocks until closeDialog disposes
		// it.
		super(ui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TERM EDITOR"), true);

		parent = ui;
		this.entries = entries;
		this.dictionary = dictionary;
		this.isNewTerm = isNewTerm;
		this.index = index;
		this.term = term;
		
		// LITERAL stops separator characters such as '|' or '.' from acting as regex syntax.
		// Pattern.split also drops trailing empty strings, so with a tab separator "cat\tchat\t\t"
		// yields only two parts. When a header exists, the missing columns return as empty rows in
		// the header loop below.
		Pattern pattern = Pattern.compile(
				dictionary.getKeyEntrySeparator(), Pattern.LITERAL);
		termArray = pattern.split(term);
		
		// May be null. When present, element j names the column of part j.
		ArrayList header = dictionary.getHeader();
		int i;
		int rows = 0;
		
		jPanel3 = new JPanel();
		jPanel3.setOpaque(false);
		jPanel3.setLayout(new SpringLayout());
		
		String s;
		int ind;
		// Counts parts that found a header name, which works out to min(parts, header size). The
		// later header loop resumes at this column index.
		int ct1 = 0;
		JComboBox box;
		
		fields = new ArrayList(termArray.length);
		for (int j = 0; j < termArray.length; j++) {
			String entry = termArray[j];
			String hdr = null;
			JLabel label;
			// Parts beyond the header, or all parts when there is no header, get numbered labels
			// such as "1." and "2.".
			if (header != null && j < header.size()) {
				hdr = (String) header.get(j);
				// A display name from LanguageCodes replaces the raw header when one exists.
				String hdr1 = LanguageCodes.getName(hdr);
				if (hdr1 != null) {
					ind = hdr1.indexOf('(');
					if (ind != -1) {
						// Cuts from one character before '(' so the space goes too: "English
						// (United States)" becomes "English".
						hdr1 = hdr1.substring(0, ind - 1);
					}
					label = new JLabel(hdr1 + ":");
				} else {
					label = new JLabel(hdr + ":");
				}
				ct1++;
			} else {
				label = new JLabel((j + 1) + ".");
			}
			label.setHorizontalAlignment(JLabel.RIGHT);
			// Same style as the default label font, two points larger.
			label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
					label.getFont().getSize() + 2));
			
			// A column whose header equals the configured subject column, ignoring case, becomes
			// an editable subject combo. An empty dbFieldCol never matches, so the column then
			// falls through to a text field.
			if (hdr != null && AppPreferences.dbFieldCol.length() > 0
					&& hdr.equalsIgnoreCase(AppPreferences.dbFieldCol)) {
				List slist = Project.getSubjectList();
				if (slist != null && slist.size() > 0) {
					Object[] sarr = slist.toArray();
					box = new JComboBox(sarr);
					box.setName("Subject");
					box.setEditable(true);
					// The current value is inserted first and selected, so it shows even when it
					// is not in the project's subject list.
					box.insertItemAt(entry, 0); // move entry to first place
					box.setSelectedIndex(0); // make it the selected one
					// Every editor gets the same 800x34 preferred size so the grid's rows line up.
					box.setPreferredSize(new Dimension(800, 34));
					for (i = 0; i < sarr.length; i++) {
						s = sarr[i].toString();
						if (entry != null && entry.length() > 0
								&& entry.equalsIgnoreCase(s)) {
							box.setSelectedItem(entry);
							break;
						}
					}
				} else {
					box = new JComboBox();
					box.setName("Subject");
					box.setEditable(true);
					if (entry != null && entry.length() > 0) {
						box.insertItemAt(entry, 0);
						box.setSelectedItem(entry);
					}
				}
				// Editors use the AppPreferences.ntfontstyle and ntfontsize preferences with the
				// component's own font family.
				Font font = box.getFont();
				box.setFont(new Font(font.getFamily(),
						AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
				jPanel3.add(label);
				jPanel3.add(box);
				fields.add(box);
				rows++;
			} else if (hdr != null && AppPreferences.dbClientCol.length() > 0
					&& hdr.equalsIgnoreCase(AppPreferences.dbClientCol)) {
				List clist = Project.getClientList();
				if (clist != null && clist.size() > 0) {
					Object[] sarr = clist.toArray();
					box = new JComboBox(sarr);
					box.setName("Client");
					box.setEditable(true);
					box.insertItemAt(entry, 0); // move entry to first place
					box.setSelectedIndex(0); // make it the selected one
					box.setPreferredSize(new Dimension(800, 34));
					for (i = 0; i < sarr.length; i++) {
						s = sarr[i].toString();
						if (entry != null && entry.length() > 0
								&& entry.equalsIgnoreCase(s)) {
							box.setSelectedItem(entry);
							break;
						}
					}
				} else {
					box = new JComboBox();
					box.setName("Client");
					box.setEditable(true);
					if (entry != null && entry.length() > 0) {
						box.insertItemAt(entry, 0);
						box.setSelectedItem(entry);
					}
				}
				Font font = box.getFont();
				box.setFont(new Font(font.getFamily(),
						AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
				jPanel3.add(label);
				jPanel3.add(box);
				fields.add(box);
				rows++;
			} else {
				// Any other column is a plain text field prefilled with this part.
				JTextField field = new JTextField(entry);
				// Tells the main view which text component has focus, so the TITLECASE and
				// CYCLECASE actions act on it.
				field.addFocusListener(new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						parent.setFocusedTextComponent((JTextComponent) e.getComponent());
					}
				});
				// Only typing in a text field enables Clone; edits in a combo box do not. jButton4
				// is created later in the constructor, but this listener fires only on user input,
				// after construction.
				field.addKeyListener(new KeyAdapter() {
					public void keyTyped(KeyEvent e) {
						jButton4.setEnabled(true);
					}
				});	
				
				// Keeps the start of a long value in view.
				field.setCaretPosition(0);
				Font font = field.getFont();
				field.setFont(new Font(font.getFamily(),
						AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
				field.setMargin(new Insets(0, 2, 0, 0));
				field.setPreferredSize(new Dimension(800, 34));
				jPanel3.add(label);
				jPanel3.add(field);
				fields.add(field);
				rows++;
			}
		}
		
		// With a header, columns the term has no part for still get empty rows, so the rebuilt
		// term keeps one slot per header column.
		if (header != null) {
			
			// Applies only to headers of more than two columns. Example: a 5-column header and a
			// 2-part term give ct1 = 2, so rows for columns 2, 3 and 4 are added.
			if (header.size() > 2 && header.size() > ct1) {
				for (int j = ct1; j < header.size(); j++) {
					String fname = header.get(j).toString();
					if (AppPreferences.dbFieldCol.length() > 0
							&& fname.equalsIgnoreCase(AppPreferences.dbFieldCol)) {
						List slist = Project.getSubjectList();
						if (slist != null && slist.size() > 0) {
							Object[] sarr = slist.toArray();
							box = new JComboBox(sarr);
							box.setName("Subject");
							box.setEditable(true);
							// A blank first item is selected, so the subject stays empty unless
							// the preferred subject dbField matches a list entry, ignoring case.
							box.insertItemAt("", 0);
							box.setSelectedIndex(0); // make it the selected one
							box.setPreferredSize(new Dimension(800, 34));
							for (i = 0; i < sarr.length; i++) {
								s = sarr[i].toString();
								if (AppPreferences.dbField != null
										&& AppPreferences.dbField.length() > 0
										&& AppPreferences.dbField.equalsIgnoreCase(s)) {
									box.setSelectedItem(AppPreferences.dbField);
									break;
								}
							}
						} else {
							// With no project subjects, setSelectedItem on the empty editable
							// combo just puts dbField into its editor.
							box = new JComboBox();
							box.setName("Subject");
							box.setEditable(true);
							if (AppPreferences.dbField != null
									&& AppPreferences.dbField.length() > 0) {
								box.setSelectedItem(AppPreferences.dbField);
							}
						}
						Font font = box.getFont();
						box.setFont(new Font(font.getFamily(),
								AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
						
						JLabel label = new JLabel(fname + ":");
						label.setHorizontalAlignment(JLabel.RIGHT);
						label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
								label.getFont().getSize() + 2));
						
						jPanel3.add(label);
						jPanel3.add(box);
						fields.add(box);
						rows++;
					} else if (AppPreferences.dbClientCol.length() > 0
							&& fname.equalsIgnoreCase(AppPreferences.dbClientCol)) {
						// Client rows default to the dbUser preference the same way subject rows
						// default to dbField.
						List clist = Project.getClientList();
						if (clist != null && clist.size() > 0) {
							Object[] sarr = clist.toArray();
							box = new JComboBox(sarr);
							box.setName("Client");
							box.setEditable(true);
							box.insertItemAt("", 0);
							box.setSelectedIndex(0); // make it the selected one
							box.setPreferredSize(new Dimension(800, 34));
							for (i = 0; i < sarr.length; i++) {
								s = sarr[i].toString();
								if (AppPreferences.dbUser != null
										&& AppPreferences.dbUser.length() > 0
										&& AppPreferences.dbUser.equalsIgnoreCase(s)) {
									box.setSelectedItem(AppPreferences.dbUser);
									break;
								}
							}
						} else {
							box = new JComboBox();
							box.setName("Client");
							box.setEditable(true);
							if (AppPreferences.dbUser != null
									&& AppPreferences.dbUser.length() > 0) {
								box.setSelectedItem(AppPreferences.dbUser);
							}
						}
						Font font = box.getFont();
						box.setFont(new Font(font.getFamily(),
								AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
						
						JLabel label = new JLabel(fname + ":");
						label.setHorizontalAlignment(JLabel.RIGHT);
						label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
								label.getFont().getSize() + 2));
						
						jPanel3.add(label);
						jPanel3.add(box);			
						fields.add(box);
						rows++;
					} else {
						// Extra text columns start empty, and their label is the raw header name
						// without a LanguageCodes lookup.
						JTextField field = new JTextField();
						field.addFocusListener(new FocusAdapter() {
							public void focusGained(FocusEvent e) {
								parent.setFocusedTextComponent((JTextComponent) e.getComponent());
							}
						});
						field.addKeyListener(new KeyAdapter() {
							public void keyTyped(KeyEvent e) {
								jButton4.setEnabled(true);
							}
						});	
						
						field.setCaretPosition(0);
						Font font = field.getFont();
						field.setMargin(new Insets(0, 2, 0, 0));
						field.setPreferredSize(new Dimension(800, 34));
						field.setFont(new Font(font.getFamily(),
								AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
						
						JLabel label = new JLabel(fname + ":");
						label.setHorizontalAlignment(JLabel.RIGHT);
						label.setFont(label.getFont().deriveFont(font.getStyle(),
								label.getFont().getSize() + 2));
						
						jPanel3.add(label);
						jPanel3.add(field);
						fields.add(field);
						rows++;
					}
				}						
			}
			
		} else if (termArray.length == 2) {
			
            // fname stays null when the preference is empty, and that skips the row.
            String fname = null;
            if (AppPreferences.dbClientCol.length() > 0) {
            	fname = AppPreferences.dbClientCol;
            }
            
            if (fname != null) {
				List clist = Project.getClientList();
				if (clist != null && clist.size() > 0) {
					Object[] sarr = clist.toArray();
					box = new JComboBox(sarr);
					box.setName("Client");
					box.setEditable(true);
					box.insertItemAt("", 0);
					box.setSelectedIndex(0); // make it the selected one
					box.setPreferredSize(new Dimension(800, 34));
					for (i = 0; i < sarr.length; i++) {
						s = sarr[i].toString();
						if (AppPreferences.dbUser != null
								&& AppPreferences.dbUser.length() > 0
								&& AppPreferences.dbUser.equalsIgnoreCase(s)) {
							box.setSelectedItem(AppPreferences.dbUser);
							break;
						}
					}
				} else {
					box = new JComboBox();
					box.setName("Client");
					box.setEditable(true);
					if (AppPreferences.dbUser != null
							&& AppPreferences.dbUser.length() > 0) {
						box.setSelectedItem(AppPreferences.dbUser);
					}
				}
				
				Font font = box.getFont();
				box.setFont(new Font(font.getFamily(),
						AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
				JLabel label = new JLabel(fname + ":");
				label.setHorizontalAlignment(JLabel.RIGHT);
				label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
						label.getFont().getSize() + 2));
            	
				jPanel3.add(label);
				jPanel3.add(box);
				
				fields.add(box);
				rows++;				
			}
			
            fname = null;
            if (AppPreferences.dbFieldCol.length() > 0) {
            	fname = AppPreferences.dbFieldCol;
            }
            
            if (fname != null) {
				List slist = Project.getSubjectList();
				if (slist != null && slist.size() > 0) {
					Object[] sarr = slist.toArray();
					box = new JComboBox(sarr);
					box.setName("Subject");
					box.setEditable(true);
					box.insertItemAt("", 0);
					box.setSelectedIndex(0); // make it the selected one
					box.setPreferredSize(new Dimension(800, 34));
					for (i = 0; i < sarr.length; i++) {
						s = sarr[i].toString();
						if (AppPreferences.dbField != null
								&& AppPreferences.dbField.length() > 0
								&& AppPreferences.dbField.equalsIgnoreCase(s)) {
							box.setSelectedItem(AppPreferences.dbField);
							break;
						}
					}
				} else {
					box = new JComboBox();
					box.setName("Subject");
					box.setEditable(true);
					if (AppPreferences.dbField != null
							&& AppPreferences.dbField.length() > 0) {
						box.setSelectedItem(AppPreferences.dbField);
					}
				}
				Font font = box.getFont();
				box.setFont(new Font(font.getFamily(),
						AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
				JLabel label = new JLabel(fname + ":");
				label.setHorizontalAlignment(JLabel.RIGHT);
				label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
						label.getFont().getSize() + 2));
				
				jPanel3.add(label);
				jPanel3.add(box);				
				fields.add(box);
				rows++;
			}
            
            fname = null;
            if (AppPreferences.dbNotesCol.length() > 0) {
            	fname = AppPreferences.dbNotesCol;
            }
            
            // The notes, URL, context and three user columns all become empty text fields wired
            // like the per-part fields.
            if (fname != null) {
				JTextField field = new JTextField();
				field.addFocusListener(new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						parent.setFocusedTextComponent((JTextComponent) e.getComponent());
					}
				});
				field.addKeyListener(new KeyAdapter() {
					public void keyTyped(KeyEvent e) {
						jButton4.setEnabled(true);
					}
				});	
				
				field.setCaretPosition(0);
				Font font = field.getFont();
				field.setMargin(new Insets(0, 2, 0, 0));
				field.setPreferredSize(new Dimension(800, 34));
				field.setFont(new Font(font.getFamily(),
						AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
				
				JLabel label = new JLabel(fname + ":");
				label.setHorizontalAlignment(JLabel.RIGHT);
				label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
						label.getFont().getSize() + 2));
				jPanel3.add(label);
				jPanel3.add(field);
				fields.add(field);
				rows++;
            }
            
            fname = null;
            if (AppPreferences.dbURLCol.length() > 0) {
            	fname = AppPreferences.dbURLCol;
            }
            
            if (fname != null) {
				JTextField field = new JTextField();
				field.addFocusListener(new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						parent.setFocusedTextComponent((JTextComponent) e.getComponent());
					}
				});
				field.addKeyListener(new KeyAdapter() {
					public void keyTyped(KeyEvent e) {
						jButton4.setEnabled(true);
					}
				});	
				
				field.setCaretPosition(0);
				Font font = field.getFont();
				field.setMargin(new Insets(0, 2, 0, 0));
				field.setPreferredSize(new Dimension(800, 34));
				field.setFont(new Font(font.getFamily(),
						AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
				
				JLabel label = new JLabel(fname + ":");
				label.setHorizontalAlignment(JLabel.RIGHT);
				label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
						label.getFont().getSize() + 2));
				jPanel3.add(label);
				jPanel3.add(field);
				fields.add(field);
				rows++;			
            }
            
            fname = null;
            if (AppPreferences.dbContextCol.length() > 0) {
            	fname = AppPreferences.dbContextCol;
            }
            
            if (fname != null) {
				JTextField field = new JTextField();
				field.addFocusListener(new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						parent.setFocusedTextComponent((JTextComponent) e.getComponent());
					}
				});
				field.addKeyListener(new KeyAdapter() {
					public void keyTyped(KeyEvent e) {
						jButton4.setEnabled(true);
					}
				});	
				
				field.setCaretPosition(0);
				Font font = field.getFont();
				field.setMargin(new Insets(0, 2, 0, 0));
				field.setPreferredSize(new Dimension(800, 34));
				field.setFont(new Font(font.getFamily(),
						AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
				
				JLabel label = new JLabel(fname + ":");
				label.setHorizontalAlignment(JLabel.RIGHT);
				label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
						label.getFont().getSize() + 2));
				jPanel3.add(label);
				jPanel3.add(field);
				fields.add(field);
				rows++;			
            }
            
            fname = null;
            if (AppPreferences.dbUser1Col.length() > 0) {
            	fname = AppPreferences.dbUser1Col;
            }
            
            if (fname != null) {
				JTextField field = new JTextField();
				field.addFocusListener(new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						parent.setFocusedTextComponent((JTextComponent) e.getComponent());
					}
				});
				field.addKeyListener(new KeyAdapter() {
					public void keyTyped(KeyEvent e) {
						jButton4.setEnabled(true);
					}
				});	
				
				field.setCaretPosition(0);
				Font font = field.getFont();
				field.setMargin(new Insets(0, 2, 0, 0));
				field.setPreferredSize(new Dimension(800, 34));
				field.setFont(new Font(font.getFamily(),
						AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
				
				JLabel label = new JLabel(fname + ":");
				label.setHorizontalAlignment(JLabel.RIGHT);
				label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
						label.getFont().getSize() + 2));
				jPanel3.add(label);
				jPanel3.add(field);
				fields.add(field);
				rows++;
            }
            
            fname = null;
            if (AppPreferences.dbUser2Col.length() > 0) {
            	fname = AppPreferences.dbUser2Col;
            }
            
            if (fname != null) {
				JTextField field = new JTextField();
				field.addFocusListener(new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						parent.setFocusedTextComponent((JTextComponent) e.getComponent());
					}
				});
				field.addKeyListener(new KeyAdapter() {
					public void keyTyped(KeyEvent e) {
						jButton4.setEnabled(true);
					}
				});	
				
				field.setCaretPosition(0);
				Font font = field.getFont();
				field.setMargin(new Insets(0, 2, 0, 0));
				field.setPreferredSize(new Dimension(800, 34));
				field.setFont(new Font(font.getFamily(),
						AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
				
				JLabel label = new JLabel(fname + ":");
				label.setHorizontalAlignment(JLabel.RIGHT);
				label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
						label.getFont().getSize() + 2));
				jPanel3.add(label);
				jPanel3.add(field);
				fields.add(field);
				rows++;				
            }
            
            fname = null;
            if (AppPreferences.dbUser3Col.length() > 0) {
            	fname = AppPreferences.dbUser3Col;
            }
            
            if (fname != null) {
				JTextField field = new JTextField();
				field.addFocusListener(new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						parent.setFocusedTextComponent((JTextComponent) e.getComponent());
					}
				});
				field.addKeyListener(new KeyAdapter() {
					public void keyTyped(KeyEvent e) {
						jButton4.setEnabled(true);
					}
				});	
				
				field.setCaretPosition(0);
				Font font = field.getFont();
				field.setMargin(new Insets(0, 2, 0, 0));
				field.setPreferredSize(new Dimension(800, 34));
				field.setFont(new Font(font.getFamily(),
						AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
				
				JLabel label = new JLabel(fname + ":");
				label.setHorizontalAlignment(JLabel.RIGHT);
				label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
						label.getFont().getSize() + 2));
				jPanel3.add(label);
				jPanel3.add(field);
				fields.add(field);
				rows++;
            }		
		}
		
		jButton1 = new JButton();
		jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
		jButton1.addActionListener(this);	

		jButton2 = new JButton();
		jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
		jButton2.addActionListener(this);

		jButton3 = new JButton();
		jButton3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE"));
		jButton3.addActionListener(this);	
		
		jButton4 = new JButton();
		// Stays disabled until a keystroke in a text field, so cloning needs at least one typed
		// change.
		jButton4.setEnabled(false);
		jButton4.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLONE"));
		jButton4.addActionListener(this);

		JPanel jPanel5 = new JPanel();
		jPanel5.setBorder(new EmptyBorder(5, 5, 0, 5));
		// One row of four equal buttons with 10-pixel gaps, left to right OK, Delete, Clone,
		// Cancel by the add order below.
		jPanel5.setLayout(new GridLayout(0, 4, 10, 0));
		jPanel5.setOpaque(false);
		jPanel5.add(jButton1);
		jPanel5.add(jButton3);	
		jPanel5.add(jButton4);
		jPanel5.add(jButton2);
		
		// The GridPanel becomes the content pane. The buttons go at the bottom and the editor grid
		// in the centre.
		GridPanel con = new GridPanel();
		con.setLayout(new BorderLayout());
		setContentPane(con);
		con.setBorder(new EmptyBorder(new Insets(10, 10, 5, 10)));
		con.add(jPanel5, BorderLayout.SOUTH);
		
		// Lays the panel out as rows x 2 with 6-pixel start offsets and 12/6-pixel gaps. It is
		// skipped when no row was built.
		if (rows > 0) {
			UITools.makeCompactGrid(jPanel3, rows, 2, 6, 6, 12, 6);
			con.add(jPanel3, BorderLayout.CENTER);
		}
        		
		// Moves focus to the second editor, or back to the first when the second already has it.
		// It does nothing with fewer than two editors.
		con.getActionMap().put("CYCLEFOCUS", new AbstractAction("CYCLEFOCUS") {
			public void actionPerformed(ActionEvent evt) {
				if (fields.size() > 1) {
					JTextField targetfield = (JTextField) fields.get(1);
					if (!targetfield.isFocusOwner()) {
						targetfield.requestFocusInWindow();
					} else {
						JTextField sourcefield = (JTextField) fields.get(0);
						sourcefield.requestFocusInWindow();
					}
				}
			}
		});
		
		// Always moves focus to the second editor when there are at least two.
		con.getActionMap().put("REQUESTFOCUS", new AbstractAction("REQUESTFOCUS") {
			public void actionPerformed(ActionEvent evt) {
				if (fields.size() > 1) {
					JTextField targetfield = (JTextField) fields.get(1);
					targetfield.requestFocusInWindow();
				}
			}
		});
		
		// Applies cycleCase mode 2 to whichever text field last reported focus; CYCLECASE below
		// uses mode 1.
		con.getActionMap().put("TITLECASE", new AbstractAction("TITLECASE") {
			public void actionPerformed(ActionEvent evt) {
				JTextComponent tc = parent.getFocusedTextComponent();
				parent.getResourceView().cycleCase(tc, 2);
			}
		});
		
		con.getActionMap().put("CYCLECASE", new AbstractAction("CYCLECASE") {
			public void actionPerformed(ActionEvent evt) {
				JTextComponent tc = parent.getFocusedTextComponent();
				parent.getResourceView().cycleCase(tc, 1);
			}
		});
		
		// Ctrl+Enter and Escape click OK and Cancel, so they take exactly the button paths in
		// actionPerformed.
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
		
		// The case and focus shortcuts come from KeyPreferences under these ids.
		// WHEN_IN_FOCUSED_WINDOW makes every binding work whichever editor holds focus.
		KeyStroke keyStroke = KeyPreferences.getKeyStroke("k38");
		con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "TITLECASE");
		keyStroke = KeyPreferences.getKeyStroke("k39");
		con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "CYCLECASE");
		keyStroke = KeyPreferences.getKeyStroke("k80");
		con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "CYCLEFOCUS");
		keyStroke = KeyPreferences.getKeyStroke("k89");
		con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "REQUESTFOCUS");
		con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
				KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "ENTER");
		con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
				KeyEvent.VK_ESCAPE, 0), "ESC");
		
		// Closing from the title bar also goes through closeDialog, so the width is saved there
		// too.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog();
			}
		});
		
		// pack sizes the dialog from the 800x34 editor sizes and the button row before focus is
		// requested.
		pack();

	    // The split always yields at least one part, so element 0 exists and gets the initial
	    // focus.
	    JComponent field = (JComponent) fields.get(0);
	    field.requestFocusInWindow();
	    
	}
	
	/**
	 * Joins the trimmed value of each editor in `fields` order, with the separator between
	 * neighbours and none after the last. Empty editors keep their slot: "cat", "" and "animals"
	 * with separator ";" give "cat;;animals".
	 */
	private String makeEntry() {
		String sep = dictionary.getKeyEntrySeparator();		
		StringBuilder sb = new StringBuilder();
		Iterator it = fields.iterator();
		int i = 0;
		String s;
		// ct counts non-empty values, and placeabe records whether any of them starts with '!'.
		int ct = 0;
		boolean placeabe = false;
		char c;
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof JComboBox) {
				JComboBox box = (JComboBox) o;
				Object obj = box.getSelectedItem();
				// A combo with no selected item contributes an empty value rather than "null".
				if (obj != null) {								
					s = obj.toString().trim();
				} else {
					s = "";
				}
			} else {
				JTextField field = (JTextField) o;
				s = field.getText().trim();
			}
			if (s.length() > 0) {
				ct++;
				c = s.charAt(0);
				if (c == '!') {
					placeabe = true;
				}
			}
			sb.append(s);
			if (i < fields.size() - 1) {
				sb.append(sep);
			}
			i++;
		}
		String newTerm = sb.toString();
		// When the only non-empty value starts with '!', the whole string is trimmed. trim removes
		// only characters up to U+0020, so trailing separators vanish only when the separator is
		// whitespace: with a tab, "!foo\t\t" becomes "!foo".
		if (ct == 1 && placeabe) {
			newTerm = newTerm.trim();
		}
		return newTerm;
	}
	
	/**
	 * Stores the current width in AppPreferences.glossaryDialogWidth before hiding and disposing.
	 * Every button and the window-close handler end here.
	 */
	void closeDialog() {
		AppPreferences.glossaryDialogWidth = getWidth();
		setVisible(false);
		dispose();
	}
	
	/**
	 * OK saves the rebuilt entry over position index. Clone passes it to cloneTerm and then calls
	 * addToSourceMap, without using index. Delete passes null to updateTerm. Cancel only closes.
	 * The edit paths change nothing unless the dictionary is a GlossaryResource, but the dialog
	 * still closes.
	 */
	public void actionPerformed(ActionEvent e) {
		String newEntry;
		GlossaryResource gloss;
		Workflow workflow;
        if (e.getSource() == jButton1) {
        	newEntry = makeEntry();
        	if (dictionary instanceof GlossaryResource) {
        		gloss = (GlossaryResource) dictionary;
        		gloss.updateTerm(newEntry, index, isNewTerm);
        		// For a nontranslatables-only glossary, the current workflow's source pane is
        		// refreshed, when a workflow exists, so the change shows at once.
        		if(gloss.nontranslatablesOnly) {
            		workflow = parent.getWorkflowView().getWorkflowManager().getWorkflow();
            		if(workflow != null) {
            			workflow.refreshSourcePane();
            		}
        		}
        	}
        	closeDialog();
        } else if (e.getSource() == jButton4) {
        	newEntry = makeEntry();
        	if (dictionary instanceof GlossaryResource) {
        		gloss = (GlossaryResource) dictionary;
        		// cloneTerm is called on the dictionary reference and addToSourceMap on the same
        		// object cast to GlossaryResource.
        		dictionary.cloneTerm(newEntry);
        		gloss.addToSourceMap();
        		if(gloss.nontranslatablesOnly) {
            		workflow = parent.getWorkflowView().getWorkflowManager().getWorkflow();
            		if(workflow != null) {
            			workflow.refreshSourcePane();
            		}
        		}        		
        	}
        	closeDialog();
        } else if (e.getSource() == jButton3) {
        	if (dictionary instanceof GlossaryResource) {
        		gloss = (GlossaryResource) dictionary;
        		// Passing null as the entry to updateTerm is how this dialog requests a delete.
        		gloss.updateTerm(null, index, isNewTerm);
        		if(gloss.nontranslatablesOnly) {
            		workflow = parent.getWorkflowView().getWorkflowManager().getWorkflow();
            		if(workflow != null) {
            			workflow.refreshSourcePane();
            		}
        		}           		
        	}
        	closeDialog();          		
        } else if (e.getSource() == jButton2) {
        	closeDialog();	
        }
    }
	
}
