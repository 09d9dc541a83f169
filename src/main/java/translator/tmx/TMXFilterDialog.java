/*
 * Builds a modal dialog that gathers translation-memory filter settings and, on OK, passes each
 * chosen one to the Memory given to the constructor. The constructor lays out a property panel of
 * name-button and value-component pairs above a segment panel of checkboxes, a note field and a
 * regular-expression field. On OK, actionPerformed collects the property pairs through
 * getFilterProperties and calls a Memory setter only for inputs that are non-empty or checked.
 * Cancel, Escape and closing the window all go through cancel, which closes the dialog without
 * calling any Memory setter.
 */
package translator.tmx;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import translator.AppPreferences;
import translator.MainView;
import translator.Project;
import translator.ui.GridPanel;

public class TMXFilterDialog extends JDialog implements ActionListener
{
	/**
	 * Each checkbox matches one boolean setter called in actionPerformed. The labels are read from
	 * the translator/Bundle resource for the user's locale when the dialog object is created,
	 * before the constructor body runs.
	 */
	private JCheckBox langFilter = new JCheckBox(ResourceBundle.getBundle(
        "translator/Bundle", AppPreferences.getUserLocale()).getString("FILTER LANGUAGES"));
	private JCheckBox identFilter = new JCheckBox(ResourceBundle.getBundle(
        "translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE SOURCE=TARGET"));
	private JCheckBox emptySegFilter = new JCheckBox(ResourceBundle.getBundle(
        "translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE EMPTY SEGMENTS"));
	private JCheckBox internalTagsFilter = new JCheckBox(ResourceBundle.getBundle(
        "translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE INTERNAL TAGS"));
	private JCheckBox foreignCodesFilter = new JCheckBox(ResourceBundle.getBundle(
        "translator/Bundle", AppPreferences.getUserLocale()).getString("CLEAN FOREIGN CODES"));
    private JButton okButton;
    private JButton cancelButton;
    /**
     * The note and regular-expression texts are passed to the memory unchanged. An empty field
     * sets no condition.
     */
    private JTextField regExpField = null;
    private JTextField noteField = null;
    /**
     * Receives conditions only when OK is pressed.
     */
    private Memory tm;
    private MainView parent;
    /**
     * A two-column grid whose children alternate between a name button and its value component.
     * getFilterProperties depends on that order.
     */
    private JPanel propsPanel;

    public TMXFilterDialog(JDialog owner, MainView parent, Memory tm, String title)
    {
        // The dialog is modal, so the owner is blocked until it is closed.
        super(owner, title, true);
        this.parent = parent;
        this.tm = tm;
        // The checkboxes are non-opaque, so the content pane's background shows behind them.
        langFilter.setOpaque(false);
        identFilter.setOpaque(false);
        emptySegFilter.setOpaque(false);
        internalTagsFilter.setOpaque(false);
        foreignCodesFilter.setOpaque(false);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayout(0, 2, 10, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(new EmptyBorder(new Insets(10, 2, 0, 2)));
        JPanel segmentPanel = new JPanel();
        segmentPanel.setOpaque(false);
        segmentPanel.setBorder(new TitledBorder(ResourceBundle.getBundle(
            "translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT FILTERS")));
        // The five checkboxes plus the blank label at the next step fill three full rows. This
        // keeps the note and regex label/field pairs in the left and right columns.
        segmentPanel.setLayout(new GridLayout(0, 2, 10, 3));
        segmentPanel.add(langFilter);
        segmentPanel.add(identFilter);
        segmentPanel.add(emptySegFilter);
        segmentPanel.add(internalTagsFilter);
        segmentPanel.add(foreignCodesFilter);
        segmentPanel.add(new JLabel());
        JLabel label = new JLabel(ResourceBundle.getBundle(
            "translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT NOTE:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        noteField = new JTextField();
        noteField.setMargin(new Insets(0, 2, 0, 0));
        // Fixes the width at 200 pixels and keeps the field's default height.
        noteField.setPreferredSize(new Dimension(200, noteField.getPreferredSize().height));
        segmentPanel.add(label);
        segmentPanel.add(noteField);
        label = new JLabel(ResourceBundle.getBundle(
            "translator/Bundle", AppPreferences.getUserLocale()).getString("REGULAR EXPRESSION")+":");
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        regExpField = new JTextField();
        regExpField.setMargin(new Insets(0, 2, 0, 0));
        regExpField.setPreferredSize(new Dimension(200, regExpField.getPreferredSize().height));
        segmentPanel.add(label);
        segmentPanel.add(regExpField);
        propsPanel = new JPanel();
        propsPanel.setOpaque(false);
        propsPanel.setBorder(new TitledBorder(ResourceBundle.getBundle(
            "translator/Bundle", AppPreferences.getUserLocale()).getString("PROPERTIES FILTER")));
        propsPanel.setLayout(new GridLayout(0, 2, 5, 5));
        // Only the keys are used, as an ordered set of property names. Insertion order sets the
        // order of the rows.
        LinkedHashMap segAttrs = new LinkedHashMap(4);
        // The preference is a semicolon-separated list, and empty entries are skipped. For
        // example, "Project;;Client" yields Project and Client.
        String at[] = AppPreferences.segmentAttributes.split(";");
        if(at != null)
        {
            for(int i=0; i<at.length; i++)
            {
                String string = at[i];
                if(string.length() > 0)
                {
                    segAttrs.put(string, "");
                }
            }
        }
        // Pads the list with defaults, at most up to four names. Because keys are unique, a
        // duplicate default adds nothing. For example, with only "Client" configured and no
        // database field column, the map goes from Client to Client (duplicate, size 1) to Client,
        // Property, giving two rows.
        if(segAttrs.size() < 1)
        {
            segAttrs.put("Project", "");
        }
        if(segAttrs.size() < 2 && AppPreferences.dbFieldCol.length() > 0)
        {
            segAttrs.put(AppPreferences.dbFieldCol, "");
        }
        if(segAttrs.size() < 3)
        {
            segAttrs.put("Client", "");
        }
        if(segAttrs.size() < 4)
        {
            segAttrs.put("Property", "");
        }
        Iterator it = segAttrs.keySet().iterator();
        while(it.hasNext())
        {
            String n = (String)it.next();
            JComboBox box = null;
            JTextField field = null;
            // A name equal to the database field column or client column, ignoring case, gets an
            // editable combo seeded from the project's list. Every other name gets a bold text
            // field.
            if(n.equalsIgnoreCase(AppPreferences.dbFieldCol))
            {
                java.util.List subjects = Project.getSubjectList();
                if(subjects != null && subjects.size() > 0)
                {
                    Object o[] = subjects.toArray();
                    box = new JComboBox(o);
                    box.setEditable(true);
                    // The blank entry at index 0 is selected, so this property adds nothing unless
                    // the user picks or types a value.
                    box.insertItemAt("", 0);
                    box.setSelectedIndex(0);
                }
                else
                {
                    box = new JComboBox();
                    box.setEditable(true);
                    box.insertItemAt("", 0);
                    box.setSelectedIndex(0);
                }
            }
            else if(n.equalsIgnoreCase(AppPreferences.dbClientCol))
            {
                java.util.List clients = Project.getClientList();
                if(clients != null && clients.size() > 0)
                {
                    Object o[] = clients.toArray();
                    box = new JComboBox(o);
                    box.setEditable(true);
                    box.insertItemAt("", 0);
                    box.setSelectedIndex(0);
                    
                }
                else
                {
                    box = new JComboBox();
                    box.setEditable(true);
                    box.insertItemAt("", 0);
                    box.setSelectedIndex(0);
                }
           }
            else
            {
                field = new JTextField();
                field.setCaretPosition(0);
                field.setMargin(new Insets(0, 2, 0, 0));
                field.setFont(field.getFont().deriveFont(Font.BOLD));
            }
            JButton jb = new JButton();
            // Only the first letter is capitalised, for display. The button's name keeps the raw
            // key, which becomes the property name. Keys are never empty here, so substring(0, 1)
            // is in range.
            String display = n.substring(0, 1).toUpperCase() + n.substring(1);
            jb.setText(display);
            jb.setName(n);
            jb.setToolTipText(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SET A PROPERTY NAME"));
            jb.setHorizontalAlignment(SwingConstants.LEFT);
            // Clicking the button renames the property. The prompt starts with the current name,
            // and cancelling (null) or entering nothing leaves the name unchanged. The new name is
            // stored as the button's name, where getFilterProperties reads it.
            jb.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    JButton button = (JButton)e.getSource();
                    String org = button.getName();
                    String n = JOptionPane.showInputDialog(ResourceBundle.getBundle(
                            "translator/Bundle", AppPreferences.getUserLocale()).getString("SET A PROPERTY NAME:"), org);
                    if(n != null && n.length() > 0)
                    {
                        String display = n.substring(0, 1).toUpperCase() + n.substring(1);
                        button.setText(display);
                        button.setName(n);
                    }
                }
            });
            // Adds the button first and then its value component, so each pair fills one grid row
            // in the order getFilterProperties expects.
            propsPanel.add(jb);
            if(field != null)
            {
                propsPanel.add(field);
            }
            else
            {
                propsPanel.add(box);
            }
        }
        setResizable(false);
        okButton = new JButton();
        okButton.setText(ResourceBundle.getBundle(
            "translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        okButton.addActionListener(this);
        cancelButton = new JButton();
        cancelButton.setText(ResourceBundle.getBundle(
            "translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        cancelButton.addActionListener(this);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        JPanel con = new GridPanel();
        setContentPane(con);
        Border border = new EmptyBorder(10, 20, 10, 20);
        con.setBorder(border);
        con.setLayout(new BorderLayout());
        con.add(segmentPanel, BorderLayout.CENTER);
        // The property filters sit at the top, the segment filters in the centre and the buttons
        // at the bottom.
        con.add(propsPanel, BorderLayout.NORTH);
        con.add(buttonPanel, BorderLayout.SOUTH);
        // Enter and Escape are bound while any component in the dialog has focus. They click OK or
        // Cancel, so the keys take the same path as the mouse.
        con.getActionMap().put("ENTER", new AbstractAction("ENTER")
        {
            public void actionPerformed(ActionEvent evt)
            {
                okButton.doClick();
            }
        });
        con.getActionMap().put("ESC", new AbstractAction("ESC")
        {
            public void actionPerformed(ActionEvent evt)
            {
                cancelButton.doClick();
            }
        });
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        // Closing the window goes through cancel, so no condition is applied.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                cancel();
            }
        });
        pack();
    }
    
    /**
     * Hides the dialog before releasing its window resources.
     */
    void closeDialog()
    {
        setVisible(false);
        dispose();
    }

    void cancel()
    {
        closeDialog();
    }
    
    /**
     * On OK each condition is set only when given. An unchecked box makes no call at all rather
     * than passing false. Any source other than the OK button is treated as cancel.
     */
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == okButton)
        {
            Map props = getFilterProperties();
            // An empty map means no property pair had both a name and a value, so no property
            // condition is set.
            if(!props.isEmpty())
            {
                tm.setPropertiesCondition(props);
            }
            String note = noteField.getText();
            if(note.length() > 0)
            {
                tm.setNoteCondition(note);
            }
            String reg = regExpField.getText();
            if(reg.length() > 0)
            {
                tm.setRegExpCondition(reg);
            }
            if(langFilter.isSelected())
            {
                tm.setLangFilter(true);
            }
            if(identFilter.isSelected())
            {
                tm.setIdenticalFilter(true);
            }
            if(emptySegFilter.isSelected())
            {
                tm.setEmptySegmentFilter(true);
            }
            if(internalTagsFilter.isSelected())
            {
                tm.setInternalTagsFilter(true);
            }
            if(foreignCodesFilter.isSelected())
            {
                tm.setForeignCodesFilter(true);
            }
            closeDialog();
        }
        else
        {
            cancel();
        }
    }
    
    // The properties panel holds name buttons each followed by their value component.
   private Map getFilterProperties()
    {
        // Walks the panel in pairs: a button at index i and its value at i + 1, which the i++ then
        // skips. Names are trimmed and lowercased, and blank values are omitted. For example,
        // button name "Client" with text " Legal " gives {client=legal}.
        Map properties = new HashMap(4);
        Component comps[] = propsPanel.getComponents();
        for(int i=0; i<comps.length; i++)
        {
            Component component = comps[i];
            String name = null;
            String value = null;
            if(component instanceof JButton)
            {
                JButton but = (JButton)component;
                name = but.getName();
                if(name != null)
                {
                    name = name.trim();
                    // Relies on each button being directly followed by its value component, as the
                    // constructor adds them.
                    component = comps[i+1];
                    i++;
                    if(name.length() > 0)
                    {
                        if(component instanceof JTextField)
                        {
                            JTextField field = (JTextField)component;
                            value = field.getText().trim();
                            if(value.length() > 0)
	                        {
	                            properties.put(name.toLowerCase(), value.toLowerCase());
	                        }
                        }
                        else
                        {
                            if(component instanceof JComboBox)
                            {
	                            JComboBox box = (JComboBox)component;
	                            // For an editable combo, the selected item is the typed or chosen
	                            // text. Unlike text-field values, it is not trimmed, so a value of
	                            // spaces alone is kept.
	                            value = box.getSelectedItem().toString();
	                            if(value.length() > 0)
		                        {
	                        	properties.put(name.toLowerCase(), value.toLowerCase());
	                        }
                            }
                        }
                    }
                }
            }
        }
        return properties;
    }
}
