/*
 * Shows a modal dialog that edits either an XML element or a plain text buffer in place, and
 * reports through getStatus whether the user chose OK (1), Delete (0) or Cancel or close (-1). The
 * constructor picks a layout from the object's type and name. A translation unit gets one pane per
 * variant plus notes, properties and creation attributes. A note, property, comment or target
 * element gets a single text pane, and other elements get a menu tree of their children. OK copies
 * edited text back into the same element or buffer, and the menu tree edits nested children by
 * opening another instance of this dialog.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.tmx.TMXUnit;
import translator.tmx.TMXUnitVariant;
import translator.ui.UITools;

public class XMLElementEditor extends JDialog implements ActionListener
{
	/**
	 * Owner window; nested editors are opened on it and centred over it, and reference buttons
	 * reach its resource view through it.
	 */
	private MainView topui;
	private JMenuBar menuBar;
	/**
	 * jPanel1 holds the creation label and field pairs (top), jPanel4 the editing panes (centre)
	 * and jPanel3 the buttons (bottom); jPanel1 and jPanel4 stay null when the edited object
	 * yields nothing for them.
	 */
	private JPanel jPanel1, jPanel3, jPanel4;
	/**
	 * jButton0 is Delete, jButton2 is OK and jButton3 is Cancel; actionPerformed tells them apart
	 * by event source.
	 */
	private JButton jButton0, jButton2, jButton3;
	/**
	 * mainTArea is set only for the single-text and buffer layouts; jtextAreas and jtextAreasNotes
	 * hold a unit's per-variant and per-note panes, and jtextAreas can end in null slots for
	 * variants without text.
	 */
	private JTextPane mainTArea, jtextAreas[], jtextAreasNotes[];
	/**
	 * One slot per prop child, filled in order only for properties that get a row, so trailing
	 * slots can be null.
	 */
	private JTextField jfieldProperties[];
	
	/**
	 * Either an XMLElement (possibly a TMXUnit) or a StringBuffer; OK writes edits into this same
	 * object, so the caller sees them without a return value.
	 */
	private Object xmle;
	/**
	 * Read by the caller after the modal dialog returns: 1 for OK, 0 for Delete, -1 for Cancel;
	 * closing the window leaves this initial -1.
	 */
	private int status = -1;
	/**
	 * Cleared when a single-text element has no text, which keeps the Delete button out of the
	 * dialog.
	 */
	private boolean delete = true;
	
	public XMLElementEditor (MainView owner, Object xmle)
	{
		// The true argument makes the dialog modal, so setVisible(true) blocks its caller until
		// closeDialog runs; single-text elements later replace this title.
		super(owner, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTENTS"), true);
		setResizable(true);
		this.xmle = xmle;
		topui = owner;
		jPanel3 = new JPanel();
		jPanel3.setLayout(new GridLayout(1, 3, 5, 3));
		jPanel3.setBorder(new EmptyBorder(new java.awt.Insets(5, 0, 0, 0)));
		if (xmle instanceof XMLElement) {
			XMLElement x = (XMLElement) xmle;
			String xname = x.getName();
			int xsize = -1;
			// tu and the note-like names get no child menu; for them xsize stays -1, so the xsize
			// <= 1 test of the single-text branch below always holds.
			if (!(xname.equals("prop") || xname.equals("note") || xname.equals("target")
				 || xname.equals("tu") || xname.equals("mq:comment") || xname.equals("Comment")
				 || xname.equals("comment") || xname.equals("gs4tr:note"))) {
				List elements = x.getChildren();
				if (elements != null) {
					xsize = elements.size();
					menuBar = new JMenuBar();
					setJMenuBar(menuBar);
					JMenu menu = new JMenu(x.getName().toUpperCase());
					Font font = menu.getFont().deriveFont(Font.BOLD);
					menu.setFont(font);
					menuBar.add(menu);
					// The top menu lists every child, text or element, so each can be edited in a
					// nested dialog.
					setXMLMenu(x, elements, menu);
				}
			}
			if (xmle instanceof TMXUnit) {
				TMXUnit tu = (TMXUnit) xmle;
				String aid = tu.getAttribute("creationid");
				String adate = tu.getAttribute("creationdate");
				// The panel is built if either attribute exists, but a row is added only for a
				// non-empty value; each label's name is the attribute name that actionPerformed
				// writes back to.
				if ((aid != null) || (adate != null)) {
					jPanel1 = new JPanel();
					jPanel1.setBorder(new EmptyBorder(5, 0, 0, 200));
					jPanel1.setLayout(new GridLayout(0, 2, 5, 3));
					JLabel label;
					JTextField field;
					if ((aid != null) && (aid.length() > 0)) {
						label = new JLabel("Creation ID:");
						label.setName("creationid");
						label.setHorizontalAlignment(JLabel.RIGHT);
						// Left editable, so OK writes its text back into creationid.
						field = new JTextField(aid);
						jPanel1.add(label);
						jPanel1.add(field);
					}
					if ((adate != null) && (adate.length() > 0)) {
						// turn the compact TMX date (yyyyMMddTHHmmssZ) into a readable form
						StringBuilder builder = new StringBuilder();
						char[] arr = adate.toCharArray();
						// One compared code value becomes ", " and the other is dropped; k counts
						// every input character, so a dash goes before positions 4 and 6 and a
						// colon before 11 and 13, turning the compact form above into date, comma
						// and time.
						int i, k = 0;
						for (i = 0; i < arr.length; i++) {
							char b = arr[i];
							if (b == (byte) (84)) builder.append(", ");
							else if (k == 4 || k == 6) {
								builder.append('-');
								builder.append(b);
							} else if (k == 11 || k == 13) {
								builder.append(':');
								builder.append(b);
							} else if (b != (byte) (90)) builder.append(b);
							k++;
						}
						label = new JLabel("Creation Date:");
						label.setName("creationdate");
						label.setHorizontalAlignment(JLabel.RIGHT);
						field = new JTextField(builder.toString());
						// Read-only, so actionPerformed skips it and the reformatted text never
						// replaces the stored attribute.
						field.setEditable(false);
						jPanel1.add(label);
						jPanel1.add(field);
					}
				}
				// h is the preferred pane height in pixels; size counts all variants, including
				// ones whose segment text is null and that get no pane.
				int h = 170, j; Collection col = tu.getTMXUnitVariants(); int size = col.size();
				jPanel4 = new JPanel();
				// More than six variants switch the grid from two to three columns; note and
				// property panes added later share the same grid.
				if (size > 6) jPanel4.setLayout(new GridLayout(0, 3, 5, 3));
				else jPanel4.setLayout(new GridLayout(0, 2, 5, 3));
				jPanel4.setBorder(new EmptyBorder(new java.awt.Insets(5, 0, 5, 0)));
				Iterator it;
				// Sized to all variants while j advances only for variants with text, so later
				// slots can remain null; actionPerformed checks for that.
				jtextAreas = new JTextPane[size];
				for (it = col.iterator(), j = 0; it.hasNext(); ) {
					TMXUnitVariant tuv = (TMXUnitVariant) it.next();
					String text = tuv.getSegmentText();
					if (text != null) {
						String lang = tuv.getLanguage();
						JTextPane jtextArea = new JTextPane();
						jtextArea.setDragEnabled(AppPreferences.draganddrop);
						XMLElement xe = tuv.getSegment();
						boolean inline = false;
						// segments containing inline elements are shown read-only
						if (xe != null) {
							List list = xe.getChildren();
							for (Iterator it1 = list.iterator(); it1.hasNext(); ) {
								Object object = it1.next();
								if (object instanceof XMLElement) {
									inline = true;
									break;
								}
							}
						}
						// Read-only panes get no xml property, and OK skips panes that are not
						// editable, so only panes carrying that property are written back.
						if (inline) jtextArea.setEditable(false);
						else jtextArea.putClientProperty("xml", tuv.getSegment());
						jtextArea.setFont(new Font(AppPreferences.fontname, Font.PLAIN, AppPreferences.fontsize));
						// Under GTK only the caret colour is matched; otherwise the stored colours
						// are applied only when the background preference is nonzero.
						if (AppPreferences.linuxGTK) jtextArea.setCaretColor(jtextArea.getForeground());
						else if (AppPreferences.background != 0) {
							Color background = new Color(AppPreferences.background);
							Color foreground = new Color(AppPreferences.foreground);
							jtextArea.setCaretColor(foreground);
							jtextArea.setBackground(background);
							jtextArea.setForeground(foreground);
						}
						jtextArea.setMargin(new Insets(5, 5, 5, 5));
						JScrollPane jScrollPane = new JScrollPane(jtextArea);
						jScrollPane.setOpaque(false);
						jScrollPane.getViewport().setOpaque(false);
						jScrollPane.setPreferredSize(new Dimension(450, h));
						jScrollPane.setBorder(BorderFactory.createTitledBorder(lang));
						// The caret is moved to 0 after setting the text so the pane opens
						// scrolled to the start.
						jtextArea.setText(text);
						jtextArea.setCaretPosition(0);
						jPanel4.add(jScrollPane);
						jtextAreas[j++] = jtextArea;
					}
				}
				// Each note gets an editable pane tied to its element, showing only the note's
				// first content item.
				List notes = tu.getChildren("note");
				if (notes != null && notes.size() > 0) {
					jtextAreasNotes = new JTextPane[notes.size()];
					j = 0;
					for (int i = 0; i < notes.size(); i++) {
						XMLElement xnote = (XMLElement) notes.get(i);
						String text = xnote.getContent(0).toString();
						JTextPane jtextArea = new JTextPane();
						jtextArea.setDragEnabled(AppPreferences.draganddrop);
						jtextArea.putClientProperty("xml", xnote);
						jtextArea.setFont(new Font(AppPreferences.fontname, Font.PLAIN, AppPreferences.fontsize));
						if (AppPreferences.linuxGTK) jtextArea.setCaretColor(jtextArea.getForeground());
						else if (AppPreferences.background != 0) {
							Color background = new Color(AppPreferences.background);
							Color foreground = new Color(AppPreferences.foreground);
							jtextArea.setCaretColor(foreground);
							jtextArea.setBackground(background);
							jtextArea.setForeground(foreground);
						}
						jtextArea.setMargin(new Insets(5, 5, 5, 5));
						JScrollPane jScrollPane = new JScrollPane(jtextArea);
						jScrollPane.setOpaque(false);
						jScrollPane.getViewport().setOpaque(false);
						jScrollPane.setPreferredSize(new Dimension(450, h));
						jScrollPane.setBorder(BorderFactory.createTitledBorder("Note"));
						jtextArea.setText(text);
						jtextArea.setCaretPosition(0);
						jPanel4.add(jScrollPane);
						jtextAreasNotes[j++] = jtextArea;
					}
				}
				List properties = tu.getChildren("prop");
				if (properties != null && properties.size() > 0) {
					// A unit whose sole property has type target_tags gets no properties box at
					// all.
					boolean tagsPropertyOnly = false;
					if (properties.size() == 1) {
						XMLElement xprop = (XMLElement) properties.get(0);
						String type = xprop.getAttribute("type");
						if (type != null && type.equals("target_tags")) tagsPropertyOnly = true;
					}
					if (tagsPropertyOnly == false) {
						jfieldProperties = new JTextField[properties.size()];
						JLabel label;
						JTextField jtextField;
						JPanel propMainPanel = new JPanel();
						propMainPanel.setLayout(new BorderLayout());
						JPanel propPanel = new JPanel();
						propPanel.setLayout(new SpringLayout());
						propMainPanel.add(propPanel, BorderLayout.NORTH);
						JScrollPane jScrollPane = new JScrollPane(propMainPanel);
						jScrollPane.setPreferredSize(new Dimension(450, h));
						jScrollPane.setBorder(BorderFactory.createTitledBorder("Properties"));
						jPanel4.add(jScrollPane);
						j = 0;
						int rows = 0;
						for (int i = 0; i < properties.size(); i++) {
							XMLElement xprop = (XMLElement) properties.get(i);
							String type = xprop.getAttribute("type");
							// Properties with no type or with type target_tags get no row, so rows
							// can end up smaller than the array.
							if (type != null && (type.equals("target_tags") == false)) {
								String text = xprop.getContent(0).toString();
								jtextField = new JTextField();
								jtextField.setText(text);
								jtextField.setCaretPosition(0);
								jtextField.putClientProperty("xml", xprop);
								// Values that XMLHelper treats as reference paths get a button
								// labelled with the type, which opens the reference, in place of a
								// plain label.
								if (text != null && XMLHelper.isReferencePath(text)) {
									JButton open = new JButton(type);
									open.setFont(open.getFont().deriveFont(Font.BOLD));
									open.putClientProperty("field", jtextField);
									String refString = ResourceBundle.getBundle
										("translator/Bundle", AppPreferences.getUserLocale()).getString("VIEW REFERENCE");
									open.setToolTipText(refString);
									FontIcon ficon = FontIcon.of
										(MaterialDesign.MDI_EYE, open.getFont().getSize(), open.getForeground());
									open.setIcon(ficon);
									ActionListener listener = new ActionListener() {
										@Override
										public void actionPerformed(ActionEvent e) {
											JButton open = (JButton) e.getSource();
											JTextField urlField = (JTextField) open.getClientProperty("field");
											String path = urlField.getText();
											// A value starting with file is converted through URI
											// and shown only if the file exists; one starting with
											// http is handed to ResourceView.browse; anything else
											// is taken as a local path. A malformed URI is logged
											// and nothing opens.
											if (path.startsWith("file")) {
												try {
													File file = new File(new URI(path));
													if (file.exists()) topui.getResourceView().viewFile(file);
												} catch (URISyntaxException ex) {
													Logger.getLogger(XMLElementEditor.class.getName()).log
														(Level.SEVERE, null, ex);
												}
											} else if (path.startsWith("http")) {
												try {
													URI uri = new URI(path);
													topui.getResourceView();
													ResourceView.browse(uri);
												} catch (URISyntaxException ex) {
													Logger.getLogger(XMLElementEditor.class.getName()).log
														(Level.SEVERE, null, ex);
												}
											} else {
												File file = new File(path);
												if (file.exists()) topui.getResourceView().viewFile(file);
											}
										}
									};
									open.addActionListener(listener);
									propPanel.add(open);
									propPanel.add(jtextField);
								} else {
									label = new JLabel(type + ":");
									label.setFont(label.getFont().deriveFont(Font.BOLD));
									label.setHorizontalAlignment(JLabel.RIGHT);
									propPanel.add(label);
									propPanel.add(jtextField);
								}
								// rows counts filled slots and doubles as the row count for the
								// grid below.
								jfieldProperties[rows++] = jtextField;
							}
						}
						// Lays out the label and field pairs as rows of two columns with the given
						// spacing; skipped when no property got a row.
						if (rows > 0) UITools.makeCompactGrid(propPanel, rows, 2, 6, 6, 8, 4);
					}
				}
			} else if ((xname.equals("prop") || xname.equals("note") || xname.equals("target")
					|| xname.equals("mq:comment") || xname.equals("Comment") || xname.equals("comment")
					|| xname.equals("gs4tr:note") ) && (xsize <= 1)) {
				if (xname.equals("prop")) {
					String type = x.getAttribute("type");
					String s;
					if (type != null) s = " (" + type + ")";
					else s = "";
					setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROPERTY") + s);
				} else if (xname.equals("note") || xname.equals("mq:comment") || xname.equals("comment") || xname.equals("gs4tr:note")) {
					setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOTE"));
				} else if (xname.equals("Comment")) {
					setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOTE"));
				} else {
					setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET SEGMENT"));
				}
				jPanel4 = new JPanel();
				jPanel4.setPreferredSize(new Dimension(500, 300));
				jPanel4.setLayout(new BorderLayout());
				jPanel4.setBorder(new EmptyBorder(new java.awt.Insets(5, 0, 5, 0)));
				mainTArea = new JTextPane();
				mainTArea.setDragEnabled(AppPreferences.draganddrop);
				mainTArea.setFont(new Font(AppPreferences.fontname, Font.PLAIN, AppPreferences.fontsize));
				if (AppPreferences.linuxGTK) mainTArea.setCaretColor(mainTArea.getForeground());
				else if (AppPreferences.background != 0) {
					Color background = new Color(AppPreferences.background);
					Color foreground = new Color(AppPreferences.foreground);
					mainTArea.setCaretColor(foreground);
					mainTArea.setBackground(background);
					mainTArea.setForeground(foreground);
				}
				mainTArea.setMargin(new Insets(5, 5, 5, 5));
				JScrollPane jScrollPane = new JScrollPane(mainTArea);
				jScrollPane.setBorder(BorderFactory.createEmptyBorder());
				jScrollPane.setOpaque(false);
				jScrollPane.getViewport().setOpaque(false);
				StringBuilder sb = new StringBuilder();
				List li = x.getChildren();
				// Only String children are joined; element children are not shown, and on OK the
				// joined text replaces content index 0.
				for (Iterator iterator = li.iterator(); iterator.hasNext();) {
					Object next = iterator.next();
					if (next instanceof String) sb.append(next.toString());
				}
				if (sb.length() > 0) mainTArea.setText(sb.toString());
				else delete = false;
				mainTArea.setCaretPosition(0);
				jPanel4.add(jScrollPane);
			}
		} else if (xmle instanceof StringBuffer) {
			// Buffer layout: the pane shows the buffer's current text, and OK replaces the
			// buffer's contents.
			jPanel4 = new JPanel();
			jPanel4.setPreferredSize(new Dimension(400, 150));
			jPanel4.setLayout(new BorderLayout());
			jPanel4.setBorder(new EmptyBorder(new java.awt.Insets(10, 0, 10, 0)));
			mainTArea = new JTextPane();
			mainTArea.setFont(new Font(AppPreferences.fontname, Font.PLAIN, AppPreferences.fontsize));
			if (AppPreferences.linuxGTK) mainTArea.setCaretColor(mainTArea.getForeground());
			else if (AppPreferences.background != 0) {
				Color background = new Color(AppPreferences.background);
				Color foreground = new Color(AppPreferences.foreground);
				mainTArea.setCaretColor(foreground);
				mainTArea.setBackground(background);
				mainTArea.setForeground(foreground);
			}
			mainTArea.setMargin(new Insets(5, 5, 5, 5));
			JScrollPane jScrollPane = new JScrollPane(mainTArea);
			jScrollPane.setBorder(BorderFactory.createRaisedBevelBorder());
			jScrollPane.setOpaque(false);
			jScrollPane.getViewport().setOpaque(false);
			mainTArea.setText(xmle.toString());
			mainTArea.setCaretPosition(0);
			jPanel4.add(jScrollPane);
		}
		jButton2 = new JButton();
		jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
		jButton2.addActionListener(this);
		jButton3 = new JButton();
		jButton3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
		jButton3.addActionListener(this);
		jButton0 = new JButton();
		jButton0.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE"));
		jButton0.addActionListener(this);
		jPanel3.add(jButton2);
		// Button order is OK, Delete, Cancel, with Delete only when the flag is still set.
		if (delete) jPanel3.add(jButton0);
		jPanel3.add(jButton3);
		JPanel con = (JPanel) getContentPane();
		setContentPane(con);
		Border border = new EmptyBorder(5, 10, 5, 10);
		con.setBorder(border);
		con.setLayout(new BorderLayout());
		if (jPanel1 != null) con.add(jPanel1, BorderLayout.NORTH);
		if (jPanel4 != null) con.add(jPanel4, BorderLayout.CENTER);
		con.add(jPanel3, BorderLayout.SOUTH);
		AbstractAction action;
		// Ctrl+Enter clicks OK and Escape clicks Cancel from any focused descendant of the content
		// pane; plain Enter stays with the text panes, where it inserts a line break.
		action = new AbstractAction("ENTER") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButton2.doClick();
			}
		};
		con.getActionMap().put("ENTER", action);
		action = new AbstractAction("ESC") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButton3.doClick();
			}
		};
		con.getActionMap().put("ESC", action);
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "ENTER");
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
		// The close box goes through closeDialog without touching status, so it reports -1 like
		// Cancel.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				closeDialog();
			}
		});
		// pack sizes the window from the preferred sizes set above; focus goes to the single text
		// pane when one exists.
		pack();
		if (mainTArea != null) mainTArea.requestFocusInWindow();
	}
	
	/**
	 * Hiding the modal dialog returns control to the code waiting in setVisible(true); dispose
	 * then frees the window.
	 */
	void closeDialog()
	{
		setVisible(false);
		dispose();
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Delete only sets status 0; the caller does the actual removal.
		if (e.getSource() == jButton0) {
			status = 0;
			closeDialog();
		} else if (e.getSource() == jButton2) {
			if (xmle instanceof XMLElement) {
				XMLElement x = (XMLElement) xmle;
				String xname = x.getName();
				// Walks label and field pairs: a label gives the attribute name and i++ moves to
				// the field after it; only editable fields give a value, so the read-only date is
				// never written.
				if (jPanel1 != null) {
					Component[] comps = jPanel1.getComponents();
					for (int i = 0; i < comps.length; i++) {
						String type = null, value = null;
						if (comps[i] instanceof JLabel) {
							JLabel lab = (JLabel) comps[i];
							type = lab.getName();
							i++;
						}
						if (comps[i] instanceof JTextField) {
							JTextField field = (JTextField) comps[i];
							if (field.isEditable()) value = field.getText();
						} else if (comps[i] instanceof JComboBox) {
							JComboBox field = (JComboBox) comps[i];
							value = (String) field.getSelectedItem();
						}
						if (type != null && value != null) x.setAttribute(type, value);
					}
				}
				// mainTArea exists only for single-text elements; their whole pane text replaces
				// content index 0.
				if (mainTArea != null) {
					if (xname.equals("prop") || xname.equals("note") || xname.equals("target") || xname.equals("mq:comment")
							|| xname.equals("Comment") || xname.equals("comment") || xname.equals("gs4tr:note")) {
						String con = mainTArea.getText();
						x.setContent(0, con);
					}
				} else {
					// Each editable variant pane writes into its own segment element; empty text
					// is ignored, so clearing a pane keeps the old segment.
					if (jtextAreas != null) {
						for (int j = 0; j < jtextAreas.length; j++) {
							JTextPane area = jtextAreas[j];
							if (area != null && area.isEditable()) {
								XMLElement xml = (XMLElement) area.getClientProperty("xml");
								String text = area.getText();
								if (text.length() > 0) xml.setContent(0, text);
							}
						}
					}
					if (jtextAreasNotes != null) {
						for (int j = 0; j < jtextAreasNotes.length; j++) {
							JTextPane area = jtextAreasNotes[j];
							if (area.isEditable()) {
								XMLElement xml = (XMLElement) area.getClientProperty("xml");
								String text = area.getText();
								if (text.length() > 0) xml.setContent(0, text);
							}
						}
					}
					if (jfieldProperties != null) {
						for (int j = 0; j < jfieldProperties.length; j++) {
							JTextField field = jfieldProperties[j];
							if (field != null && field.isEditable()) {
								XMLElement xml = (XMLElement) field.getClientProperty("xml");
								// Property values are trimmed first, so a blank or whitespace-only
								// value leaves the property unchanged.
								String text = field.getText().trim();
								if (text.length() > 0) xml.setContent(0, text);
							}
						}
					}
				}
			} else if (xmle instanceof StringBuffer) {
				// The buffer is cleared and refilled so the caller's own buffer object holds the
				// edited text.
				StringBuffer buffer = (StringBuffer) xmle;
				buffer.setLength(0);
				buffer.append(mainTArea.getText());
			}
			// OK reports 1 even when nothing was changed.
			status = 1;
			closeDialog();
		} else if (e.getSource() == jButton3) {
			status = -1;
			closeDialog();
		}
	}
	
	/**
	 * Adds one entry per child to menu: element children become submenus filled only when opened,
	 * and text children become edit items whose label shows the text.
	 */
	private void setXMLMenu(final XMLElement parent, List elements, final JMenu menu)
	{
		if (elements != null) {
			for (Iterator i = elements.iterator(); i.hasNext();) {
				Object o = i.next();
				if (o instanceof XMLElement) {
					XMLElement elem = (XMLElement) o;
					JMenu emenu = new JMenu(elem.getName().toUpperCase());
					menu.add(emenu);
					emenu.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent e) {
							JMenu menu = (JMenu) e.getItem();
							// Submenu content is rebuilt on each selection and removed on
							// deselection, so reopening reflects removals and edits made
							// meanwhile; the recursion adds the element's own children below a
							// separator.
							if (e.getStateChange() == ItemEvent.SELECTED) {
								AbstractAction editAction = new AbstractAction
									(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT ELEMENT")) {
									@Override
									public void actionPerformed(ActionEvent a) {
										int st = showXMLElement(elem);
										// Status 0 removes the element from parent; status 1
										// stores it back at the index found by identity, which
										// does nothing if it is no longer there.
										if (st == 0) parent.removeChild(elem);
										else if (st == 1) {
											int cur = indexOfSame(parent.getChildren(), elem);
											if (cur >= 0) parent.setContent(cur, elem);
										}
									}
								};
								JMenuItem item = new JMenuItem(editAction);
								menu.add(item);
								List elems = elem.getChildren();
								if (elems != null) {
									menu.addSeparator();
									setXMLMenu(elem, elems, menu);
								}
							} else if (e.getStateChange() == ItemEvent.DESELECTED) {
								menu.removeAll();
							}
						}
					});
				} else if (o instanceof String) {
					// Text is edited through a StringBuffer copy; entry holds the exact String
					// object now in parent so indexOfSame can find it by identity.
					final StringBuffer elem = new StringBuffer(o.toString());
					final Object[] entry = { o };
					AbstractAction editAction = new AbstractAction
						(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT TEXT")) {
						@Override
						public void actionPerformed(ActionEvent a) {
							int st = showXMLElement(elem);
							// Removal is by string value, so when several text entries are equal
							// the one removed may not be this one.
							if (st == 0) parent.removeChild(elem.toString());
							else if (st == 1) {
								// The new String replaces the old one at the same index and entry
								// is updated, so a second edit from this item still finds its
								// slot.
								int cur = indexOfSame(parent.getChildren(), entry[0]);
								if (cur >= 0) {
									String s = elem.toString();
									parent.setContent(cur, s);
									entry[0] = s;
								}
							}
						}
					};
					JMenuItem item = new JMenuItem(editAction);
					// Empty text keeps the action's default label; the HTML body width of 500
					// makes long text wrap.
					if (elem.length() > 0) {
						item.setText("<html><body width=500>" + elem.toString() + "</body></html>");
					}
					menu.add(item);
				}
			}
		}
	}
	
	/**
	 * Compares with ==, not equals, so equal text held in a different object does not match;
	 * returns -1 for a null list or no match.
	 */
	private static int indexOfSame(List list, Object o)
	{
		if (list == null) return -1;
		for (int k = 0; k < list.size(); k++) {
			if (list.get(k) == o) return k;
		}
		return -1;
	}
	
	/**
	 * Opens a nested modal editor on the same owner and blocks until it closes. It is centred on
	 * the owner: a frame at x 100 that is 1000 wide with a 400-wide dialog gives x = (1000 - 400)
	 * / 2 + 100 = 400.
	 */
	private int showXMLElement(Object elem)
	{
		XMLElementEditor dlg = new XMLElementEditor(topui, elem);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = topui.getSize();
		Point loc = topui.getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setVisible(true);
		return dlg.getStatus();
	}
	
	/**
	 * Meaningful only after the dialog has closed; before that it holds the initial -1.
	 */
	public int getStatus() { return status; }
}
