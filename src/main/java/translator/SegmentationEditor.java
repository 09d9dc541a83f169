/*
 * Builds a modal Swing dialog that edits one node of a segmentation rule tree, either an
 * XMLElement or a plain text StringBuffer. For an element it shows its attributes as label and
 * input rows, its text children and beforebreak or afterbreak children as editable fields, and its
 * other children as buttons that each open a nested SegmentationEditor through showXMLElement.
 * Delete, OK and Cancel set status to 0, 1 or -1 and close the dialog, and OK first copies the
 * edited fields back into the element or buffer. Because the dialog is modal, showXMLElement reads
 * getStatus right after setVisible returns and then removes, rewrites or appends the child in its
 * parent. setXMLMenu lays out the same tree as nested JMenus that are filled when selected and
 * emptied when deselected.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import translator.ui.UITools;

/**
 * SegmentationEditor
 * Dialog to edit an element of the segmentation rules or a text content
 */
public class SegmentationEditor extends JDialog implements ActionListener {

    /**
     * Frame that every nested editor is opened over and centred on; child dialogs get this same
     * owner, not the dialog that opened them.
     */
    private MainView owner;
    private JPanel elementsPanel;
    private JPanel attributesPanel;
    private JPanel buttonPanel;
    private JPanel textPanel;
    private JButton deleteButton;
    private JButton okButton;
    private JButton cancelButton;
    private JTextPane textArea;
    /**
     * Attribute map of the edited element; its iteration order fixes the order of the label and
     * input rows, which actionPerformed later walks in pairs.
     */
    private LinkedHashMap attr;
    /**
     * Result read by getStatus; it starts at -1 and only the three buttons change it, so closing
     * the window from its frame reports the same as Cancel.
     */
    private int status = -1;
    /**
     * Holds label and field rows for beforebreak, afterbreak and text children; it is created on
     * first need and stays null when the element has none of those children.
     */
    private JPanel childrenPanel;
    /**
     * Element being edited when the dialog was opened on an XMLElement; it is null in text mode,
     * which is how actionPerformed tells the two modes apart.
     */
    private XMLElement parentXML;
    /**
     * Buffer being edited in text mode; OK rewrites its contents in place so a caller holding the
     * same buffer sees the new text.
     */
    private StringBuffer stringXML;
    /**
     * Child whose languagerulename is Default and that has no languagepattern attribute, found
     * while listing children; adding a new languagerule moves it back behind the new entry.
     */
    XMLElement defLangRule;
    /**
     * Child whose languagerulename is Default and that has a languagepattern attribute; adding a
     * new languagemap moves it back behind the new entry.
     */
    XMLElement defLangMap;

    /**
     * Accepts either an XMLElement or a StringBuffer; any other object yields a dialog with only
     * the buttons. The whole layout is built and packed here, but the dialog is not shown: callers
     * such as showXMLElement position it and call setVisible.
     */
    public SegmentationEditor(MainView owner, Object xmle) {

        //Dialog
        super(owner, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTATION EDITOR"), true);
        setResizable(false);
        this.owner = owner;

        //Buttons to delete, accept or cancel
        buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.setLayout(new GridLayout(1, 3, 5, 3));
        buttonPanel.setBorder(new EmptyBorder(new Insets(5, 5, 0, 5)));

        //On delete button!
        deleteButton = new JButton();
        deleteButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE"));
        deleteButton.addActionListener(this);

        // The Delete button is left out for body, maprules and languagerules elements, so those
        // containers can be edited but never reported as deleted; text buffers always get it.
        boolean delete = true;
        
        if(xmle instanceof XMLElement) {
            XMLElement exml = (XMLElement)xmle;
            String n = exml.getName();
            if(n.equals("body") || n.equals("maprules") || n.equals("languagerules")) {
                delete = false;
            }
        }

        // Scroll pane of child buttons; it is only created when the element has children and is
        // only placed in the dialog when no field panel or text panel was built.
        JScrollPane scroll = null;
        if (xmle instanceof XMLElement) {

            //XML Element
            parentXML = (XMLElement) xmle;
            List elements = parentXML.getChildren();
            int size = elements.size();
            // An element without children gets no button panel; the loop below then runs zero
            // times and only attribute rows, if any, are shown.
            if (size > 0) {
                
                if(parentXML.getName().equals("body")) {
                    parentXML.getChildren("maprules");
                    parentXML.getChildren("langrules");
                }
                elementsPanel = new JPanel();
                elementsPanel.setOpaque(false);
                elementsPanel.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
                elementsPanel.setLayout(new GridLayout(0, 1, 5, 5));
                scroll = new JScrollPane(elementsPanel);
                scroll.getVerticalScrollBar().setUnitIncrement(10);
                scroll.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
                // Up to ten children the scroll pane takes the size its buttons need; beyond ten
                // it is fixed at 800 by 400 pixels and scrolls, with a 10 pixel wheel step.
                if (size > 10) {
                    scroll.setPreferredSize(new Dimension(800, 400));
                }
            }
            
            // count numbers the children from 1, text children included, so the New button is
            // offered only when the very first child is a languagerule, languagemap or rule; rows
            // counts field rows for the compact grid.
            int count = 0;
            int rows = 0;
            Iterator it = elements.iterator();
            while (it.hasNext()) {

                count++;

                Object o = it.next();
                if (o instanceof XMLElement) {

                    XMLElement elem = (XMLElement) o;
                    String ename = elem.getName();

                    //Get the attribute to show 
                    String menuName = null;
                    // Named entries are labelled by their languagerulename; everything else falls
                    // back to the tag name, which the checks below turn into a rule label, a field
                    // row or a container title.
                    String att = elem.getAttribute("languagerulename");
                    if (att != null) {
                        // A Default entry with a languagepattern is remembered as the default map,
                        // one without as the default rule.
                        if(att.equals("Default")) {
                            if(elem.getAttribute("languagepattern") != null)
                                defLangMap = elem;
                            else
                                defLangRule = elem;
                        }
                        menuName = att;
                    }
                    else
                        menuName = elem.getName(); //Tag name instead
                    
                    // A rule button reads as the localized break or exception prefix, five spaces,
                    // then every beforebreak and afterbreak text joined with no separator. For
                    // break=no with before Mr\. and after \s the label is the EXCEPTION: text,
                    // five spaces, then Mr\.\s. A missing break attribute counts as a break.
                    if (menuName.equals("rule")) {
                        String br = elem.getAttribute("break");
                        if (br != null) {
                            if (br.equals("yes")) {
                                menuName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BREAK:") + "     ";
                            }
                            else if (br.equals("no")) {
                                menuName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXCEPTION:") + "     ";
                            }
                        }
                        else
                            menuName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BREAK:") + "     ";

                        // Only content index 0 of each pattern element is read; null content adds
                        // nothing to the label.
                        List list = elem.getChildren("beforebreak");
                        Iterator itt = list.iterator();
                        while( itt.hasNext() ) {
                            XMLElement before = (XMLElement) itt.next();
                            Object oo = before.getContent(0);
                            if(oo != null) {
                                String cont = oo.toString();
                                menuName += cont;
                            }
                        }

                        list = elem.getChildren("afterbreak");
                        Iterator itt1 = list.iterator();
                        while( itt1.hasNext() ) {
                            XMLElement after = (XMLElement) itt1.next();
                            Object oo = after.getContent(0);
                            if( oo != null) {
                                String cont = oo.toString();
                                menuName += cont;
                            }
                        }
                    }
                    //Before and after break patterns are edited in text fields
                    else if( menuName.equals("beforebreak") || menuName.equals("afterbreak")) {
                        
                        // beforebreak and afterbreak children become editable label and field rows
                        // instead of buttons, which is how a rule dialog shows its two patterns.
                        if( childrenPanel == null ) {
                            
                            childrenPanel = new JPanel(new SpringLayout());
                            childrenPanel.setOpaque(false);
                            childrenPanel.setBorder(new EmptyBorder(new Insets(5, 10, 10, 10)));
                        }

                        JLabel label = new JLabel(menuName + ":");
                        label.setHorizontalAlignment(JLabel.RIGHT);
                        JTextField field = new JTextField();
                        // Width is forced to 400 pixels while the height keeps the field's own
                        // preferred height.
                        field.setPreferredSize(new Dimension(400, field.getPreferredSize().height));
                        Object oo = elem.getContent(0);
                        if( oo !=  null) {
                            field.setText(oo.toString());
                            // The client property links the field back to its element so OK can
                            // write the text into content 0; a pattern with null content gets an
                            // empty field without that link, and OK does not save it.
                            field.putClientProperty("element", elem);
                        }
                        childrenPanel.add(label);
                        childrenPanel.add(field);
                        rows++;
                        // Clearing menuName stops the button step below from also adding a button
                        // for this pattern.
                        menuName = null;
                    }

                    //Adds the new button
                    boolean createNew = ((ename.equals("languagerule") || ename.equals("languagemap") || ename.equals("rule")) && count == 1); 
                    // Added to the panel before the first child's own button, so the New entry
                    // heads the list.
                    if( createNew ) {
                        
                        // The action builds a fresh element with the first child's tag, opens it
                        // in a nested editor and attaches it to parentXML only when that editor
                        // returns 1; Cancel or Delete there discards it.
                        JButton newItem = new JButton(new AbstractAction("New " + ename + "...") {

                            public void actionPerformed(ActionEvent event) {

                                // A new languagerule comes with one exception rule whose two
                                // patterns are empty, a new languagemap with empty pattern and
                                // rule name attributes, and a new rule with break=no and empty
                                // patterns, so each nested editor has fields to fill.
                                XMLElement nelem = new DefaultXMLElement();
                                nelem.setName(ename);
                                if (ename.equals("languagerule")) {
                                    nelem.setAttribute("languagerulename", "");
                                    XMLElement rule = new DefaultXMLElement();
                                    rule.setName("rule");
                                    rule.setAttribute("break", "no");
                                    XMLElement before = new DefaultXMLElement();
                                    before.setName("beforebreak");
                                    before.setContent(0, "");
                                    XMLElement after = new DefaultXMLElement();
                                    after.setName("afterbreak");
                                    after.setContent(0, "");
                                    rule.addChild(before);
                                    rule.addChild(after);
                                    nelem.addChild(rule);
                                }
                                else if (ename.equals("languagemap")) {
                                    nelem.setAttribute("languagepattern", "");
                                    nelem.setAttribute("languagerulename", "");
                                }
                                else if (ename.equals("rule")) {
                                    nelem.setAttribute("break", "no");
                                    XMLElement before = new DefaultXMLElement();
                                    before.setName("beforebreak");
                                    before.setContent(0, "");
                                    XMLElement after = new DefaultXMLElement();
                                    after.setName("afterbreak");
                                    after.setContent(0, "");
                                    nelem.addChild(before);
                                    nelem.addChild(after);
                                }
                                int st = showXMLElement(nelem);
                                if (st == 1) {
                                    // Maps and rules are appended, then the remembered Default
                                    // entry is removed and added again so it follows the new one;
                                    // plain rule elements are only appended.
                                    if(ename.equals("languagemap")) {
                                        parentXML.addChild(nelem);
                                        if(defLangMap != null) {
                                            //Set DefaultMap at the end of the maprules
                                            parentXML.removeChild(defLangMap);
                                            parentXML.addChild(defLangMap);
                                        }
                                    }
                                    else if(ename.equals("languagerule")) {
                                        parentXML.addChild(nelem);
                                        if(defLangRule != null) {
                                            //Put Default rule at the end
                                            parentXML.removeChild(defLangRule);
                                            parentXML.addChild(defLangRule);
                                        }
                                    }
                                    else
                                        parentXML.addChild(nelem);

                                    // The new button's label comes from the element as the nested
                                    // editor left it: its languagerulename for rules and maps,
                                    // else the break prefix without patterns for a rule, else the
                                    // tag name.
                                    String menuName = null;
                                    String att = nelem.getAttribute("languagerulename");
                                    if(att == null) {
                                        att = nelem.getAttribute("break");
                                        if (att != null) {
                                            if (att.equals("yes")) {
                                                att = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BREAK:") + "     ";
                                            } else if (att.equals("no")) {
                                                att = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXCEPTION:") + "     ";
                                            }
                                        }
                                    }
                                    if(att != null)
                                        menuName = att;
                                    else
                                        menuName = nelem.getName();
                                    // This button only acts on Delete, removing both the element
                                    // and the button; an OK from a later edit leaves its label as
                                    // it was.
                                    JButton button = new JButton(new AbstractAction(menuName) {

                                        public void actionPerformed(ActionEvent event) {
                                            JButton b = (JButton) event.getSource();
                                            int st = showXMLElement(nelem);
                                            if(st == 0) {
                                                parentXML.removeChild(nelem);
                                                elementsPanel.remove(b);
                                                elementsPanel.validate();
                                                elementsPanel.repaint();
                                            }
                                        }
                                    });
                                    button.setHorizontalAlignment(JButton.LEFT);
                                    elementsPanel.add(button);
                                    elementsPanel.validate();
                                    elementsPanel.repaint();
                                }
                            }
                        });
                        elementsPanel.add(newItem);
                    }

                    //Adds JButton to shown this element
                    if( menuName != null) {
                        // Container tags get readable titles, and labels longer than 100
                        // characters are cut: a 130 character label shows its first 100 characters
                        // followed by a space and three dots.
                        if( menuName.equals("maprules")) menuName = "Language maps";
                        else if(menuName.equals("languagerules")) menuName = "Language rules";

                        if(menuName.length() > 100)
                            menuName = menuName.substring(0, 100) + " ...";
                        // The handler works on elem, the child captured for this entry, and on b,
                        // the button that fired, so removal and relabelling touch only this entry.
                        JButton button = new JButton(new AbstractAction(menuName) {

                            public void actionPerformed(ActionEvent event) {
                                JButton b = (JButton) event.getSource();
                                // Delete removes the element from the parent and its button from
                                // the panel. OK writes it back at its current index and relabels
                                // rules.
                                int st = showXMLElement(elem);
                                if (st == 0) {
                                    parentXML.removeChild(elem);
                                    elementsPanel.remove(b);
                                    elementsPanel.validate();
                                    elementsPanel.repaint();
                                }
                                else if( st == 1) {
                                    // indexOf finds the element's current position, which can
                                    // change as other entries are deleted; -1 means it is no
                                    // longer a child and nothing is written.
                                    int cindex = parentXML.getChildren().indexOf(elem);
                                    if (cindex >= 0)
                                        parentXML.setContent(cindex, elem);

                                    //Change text if it's a rule
                                    String buttonName = elem.getName();
                                    // Only rule buttons are relabelled, using the same prefix and
                                    // pattern joining as the initial label; renaming a
                                    // languagerule or map keeps the old label on its button.
                                    if(buttonName.equals("rule")) {
                                        
                                        String buttonText = null;
                                        String br = elem.getAttribute("break");
                                        if( br != null) {
                                            if(br.equals("yes"))
                                                buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BREAK:") + "     ";
                                            else
                                            if(br.equals("no"))
                                                buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXCEPTION:") + "     ";
                                        }
                                        else
                                            buttonText = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BREAK:") + "     ";

                                        List list = elem.getChildren("beforebreak");
                                        Iterator itt = list.iterator();
                                        while( itt.hasNext() ) {
                                            XMLElement before = (XMLElement) itt.next();
                                            Object oo = before.getContent(0);
                                            if(oo != null) {
                                                String cont = oo.toString();
                                                buttonText += cont;
                                            }
                                        }

                                        list = elem.getChildren("afterbreak");
                                        Iterator itt2 = list.iterator();
                                        while( itt2.hasNext() ) {
                                             XMLElement after = (XMLElement) itt2.next();
                                             Object oo = after.getContent(0);
                                             if( oo != null) {
                                                 String cont = oo.toString();
                                                 buttonText += cont;
                                            }
                                        }
                                        if( buttonText != null) b.setText(buttonText);
                                    } //End changeButtonText
                                }
                            }
                        });
                        button.setHorizontalAlignment(JButton.LEFT);
                        elementsPanel.add(button);
                    } 
                } 
                else if (o instanceof String) {

                    // Text children of the element are shown as field rows labelled with the
                    // element's own tag name.
                    if(childrenPanel == null ) {
                        childrenPanel = new JPanel(new SpringLayout());
                        childrenPanel.setOpaque(false);
                        childrenPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
                    }

                    JLabel label = new JLabel(parentXML.getName() + ":");
                    label.setHorizontalAlignment(JLabel.RIGHT);
                    JTextField field = new JTextField();
                    field.setPreferredSize(new Dimension(200, 26));
                    if( o != null) {
                        field.setText(o.toString());
                        // The field is tied to parentXML, so OK writes its text into content 0 of
                        // the edited element itself.
                        field.putClientProperty("element",  parentXML);
                    }
                    childrenPanel.add(label);
                    childrenPanel.add(field);
                    rows++;
                }
            }

            // rows is passed with 2 as the column count, matching the label and field pairs added
            // above, so rows must be kept in step with every pair added.
            if( childrenPanel != null)
                UITools.makeCompactGrid(childrenPanel, rows, 2, 6, 6, 6, 6);
            
            //Attributes (like the name, empty, etc)
            attr = parentXML.getAttributes();
            int arows = 0;

            // Each attribute becomes a label whose component name is the key, followed by one
            // input; actionPerformed takes the attribute key from that label name when saving.
            if( attr != null) {
                
                attributesPanel = new JPanel(new SpringLayout());
                attributesPanel.setOpaque(false);
                attributesPanel.setBorder(new EmptyBorder(new Insets(5, 40, 5, 40)));
                Set keys = attr.keySet(); 
                Iterator i = keys.iterator();
                while (i.hasNext()) {
                    String lname = (String) i.next();
                    String value = (String) attr.get(lname);
                    JLabel label = new JLabel(lname + ":");
                    label.setName(lname);
                    label.setHorizontalAlignment(JLabel.RIGHT);
                    attributesPanel.add(label);
                    // break is limited to yes or no through a combo box; every other attribute
                    // gets a free, bold text field.
                    if( lname.equals("break")) {
                        String[] items = {"yes", "no"};
                        JComboBox box = new JComboBox(items);
                        // The combo shows the stored break value, and OK writes back whichever
                        // item is selected.
                        box.setSelectedItem(value);
                        attributesPanel.add(box);
                    }
                    else {
                        JTextField field = new JTextField(value);
                        // Caret at 0 keeps the start of long values in view.
                        field.setCaretPosition(0);
                        field.setMargin(new Insets(0, 2, 0, 0));
                        field.setFont(field.getFont().deriveFont(Font.BOLD));
                        field.setPreferredSize(new Dimension(200, field.getPreferredSize().height));
                        attributesPanel.add(field);
                    }
                    arows++;
                }
            }
            if( attributesPanel != null)
                UITools.makeCompactGrid(attributesPanel, arows, 2, 6, 6, 6, 6);
        }
        //String
        else if (xmle instanceof StringBuffer) {

            //String
            stringXML = (StringBuffer) xmle;
            // Text mode: a single text pane fills the dialog, using the preferred font name and
            // size in bold.
            textPanel = new JPanel();
            textPanel.setOpaque(false);
            textPanel.setLayout(new BorderLayout());
            textPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
            textArea = new JTextPane();
            textArea.setPreferredSize(new Dimension(400, 200));
            textArea.setFont(new Font(AppPreferences.fontname, Font.BOLD, AppPreferences.fontsize));
            // A background preference of 0 keeps the default look; otherwise background and
            // foreground are built from the stored RGB values and the caret takes the foreground
            // colour so it stays visible.
            if (AppPreferences.background != 0) {

                Color background = new Color(AppPreferences.background);
                Color foreground = new Color(AppPreferences.foreground);
                textArea.setCaretColor(foreground);
                textArea.setBackground(background);
                textArea.setForeground(foreground);
            }
            textArea.setMargin(new Insets(5, 5, 5, 5));
            JScrollPane textScroll = new JScrollPane(textArea);
            textArea.setText(xmle.toString());
            // Moving the caret to 0 after filling makes the pane open at the top of the text.
            textArea.setCaretPosition(0);
            textPanel.add(textScroll);
        }

        //OK and Cancel buttons
        okButton = new JButton();
        okButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        okButton.addActionListener(this);
        cancelButton = new JButton();
        cancelButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        cancelButton.addActionListener(this);

        //Add to the window
        if(delete) buttonPanel.add(deleteButton);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        //Main JPanel to hold compoenents
        JPanel con = new JPanel();
        // The content pane is replaced by a fresh panel so all parts share the 5 and 10 pixel
        // outer margins.
        setContentPane(con);
        Border border = new EmptyBorder(5, 10, 5, 10);
        con.setBorder(border);
        con.setLayout(new BorderLayout());
       
        // Attribute rows sit above the centre part.
        if( attributesPanel != null)
            con.add(attributesPanel, BorderLayout.NORTH);

        // Only one part fills the centre, chosen in this order: field rows, text pane, child
        // buttons. A rule therefore shows its pattern fields rather than its buttonless child
        // list.
        if(childrenPanel != null)
            con.add(childrenPanel, BorderLayout.CENTER);
        else if(textPanel != null)
            con.add(textPanel, BorderLayout.CENTER);
        else if(scroll != null)
            con.add(scroll, BorderLayout.CENTER);

        con.add(buttonPanel, BorderLayout.SOUTH);
        // Enter and Escape anywhere inside the dialog click OK or Cancel, so keyboard closing runs
        // the same actionPerformed path as the buttons.
        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            public void actionPerformed(ActionEvent evt) {
                okButton.doClick();
            }
        });
        con.getActionMap().put("ESC", new AbstractAction("ESC") {
            public void actionPerformed(ActionEvent evt) {
                cancelButton.doClick();
            }
        });
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        //Listens when window close
        addWindowListener(new WindowAdapter() {

            // Closing from the frame only hides and disposes the dialog; status keeps its value.
            public void windowClosing(WindowEvent evt) {
                closeDialog();
            }
        });
        // pack sizes the dialog from the preferred sizes set above; showXMLElement uses that
        // preferred size for centring.
        pack();
    }

    //Close the dialog
    void closeDialog() {

        // Hiding a modal dialog returns control to the code that called setVisible(true); after
        // dispose the status field can still be read.
        setVisible(false);
        dispose();
    }

    //Action listener
    public void actionPerformed(ActionEvent e) {

        //deleteButton pressed
        if (e.getSource() == deleteButton) {

            // Delete only reports 0; the caller removes the element from its parent.
            status = 0;
            closeDialog();
        }
        //okButton pressed
        else if (e.getSource() == okButton) {
        
            // Nothing is written before OK, so Cancel and Delete leave the element or buffer
            // untouched.
            if(parentXML != null) {
                
                if( attributesPanel != null) {
                    Component[] comps = attributesPanel.getComponents();
                    // Components alternate label, input; reading a label steps i on to its input,
                    // so each pair is handled in one pass with the key taken from the label's
                    // name.
                    for(int i = 0; i < comps.length; i++) {

                        String type = null;
                        String value = null;

                        if (comps[i] instanceof JLabel) {
                            JLabel lab = (JLabel) comps[i];
                            type = lab.getName();
                            i++; //Next is the textfield or comboBox
                        }
                        //Gets the value
                        if (comps[i] instanceof JTextField) {
                            JTextField field = (JTextField) comps[i];
                            value = field.getText();
                        }
                        else if (comps[i] instanceof JComboBox) {
                            JComboBox field = (JComboBox) comps[i];
                            value = (String) field.getSelectedItem();
                        }
                        // Pairs without a key or value are skipped, so they neither create nor
                        // clear an attribute.
                        if(type != null && value != null) {
                            parentXML.setAttribute(type, value);
                        }
                    }
                }

                if(childrenPanel != null) {
                    Component[] comps = childrenPanel.getComponents();
                    for(int i = 0; i < comps.length; i++) {
                        if (comps[i] instanceof JTextField) {
                            JTextField field = (JTextField) comps[i];
                            String value = field.getText();
                            // Only fields carrying an element link are saved; for a rule this
                            // writes each pattern back into content 0 of its beforebreak or
                            // afterbreak child.
                            XMLElement elem = (XMLElement) field.getClientProperty("element");
                            if(elem != null)
                                elem.setContent(0, value);
                        }
                    }
                }
            }
            else if( stringXML != null) {
                // The buffer is cleared and refilled rather than replaced, because the caller
                // keeps its own reference to it and reads the new text from there.
                stringXML.setLength(0);
                stringXML.append(textArea.getText());
            }

            //Save status
            status = 1;
            closeDialog();
        }
        //cancelButton pressed
        else if (e.getSource() == cancelButton) {
            
            // Cancel reports -1 so the caller changes nothing.
            status = -1;
            closeDialog();
        }
    }

    //To shown the menu to the user
    private void setXMLMenu(XMLElement parent, List elements, JMenu menu) {

        // Adds one submenu per element child and one item per text child to menu; a null list adds
        // nothing. Submenus are filled only when selected, so deep trees are walked one level at a
        // time.
        if (elements != null) {

            // index is the child's position in the list, text children included, and is captured
            // as eindex for writing edits back; count drives the overflow into further submenus.
            int index = 0;
            int count = 0;
            Iterator i = elements.iterator();
            while (i.hasNext()) {

                Object o = i.next();
                final int eindex = index;
                index++;
                count++;
                if (o instanceof XMLElement) {

                    final XMLElement elem = (XMLElement) o;

                    //Gets the attribute to shown
                    String menuName = null;
                    // Labelling and Default tracking work as in the constructor: languagerulename
                    // if present, else the tag name.
                    final String att = elem.getAttribute("languagerulename");
                    if (att != null) {
                        if(att.equals("Default")) {
                            if(elem.getAttribute("languagepattern") != null)
                                defLangMap = elem;
                            else
                                defLangRule = elem;
                        }
                        menuName = att;
                    }
                    else
                        menuName = elem.getName(); //Tag name instead

                    //Adds the "New ..." item before the first element
                    if (index == 1) {
                        // The New item is added before the first child only, and only when that
                        // child is a languagerule, languagemap or rule; here new patterns start
                        // with the localized SET A RULE HERE! text and the element is added only
                        // when its editor returns 1.
                        final String name = elem.getName();
                        if (name.equals("languagerule") || name.equals("languagemap") || name.equals("rule")) {
                            JMenuItem newItem = new JMenuItem(new AbstractAction("New " + name + "...") {

                                public void actionPerformed(ActionEvent event) {

                                    XMLElement nelem = new DefaultXMLElement();
                                    nelem.setName(name);
                                    if (name.equals("languagerule")) {
                                        nelem.setAttribute("languagerulename", "");
                                        XMLElement rule = new DefaultXMLElement();
                                        rule.setName("rule");
                                        rule.setAttribute("break", "no");
                                        XMLElement before = new DefaultXMLElement();
                                        before.setName("beforebreak");
                                        before.setContent(0, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET A RULE HERE!"));
                                        XMLElement after = new DefaultXMLElement();
                                        after.setName("afterbreak");
                                        after.setContent(0, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET A RULE HERE!"));
                                        rule.addChild(before);
                                        rule.addChild(after);
                                        nelem.addChild(rule);
                                    } else if (name.equals("languagemap")) {
                                        nelem.setAttribute("languagepattern", "");
                                        nelem.setAttribute("languagerulename", "");
                                    } else if (name.equals("rule")) {
                                        nelem.setAttribute("break", "no");
                                        XMLElement before = new DefaultXMLElement();
                                        before.setName("beforebreak");
                                        before.setContent(0, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET A RULE HERE!"));
                                        XMLElement after = new DefaultXMLElement();
                                        after.setName("afterbreak");
                                        after.setContent(0, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET A RULE HERE!"));
                                        nelem.addChild(before);
                                        nelem.addChild(after);
                                    }
                                    int st = showXMLElement(nelem);
                                    if (st == 1) {
                                        if(name.equals("languagemap")) {
                                            parent.addChild(nelem);
                                            if(defLangMap != null) {
                                                //Put Default map at the end
                                                parent.removeChild(defLangMap);
                                                parent.addChild(defLangMap);
                                            }
                                        }
                                        else if(name.equals("languagerule")) {
                                            parent.addChild(nelem);
                                            if(defLangRule != null) {
                                                //Put Default rule at the end
                                                parent.removeChild(defLangRule);
                                                parent.addChild(defLangRule);
                                            }
                                        }
                                        else
                                            parent.addChild(nelem);
                                    }
                                }
                            });
                            menu.add(newItem);
                        }
                    }
                    
                    //Rules are labelled with their break type and patterns
                    if (menuName.equals("rule")) {

                        // Unlike the button list, a rule without a break attribute keeps the plain
                        // label rule with no patterns appended.
                        String br = elem.getAttribute("break");
                        if (br != null) {
                            
                            if (br.equals("yes")) {
                                menuName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BREAK:") + "     ";
                            } else if (br.equals("no")) {
                                menuName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXCEPTION:") + "     ";
                            }
                        
                            //Adds the before and afterbreak to the rule
                            List list = elem.getChildren("beforebreak");
                            Iterator it = list.iterator();
                            while (it.hasNext()) {
                                XMLElement before = (XMLElement) it.next();
                                Object oo = before.getContent(0);
                                if (oo != null) {
                                    String cont = oo.toString();
                                    menuName += cont;
                                }
                            }

                            list = elem.getChildren("afterbreak");
                            Iterator it1 = list.iterator();
                            while (it1.hasNext()) {
                                XMLElement after = (XMLElement) it1.next();
                                Object oo = after.getContent(0);
                                if (oo != null) {
                                    String cont = oo.toString();
                                    menuName += cont;
                                }
                            }
                        }
                    }
                    
                    // With only element children the first menu holds 20 entries and each Next
                    // elements submenu then holds 21, because count restarts at 0 on the element
                    // that opens a new submenu. Text children raise count but never trigger the
                    // split.
                    if (count > 20) {
                        
                        count = 0;
                        JMenu nextMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEXT ELEMENTS..."));
                        menu.addSeparator();
                        menu.add(nextMenu);
                        // menu is reassigned, so every later entry, including the next overflow
                        // submenu, goes into the nested one.
                        menu = nextMenu;
                    }
                
                    // Each element's submenu starts empty and is filled by the listener below.
                    JMenu emenu = new JMenu(menuName);
                    menu.add(emenu);

                    //injects elements
                    emenu.addItemListener(new ItemListener() {

                        // On selection the submenu gets an Edit element item and, if the element
                        // has children, a separator and a recursive listing; deselection empties
                        // it, so the next opening rebuilds it from the current tree.
                        public void itemStateChanged(ItemEvent e) {

                            // getItem is the submenu whose selection changed, which is emenu
                            // itself.
                            JMenu menu = (JMenu) e.getItem();
                            if (e.getStateChange() == ItemEvent.SELECTED) {

                                JMenuItem editItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT ELEMENT")) {

                                        public void actionPerformed(ActionEvent event) {

                                            int st = showXMLElement(elem);
                                            if (st == 0) {
                                                parent.removeChild(elem);
                                            }
                                            else if (st == 1) {
                                                // eindex is the position when the parent menu was
                                                // filled, and the edited element is written back at
                                                // that index.
                                                parent.setContent(eindex, elem);
                                            }
                                        }
                                });
                                menu.add(editItem);
                                
                                List elems = elem.getChildren();
                                if (elems != null && elems.size() > 0) {

                                    menu.addSeparator();
                                    setXMLMenu(elem, elems, menu);
                                }
                            }
                            else if (e.getStateChange() == ItemEvent.DESELECTED) {
                                menu.removeAll();
                            }
                        }
                    });
                }
                //String content
                else if (o instanceof String) {

                    // A text child is edited through a StringBuffer copy, which the nested editor
                    // rewrites on OK; the new text is then stored at eindex, and Delete removes
                    // the child by its string value.
                    final StringBuffer elem = new StringBuffer(o.toString());
                    JMenuItem item = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET A RULE...")) {

                        public void actionPerformed(ActionEvent event) {

                            int st = showXMLElement(elem);
                            if (st == 0) {
                                parent.removeChild(elem.toString());
                            }
                            else if (st == 1) {
                                parent.setContent(eindex, elem.toString());
                            }
                        }
                    });
                    // Non-empty text replaces the SET A RULE... label with an HTML body 500 pixels
                    // wide, so long patterns wrap inside the menu instead of widening it.
                    if (elem.length() > 0) {
                        item.setText("<html><body width=500>" + elem.toString() + "</body></html>");
                    }
                    menu.add(item);
                }
            }
        }
    }

    //Shown an element and gets its status (0, -1, 1)
    private int showXMLElement(Object elem) {
        
        // Each nested editor is a new modal dialog over the main frame; setVisible blocks until it
        // closes, so getStatus then reports the button that closed it.
        SegmentationEditor dlg = new SegmentationEditor(owner, elem);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = owner.getSize();
        Point loc = owner.getLocation();
        // Centres the dialog on the owner frame: with a 1000 by 800 frame at (100, 50) and a 400
        // by 300 dialog, the location is (400, 300).
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        return dlg.getStatus();
    }

    //Gets the status of the closed dialog (0 delete, 1 ok, -1 cancel)
    public int getStatus() {

        // Only meaningful once the modal dialog has closed; before any button is pressed it is
        // still -1.
        return status;
    }
}
