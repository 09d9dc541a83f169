/*
 * A modal dialog that shows a translation memory's settings before it loads, and writes the user's
 * choices back to that memory and to the shared AppPreferences fields. The constructor reads each
 * value from the Memory and AppPreferences to fill the controls, then lays them out in titled
 * panels. The OK button copies every control into the Memory in actionPerformed and, for database
 * memories, may connect a term base chosen by table name. The Filter button opens TMXFilterDialog.
 * Cancel, Escape and closing the window all reach cancel(), which calls cancelLoad on the memory.
 */
package translator.tmx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import translator.AppPreferences;
import translator.LanguageCodes;
import translator.MainView;
import translator.TranslationUnitMap;
import translator.database.DatabaseView;
import translator.database.TermBase;
import translator.ui.GridPanel;

/**
 * Gets the settings for the current translation memory.
 */

public class TMXStartDialog extends JDialog implements ActionListener {
	/**
	 * Memory encoding; on OK its text is copied to tm.encoding as is, so an empty field stores an
	 * empty string.
	 */
	private JTextField jTextField0 = null;
	private JButton jButton1, jButton3, jButton4;
	/**
	 * combo1 and combo2 are the source and target languages, combo3 the matching type, combo4 the
	 * workflow mode and combo6 the priority; combo5 is created only for a database memory with a
	 * non-null name and otherwise stays null, which actionPerformed checks.
	 */
	private JComboBox combo1, combo2, combo3, combo4, combo5, combo6;
	/**
	 * The memory being configured; OK changes it in place rather than building a new one.
	 */
	private Memory tm;
	private MainView topui;
	private JCheckBox mbox;
	private JCheckBox tbox, termcheckbox, tagBox, robox, pretranslationbox;
	private JCheckBox memPrefixMatch;
	/**
	 * Index 0 is the fixed-length label and indices 1 to 9 hold Integer percentages, so the
	 * selected index, not the item, tells the two cases apart.
	 */
	private JComboBox memPrefixMatchAccuracy;
	private JComboBox memDuplicates;
	private JCheckBox casecheckbox;
	private JCheckBox greedyExactMatchingBox;
	private JTextField prefixLenghTextField = null;
	/**
	 * The recall-in-context box and hits field exist only when tm.fromDatabase is true; they stay
	 * null otherwise, and actionPerformed reads them only inside its database branch.
	 */
	private JCheckBox recallInContextBox;
	private JTextField recallInContextHitsField = null;

	/**
	 * Each control is prefilled from tm or AppPreferences before it is added, so opening the
	 * dialog and pressing OK writes back the same values, apart from controls that start at a
	 * fixed state.
	 */
	public TMXStartDialog(MainView owner, Memory tm, String title) {
		super(owner, title, true);
		this.tm = tm;
		this.topui = owner;

		memPrefixMatch = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("PREFIX MATCH") + " (%):");
		memPrefixMatch.setFont(memPrefixMatch.getFont().deriveFont(Font.BOLD));
		memPrefixMatch.setOpaque(false);
		memPrefixMatch.setSelected(tm.getPrefixMatch());

		// After the label is inserted at index 0 these become indices 1 to 9; a stored accuracy of
		// 30 selects index 3, and a stored 0 selects the fixed-length entry.
		Object[] prefixMatchAccuracy = {10, 20, 30, 40, 50, 60, 70, 80, 90};
		memPrefixMatchAccuracy = new JComboBox(prefixMatchAccuracy);
		memPrefixMatchAccuracy.insertItemAt(ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("FIXED LENGTH"), 0);
		if (AppPreferences.memPrefixAccuracy == 0)
			memPrefixMatchAccuracy.setSelectedIndex(0);
		else
			memPrefixMatchAccuracy.setSelectedItem(AppPreferences.memPrefixAccuracy);

		casecheckbox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("MATCH CASE"));
		casecheckbox.setFont(casecheckbox.getFont().deriveFont(Font.BOLD));
		casecheckbox.setOpaque(false);
		casecheckbox.setSelected(tm.getCaseMatch());

		greedyExactMatchingBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("GREEDY EXACT MATCHES"));
		greedyExactMatchingBox.setFont(greedyExactMatchingBox.getFont().deriveFont(Font.BOLD));
		greedyExactMatchingBox.setOpaque(false);
		greedyExactMatchingBox.setSelected(tm.isGreedyMatching());

		// Filled from the preference, not from the memory; OK parses it back into
		// AppPreferences.memPrefixLength only.
		prefixLenghTextField = new JTextField();
		prefixLenghTextField.setText("" + AppPreferences.memPrefixLength);
		prefixLenghTextField.setMargin(new Insets(0, 2, 0, 0));
		JLabel prefixLenghLabel = new JLabel(ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("MINIMAL PREFIX LENGTH") + ":");
		prefixLenghLabel.setFont(prefixLenghLabel.getFont().deriveFont(Font.BOLD));
		prefixLenghLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		// tm.getMatchType() is used directly as an index, so this order must match the memory's
		// match type numbering; an index outside 0 to 2 makes setSelectedIndex throw
		// IllegalArgumentException.
		String[] searchType = {ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("FUZZY & HITS"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()
		).getString("FUZZY"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("FUZZY WITHOUT WORD SEPARATOR")};
		combo3 = new JComboBox(searchType);
		combo3.setEditable(false);
		combo3.setSelectedIndex(tm.getMatchType());

		String[] translationType = {ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("AUTOMATIC"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("PRELIMINARY MEMORY MATCHING"), ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("MANUAL")};
		combo4 = new JComboBox(translationType);
		// The workflow mode is likewise an index into the three entries above.
		int transtype = tm.getWorkflowMode();
		combo4.setSelectedIndex(transtype);

		String[] duplicates = {ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("KEEP ALL DUPLICATES"), ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("KEEP NEWER DUPLICATES"),
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
						getString("KEEP OLDER DUPLICATES")};
		memDuplicates = new JComboBox(duplicates);
		memDuplicates.setEditable(false);
		// A mode of -1 falls back to index 1, the keep-newer entry.
		int d = tm.getDuplicatesMode();
		if (d != -1)
			memDuplicates.setSelectedIndex(d);
		else
			memDuplicates.setSelectedIndex(1);

		String[] priorities = {ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("LOW PRIORITY"), ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("MEDIUM PRIORITY"),
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
						getString("HIGH PRIORITY"), ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("KEEP OUT OF AUTO-ASSEMBLING")};
		combo6 = new JComboBox(priorities);
		combo6.setEditable(false);
		// The last entry stands for the stopped auto-assembling state rather than a priority, so
		// priorities 0 to 2 map onto the first three indices.
		if (tm.isAutoAssemblingStopped())
			combo6.setSelectedIndex(priorities.length - 1);
		else
			combo6.setSelectedIndex(tm.getPriority());

		JPanel jPanel1 = new JPanel();
		Border border = new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("OPTIONS"));
		jPanel1.setBorder(border);
		jPanel1.setOpaque(false);
		// Zero rows with two columns lets the grid grow, so components are added in label and
		// control pairs; the fifteen added here leave the greedy-matching box alone in the last
		// row.
		jPanel1.setLayout(new GridLayout(0, 2, 10, 5));

		JLabel mlabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("ENCODING:"));
		mlabel.setFont(mlabel.getFont().deriveFont(Font.BOLD));
		mlabel.setHorizontalAlignment(SwingConstants.RIGHT);
		jTextField0 = new JTextField();
		// A null encoding leaves the field empty.
		if (tm.encoding != null)
			jTextField0.setText(tm.encoding);
		jTextField0.setMargin(new Insets(0, 2, 0, 0));
		jTextField0.setPreferredSize(new Dimension(30, 24));
		jPanel1.add(mlabel);
		jPanel1.add(jTextField0);

		mlabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("PRIORITY") + ":");
		mlabel.setFont(mlabel.getFont().deriveFont(Font.BOLD));
		mlabel.setHorizontalAlignment(SwingConstants.RIGHT);
		jPanel1.add(mlabel);
		jPanel1.add(combo6);

		mlabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("WORKFLOW INTEGRATION:"));
		mlabel.setFont(mlabel.getFont().deriveFont(Font.BOLD));
		mlabel.setHorizontalAlignment(SwingConstants.RIGHT);
		jPanel1.add(mlabel);
		jPanel1.add(combo4);

		mlabel = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("MATCHING TYPE:"));
		mlabel.setFont(mlabel.getFont().deriveFont(Font.BOLD));
		mlabel.setHorizontalAlignment(SwingConstants.RIGHT);
		jPanel1.add(mlabel);
		jPanel1.add(combo3);

		jPanel1.add(prefixLenghLabel);
		jPanel1.add(prefixLenghTextField);
		jPanel1.add(memPrefixMatch);
		jPanel1.add(memPrefixMatchAccuracy);

		jPanel1.add(casecheckbox);
		jPanel1.add(memDuplicates);
		jPanel1.add(greedyExactMatchingBox);

		JPanel jPanel2 = new JPanel();
		jPanel2.setOpaque(false);
		jPanel2.setLayout(new BorderLayout());
		JPanel jPanel0 = new JPanel();
		jPanel0.setOpaque(false);
		jPanel0.setLayout(new GridLayout(0, 3, 10, 0));
		jPanel0.setBorder(new EmptyBorder(new Insets(10, 2, 0, 2)));

		JPanel jPanel4 = new JPanel();
		jPanel4.setOpaque(false);
		jPanel4.setBorder(new CompoundBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("LANGUAGE PAIR")), new EmptyBorder(new Insets(3, 3, 3, 3))));

		jPanel4.setLayout(new GridLayout(0, 2, 10, 5));
		String display = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("SOURCE-LANGUAGE:");
		JLabel slabel = new JLabel(display);
		// Hover feedback: a red bar on the left on entry, blue while pressed, removed on exit.
		slabel.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				JLabel label = (JLabel) e.getSource();
				label.setBorder(BorderFactory.createMatteBorder(0, 4, 0, 0, Color.RED));
			}

			public void mouseExited(MouseEvent e) {
				JLabel label = (JLabel) e.getSource();
				label.setBorder(BorderFactory.createEmptyBorder());
			}

			public void mousePressed(MouseEvent e) {
				JLabel label = (JLabel) e.getSource();
				label.setBorder(BorderFactory.createMatteBorder(0, 4, 0, 0, Color.BLUE));
			}
		});
		slabel.setHorizontalAlignment(SwingConstants.RIGHT);
		slabel.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("CLICK HERE TO SWITCH LANGUAGES"));
		// Clicking swaps the two language selections; combo1 and combo2 are created further down,
		// and the listener reads the fields only at click time, so the order is fine once
		// construction ends. Nothing happens if either selection is null.
		slabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				String src = (String) combo1.getSelectedItem();
				String trg = (String) combo2.getSelectedItem();
				if (src != null && trg != null) {
					combo1.setSelectedItem(trg);
					combo2.setSelectedItem(src);
				}
			}
		});
		slabel.setFont(slabel.getFont().deriveFont(Font.BOLD));
		display = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("TARGET-LANGUAGE:");
		JLabel tlabel = new JLabel(display);
		tlabel.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				JLabel label = (JLabel) e.getSource();
				label.setBorder(BorderFactory.createMatteBorder(0, 4, 0, 0, Color.RED));
			}

			public void mouseExited(MouseEvent e) {
				JLabel label = (JLabel) e.getSource();
				label.setBorder(BorderFactory.createEmptyBorder());
			}

			public void mousePressed(MouseEvent e) {
				JLabel label = (JLabel) e.getSource();
				label.setBorder(BorderFactory.createMatteBorder(0, 4, 0, 0, Color.BLUE));
			}
		});
		tlabel.setHorizontalAlignment(SwingConstants.RIGHT);
		tlabel.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("CLICK HERE TO SWITCH LANGUAGES"));
		// Same swap as for the source label, so either label switches the pair.
		tlabel.addMouseListener(new MouseAdapter() {
								   public void mouseClicked(MouseEvent e) {
									    String src = (String) combo1.getSelectedItem();
									    String trg = (String) combo2.getSelectedItem();
									    if(src != null && trg != null) {
											combo1.setSelectedItem(trg);
											combo2.setSelectedItem(src);
									    }
								    }
							    });
		tlabel.setFont(tlabel.getFont().deriveFont(Font.BOLD));
		// When the memory's TMX is already parsed, its unit map supplies the languages actually
		// present, and those lists replace the full name list; the combo then starts on its first
		// entry.
		Vector slangs = null;
		Vector tlangs = null;
		TMX tmx = tm.getTMX();
		if (tmx != null) {
			TranslationUnitMap map = tmx.getTUMap();
			if (map != null) {
				slangs = map.getSourceLangs();
				tlangs = map.getTargetLangs();
			}
		}
		if (slangs != null && slangs.size() > 0) {
			combo1 = new JComboBox(slangs);
			combo1.setEditable(true);
		} else {
			// Otherwise the full list of language names is offered, preselecting the memory's code
			// as a display name. A code without a known name is put in as typed, which works
			// because the combo is editable. With no code, AppPreferences.fileSLang is used the
			// same way.
			String slang = tm.getSourceLangCode();
			combo1 = new JComboBox(LanguageCodes.getNames());
			combo1.setEditable(true);
			if (slang != null && slang.length() > 0) {
				String val = LanguageCodes.getName(slang);
				if (val != null)
					combo1.setSelectedItem(val);
				else
					combo1.setSelectedItem(slang);
			} else {
				String val = LanguageCodes.getName(AppPreferences.fileSLang);
				if (val != null)
					combo1.setSelectedItem(val);
				else
					combo1.setSelectedItem(AppPreferences.fileSLang);
			}
		}
		if (tlangs != null && tlangs.size() > 0) {
			combo2 = new JComboBox(tlangs);
			combo2.setEditable(true);
		} else {
			combo2 = new JComboBox(LanguageCodes.getNames());
			combo2.setEditable(true);
			// Same fallback chain as the source side, using the target code and
			// AppPreferences.fileTLang.
			String tlang = tm.getTargetLangCode();
			if (tlang != null && tlang.length() > 0) {
				String val = LanguageCodes.getName(tlang);
				if (val != null)
					combo2.setSelectedItem(val);
				else
					combo2.setSelectedItem(tlang);
			} else {
				String val = LanguageCodes.getName(AppPreferences.fileTLang);
				if (val != null)
					combo2.setSelectedItem(val);
				else
					combo2.setSelectedItem(AppPreferences.fileTLang);
			}
		}
		mbox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("SEGMENTS MEMORY"));
		mbox.setOpaque(false);
		mbox.setFont(mbox.getFont().deriveFont(Font.BOLD));
		tbox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("FRAGMENTS MEMORY"));
		tbox.setOpaque(false);
		tbox.setFont(tbox.getFont().deriveFont(Font.BOLD));
		tagBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("PROCESSING TAGS"));
		tagBox.setOpaque(false);
		// tagBox and termcheckbox take their bold font from tbox, which gives the same result
		// since all three are plain checkboxes.
		tagBox.setFont(tbox.getFont().deriveFont(Font.BOLD));
		termcheckbox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("FRAGMENTS CONSISTENCY CHECK"));
		termcheckbox.setOpaque(false);
		termcheckbox.setFont(tbox.getFont().deriveFont(Font.BOLD));
		robox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("READ ONLY"));
		robox.setOpaque(false);
		robox.setFont(robox.getFont().deriveFont(Font.BOLD));
		pretranslationbox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("PRELIMINARY MEMORY MATCHING ONLY"));
		pretranslationbox.setOpaque(false);
		pretranslationbox.setFont(pretranslationbox.getFont().deriveFont(Font.BOLD));
		pretranslationbox.setSelected(tm.isPretranslateOnly());
		mbox.setSelected(tm.getSegmentsMode());
		tbox.setSelected(tm.getTermsMode());
		tagBox.setSelected(tm.hasTagPostions());
		// A database memory is always shown as read-only; other memories show their own read-only
		// flag.
		if(tm.isReadOnly())
			robox.setSelected(true);
		else
			robox.setSelected(tm.fromDatabase);
		JPanel jPanel5 = new JPanel();
		jPanel5.setOpaque(false);
		border = new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("MEMORY TYPE"));
		jPanel5.setBorder(border);
		jPanel5.setLayout(new GridLayout(3, 2, 5, 5));
		jPanel5.add(mbox);
		jPanel5.add(tbox);
		jPanel5.add(tagBox);
		jPanel5.add(termcheckbox);
		jPanel5.add(robox);
		jPanel5.add(pretranslationbox);

		setResizable(false);
		jButton1 = new JButton();
		jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
		jButton1.addActionListener(this);
		jButton3 = new JButton();
		jButton3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("CANCEL"));
		jButton3.addActionListener(this);
		jButton4 = new JButton();
		// Filtering is offered only before the TMX is loaded; once tm.getTMX() returns a value the
		// button is disabled.
		if (tmx != null)
			jButton4.setEnabled(false);
		jButton4.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
				getString("FILTER"));
		jButton4.addActionListener(this);
		JPanel jPanel3 = null;
		// The database panel is built only for database memories and is added to the north of the
		// content pane further down.
		if (tm.fromDatabase) {
			jPanel3 = new JPanel();
			jPanel3.setOpaque(false);
			jPanel3.setLayout(new GridLayout(0, 2, 10, 5));
			border = new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
					getString("DATABASE") + " - " + AppPreferences.database);
			jPanel3.setBorder(border);
			String tableName = tm.getName();
			if (tableName != null) {
				JLabel label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
						.getString("MEMORY TABLE:"));
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setHorizontalAlignment(SwingConstants.RIGHT);
				jPanel3.add(label);
				// The table names come from the main view's DatabaseView; an all-tables entry is
				// put at index 0 only when there is more than one table, so index 0 means all
				// tables only in that case.
				DatabaseView dv = topui.getDatabaseView();
				List list = dv.getTableNames();
				combo5 = new JComboBox(list.toArray());
				int lsize = list.size();
				if (lsize > 1) {
					String all = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
							getString("ALL TABLES");
					combo5.insertItemAt(all, 0);
				}
				jPanel3.add(combo5);

				// A term base that is already connected wins the preselection; otherwise the name
				// "Total Recall" selects index 0, which is the all-tables entry with several
				// tables or the only table with one.
				TermBase base = dv.getTermBase();
				if (base != null)
					combo5.setSelectedItem(base.getName());
				else if (tableName != null && tableName.length() > 0) {
					if (tableName.equals("Total Recall"))
						combo5.setSelectedIndex(0);
					else
						combo5.setSelectedItem(tableName);
				}
			}
			// Recall in context starts checked each time the dialog opens, with the hit count
			// taken from AppPreferences.
			recallInContextBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("RECALL IN CONTEXT (HITS PER WORD):"), true);
			recallInContextBox.setFont(recallInContextBox.getFont().deriveFont(Font.BOLD));
			recallInContextHitsField = new JTextField();
			recallInContextHitsField.setText("" + AppPreferences.recallInContextHits);
			recallInContextHitsField.setMargin(new Insets(0, 2, 0, 0));
			jPanel3.add(recallInContextBox);
			jPanel3.add(recallInContextHitsField);
		}
		jPanel4.add(slabel);
		jPanel4.add(combo1);
		jPanel4.add(tlabel);
		jPanel4.add(combo2);
		jPanel0.add(jButton1);
		jPanel0.add(jButton4);
		jPanel0.add(jButton3);
		jPanel2.add(jPanel5, BorderLayout.NORTH);
		jPanel2.add(jPanel4, BorderLayout.CENTER);
		jPanel2.add(jPanel1, BorderLayout.SOUTH);
		// The database panel goes north, memory type, language pair and options in the center, and
		// the three buttons south.
		JPanel con = new GridPanel();
		setContentPane(con);
		border = BorderFactory.createEmptyBorder(10, 20, 10, 20);
		con.setBorder(border);
		con.setLayout(new BorderLayout());
		if (tm.fromDatabase)
			con.add(jPanel3, BorderLayout.NORTH);
		con.add(jPanel2, BorderLayout.CENTER);
		con.add(jPanel0, BorderLayout.SOUTH);
		// Enter and Escape are bound on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
		// so they fire wherever focus sits inside the dialog; doClick sends them through
		// actionPerformed like real button presses.
		con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
			public void actionPerformed(ActionEvent evt) {
				jButton1.doClick();
			}
		});
		con.getActionMap().put("ESC", new AbstractAction("ESC") {
			public void actionPerformed(ActionEvent evt) {
				jButton3.doClick();
			}
		});
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

		// Closing the window counts as a cancel, so the memory's load is cancelled there too.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				cancel();
			}
		});
		// The dialog is sized once to its preferred size, since it is not resizable.
		pack();
	}

	/**
	 * Opens the filter dialog centred on the main window; with a frame 1000 wide at x 100 and a
	 * dialog 400 wide, x is (1000 - 400) / 2 + 100 = 400.
	 */
	void showStartDialog() {
		TMXFilterDialog dlg = new TMXFilterDialog(this, topui, tm, "Memory Filter");
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = topui.getSize();
		Point loc = topui.getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setVisible(true);
	}

	/**
	 * Hides and releases the dialog without touching the memory; OK and cancel both end here.
	 */
	void closeDialog() {
		setVisible(false);
		dispose();
	}

	/**
	 * Cancels loading the memory and closes the dialog.
	 */
	void cancel() {
		tm.cancelLoad();
		closeDialog();
	}

	/**
	 * Dispatches on the source: OK applies the settings, Filter opens the filter dialog, and any
	 * other source, including Cancel, cancels.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == jButton1) {
			tm.encoding = jTextField0.getText();
			// The language values are resolved to codes first because slang and tlang are reused
			// below when a term base is connected.
			String slang = (String) combo1.getSelectedItem();
			String tlang = (String) combo2.getSelectedItem();
			// getCode turns a display name back into a code; when it returns null the text is kept
			// as typed, so a code entered by hand is stored unchanged.
			String val = LanguageCodes.getCode(slang);
			if (val != null)
				slang = val;
			tm.setSourceLangCode(slang);
			val = LanguageCodes.getCode(tlang);
			if (val != null)
				tlang = val;
			tm.setTargetLangCode(tlang);
			// AppPreferences.userid must be non-null here; an empty id leaves the memory's user id
			// as it was.
			String id = AppPreferences.userid;
			if (id.length() > 0) {
				tm.setUserID(id);
			}
			AppPreferences.matchType = combo3.getSelectedIndex();
			tm.setMatchType(AppPreferences.matchType);

			boolean prefixMatching = memPrefixMatch.isSelected();
			tm.setPrefixMatch(prefixMatching);
			// Index 0 stores 0 for fixed length, any other index stores its Integer, so choosing
			// 50 stores 50. The preference is always updated, but the memory gets the accuracy
			// only when prefix matching is checked.
			int ind = memPrefixMatchAccuracy.getSelectedIndex();
			if (ind == 0)
				AppPreferences.memPrefixAccuracy = 0;
			else
				AppPreferences.memPrefixAccuracy = (Integer) memPrefixMatchAccuracy.getSelectedItem();
			if (prefixMatching)
				tm.setPrefixAccuracy(AppPreferences.memPrefixAccuracy);

			try {
				// Text that does not parse as an integer leaves the previous preference in place;
				// the value goes to AppPreferences only, not to the memory.
				AppPreferences.memPrefixLength = Integer.parseInt(prefixLenghTextField.getText().trim());
			} catch (NumberFormatException ex) {
				// keep the previous minimal prefix length
			}
			tm.setCaseMatch(casecheckbox.isSelected());

			tm.setGreedyMatching(greedyExactMatchingBox.isSelected());

			// With four entries, index 3 stops auto-assembling and leaves the stored priority
			// untouched; indices 0 to 2 restart it if stopped and set that priority.
			int priority = combo6.getSelectedIndex();
			if (priority == combo6.getItemCount() - 1) {
				if (!tm.isAutoAssemblingStopped())
					tm.stopAutoassembling(true);
			} else {
				if (tm.isAutoAssemblingStopped())
					tm.stopAutoassembling(false);
				tm.setPriority(priority);
			}
			int translationType = combo4.getSelectedIndex();
			tm.setWorkflowMode(translationType);
			tm.setTermsMode(tbox.isSelected());
			tm.setTermsCheck(termcheckbox.isSelected());
			tm.setSegmentsMode(mbox.isSelected());
			tm.setReadOnly(robox.isSelected());
			tm.setPretranslateOnly(pretranslationbox.isSelected());
			tm.setWithTagPositions(tagBox.isSelected());
			// The duplicates index is saved both as the preference and on the memory.
			int intDup = memDuplicates.getSelectedIndex();
			AppPreferences.duplicatesType = intDup;
			tm.setDuplicatesMode(intDup);
			tm.resetParserOptions(); // end of memory creation parameters

			if (tm.fromDatabase) {
				if (combo5 != null) {
					// Only a selected table name starts the term base step; a null selection skips
					// it.
					String baseName = (String) combo5.getSelectedItem();
					if (baseName != null) {
						DatabaseView dv = topui.getDatabaseView();
						TermBase base = dv.getTermBase();
						// An already connected base is reused when its name matches the selection
						// ignoring case; otherwise base is cleared so a new connection is made.
						if (base != null) {
							String name = base.getName();
							if (name.equalsIgnoreCase(baseName))
								tm.setTable(base);
							else
								base = null;
						}
						if (base == null) { // either not yet set or different
							int csize = combo5.getItemCount();
							// Index 0 means all tables only when the list holds more than one
							// entry; that choice maps to the name "Total Recall" and forces recall
							// in context on.
							if (csize > 1) {
								int i = combo5.getSelectedIndex();
								if (i == 0) { // all tables
									baseName = "Total Recall";
									if (!recallInContextBox.isSelected())
										recallInContextBox.setSelected(true);
								}
							}
							// A null result leaves the memory's table as it was, and the dialog
							// still closes.
							base = dv.connectToTermBase(baseName, slang, tlang);
							if (base != null) {
								base.setMainView(topui);
								tm.setTable(base);
							}
						}
					}
				}
				// A hit count that does not parse falls back to the stored preference, and the
				// value used is saved back; an unchecked box passes -1 to the memory.
				if (recallInContextBox.isSelected()) {
					String s = recallInContextHitsField.getText().trim();
					int i;
					try {
						i = Integer.parseInt(s);
					} catch (NumberFormatException ex) {
						i = AppPreferences.recallInContextHits;
					}
					AppPreferences.recallInContextHits = i;
					tm.setRecallInContext(i);
				} else {
					int i = -1;
					tm.setRecallInContext(i); // -1 when the box is unchecked
				}
			}
			// The dialog closes after every OK, whether or not a term base was connected.
			closeDialog();
		} else if (e.getSource() == jButton4) {
			showStartDialog();
		} else
			cancel();
	}
}
