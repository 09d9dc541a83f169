/*
 * Builds a main-view tab that lists the tracked insertions and deletions of the current
 * translation unit. The table is bound to a static observable list, so addChange and clear update
 * it directly. Selecting a row highlights that change in the target pane. Accept and reject
 * actions fetch the open project's XLIFF, rewrite the unit's target element tree through
 * replaceInElement and reopen the current unit, then select the first remaining change or, with Go
 * ticked, advance. manageTUChanges applies the same rewrite to every marked change under an
 * element without the table, and closeResource undoes the constructor's setup and removes the tab.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;

import translator.ui.GridPanel;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

public class TrackingChanges extends DefaultResource {

    /**
     * Main window; supplies the target pane and target view, tab view, project view, match board
     * and the panel colour used here.
     */
    private MainView topui;
    private JToolBar bar;
    private JButton buttonAccept;
    private JButton buttonReject;
    private JButton buttonAcceptAll;
    private JButton buttonRejectAll;
    private JCheckBox nextSegmentBox;
    private JCheckBox recordBox;
    private JCheckBox translateBox;
    private JScrollPane masterScrollPane;
    private JTable masterTable;
    private BindingGroup bindingGroup;
    /**
     * Static, so every instance shares one list; createTable replaces it with a fresh observable
     * list each time a TrackingChanges is built. Table rows map one-to-one to its indices because
     * no row sorter is installed.
     */
    private static List<TrackedChange> changes;
    /**
     * Localized tab title, kept because closeResource removes the tab by this name.
     */
    private String name;
    private GridPanel panel;

    /**
     * Target protection is switched on here and switched off again in closeResource; panel must
     * exist before the two builders run because both add to it.
     */
    public TrackingChanges(MainView topui) {

        this.topui = topui;
        
        panel = new GridPanel();
        topui.getTargetView().setTargetProtection(true);

        // An alpha of -1 means no transparency; any other value gives a see-through gridded panel
        // whose background keeps the preference colour's RGB but with alpha 0.
        if(AppPreferences.alpha != -1) {
            panel.setOpaque(false);
            panel.setGrid(true);
            panel.setTransparent(true);
            Color c = new Color(AppPreferences.background);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), 0);
            panel.setBackground(color);
        } else {
            panel.setOpaque(true);
            panel.setGrid(AppPreferences.backGrid);
            // A background preference of 0 leaves the default colour in place.
            if(AppPreferences.background != 0) {
                panel.setBackground(new Color(AppPreferences.background));
            }
        }

        // Insets the content 10 pixels at the sides and 5 at the bottom.
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
        panel.setLayout(new java.awt.BorderLayout());
        
        // The toolbar is placed SOUTH and the table CENTER of the BorderLayout set just above.
        createToolBar();
        createTable();

        name = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHANGES");
        // Registers this object with the tab view under the localized title.
        topui.getTabView().addTab(this, name, panel);
    }

    /**
     * Turns change recording in the target view on or off; called by the Record box with the new
     * preference value.
     */
    public void track(boolean track) {
        topui.getTargetView().trackChanges(track);
    }

    private void createToolBar() {
        bar = new JToolBar();
        bar.setFloatable(false);
        
        if(AppPreferences.alpha != -1) {
            bar.setOpaque(false);
        } else {
            bar.setOpaque(true);
        }
        // A tbackground2 of 0 leaves the bar and control backgrounds at their defaults; otherwise
        // the bar uses the main panel colour, darkened by a factor of 0.92 when the grid
        // background is on.
        if(AppPreferences.tbackground2 != 0) {
        
            if(!AppPreferences.backGrid) {
                bar.setBackground(topui.getMainPanelBackgroundColor());
            } else {
                bar.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.92));
            }
        }

        buttonAccept = new JButton();
        buttonAccept.setOpaque(false);
        // Every toolbar control gets the same empty border: borderSize top and bottom and twice
        // that left and right, e.g. 3 gives 3, 6, 3, 6.
        buttonAccept.setBorder(BorderFactory.createEmptyBorder(
                AppPreferences.borderSize, (2*AppPreferences.borderSize),
                AppPreferences.borderSize, (2*AppPreferences.borderSize)));
        buttonAccept.setForeground(new Color(AppPreferences.toolBarsForeground));
        if(AppPreferences.tbackground2 != 0) {
            buttonAccept.setBackground(topui.getMainPanelBackgroundColor());
        }
        buttonAccept.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACCEPT"));
        buttonAccept.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACCEPT THE SELECTED CHANGE"));
        buttonAccept.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TrackingChanges.this.acceptChange();
            }
        });

        buttonReject = new JButton();
        buttonReject.setOpaque(false);
        buttonReject.setBorder(BorderFactory.createEmptyBorder(
                AppPreferences.borderSize, (2*AppPreferences.borderSize),
                AppPreferences.borderSize, (2*AppPreferences.borderSize)));
        buttonReject.setForeground(new Color(AppPreferences.toolBarsForeground));
        if(AppPreferences.tbackground2 != 0) {
            buttonReject.setBackground(topui.getMainPanelBackgroundColor());
        }
        buttonReject.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REJECT"));
        buttonReject.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REJECT THE SELECTED CHANGE"));
        buttonReject.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TrackingChanges.this.rejectChange();
            }
        });

        buttonAcceptAll = new JButton();
        buttonAcceptAll.setOpaque(false);
        buttonAcceptAll.setBorder(BorderFactory.createEmptyBorder(
                AppPreferences.borderSize, (2*AppPreferences.borderSize),
                AppPreferences.borderSize, (2*AppPreferences.borderSize)));
        buttonAcceptAll.setForeground(new Color(AppPreferences.toolBarsForeground));
        if(AppPreferences.tbackground2 != 0) {
            buttonAcceptAll.setBackground(topui.getMainPanelBackgroundColor());
        }
        buttonAcceptAll.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACCEPT ALL"));
        // The tooltip appends the user's configured shortcut for this action in parentheses.
        buttonAcceptAll.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACCEPT ALL CHANGES IN THE CURRENT SEGMENT") + " ("
                + Options.getShortcutComboString("k118") + ")");
        buttonAcceptAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TrackingChanges.this.acceptAllChanges();
            }
        });

        buttonRejectAll = new JButton();
        buttonRejectAll.setOpaque(false);
        buttonRejectAll.setBorder(BorderFactory.createEmptyBorder(
                AppPreferences.borderSize, (2*AppPreferences.borderSize),
                AppPreferences.borderSize, (2*AppPreferences.borderSize)));
        buttonRejectAll.setForeground(new Color(AppPreferences.toolBarsForeground));
        if(AppPreferences.tbackground2 != 0) {
            buttonRejectAll.setBackground(topui.getMainPanelBackgroundColor());
        }
        buttonRejectAll.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REJECT ALL"));
        buttonRejectAll.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REJECT ALL CHANGES IN THE CURRENT SEGMENT") + " ("
                + Options.getShortcutComboString("k119") + ")");
        buttonRejectAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TrackingChanges.this.rejectAllChanges();
            }
        });

        // When ticked, the accept-all and reject-all actions, and a single accept or reject that
        // leaves the list empty, move the workflow on to the next unit.
        nextSegmentBox = new JCheckBox("Go");
        nextSegmentBox.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MOVE TO THE NEXT SEGMENT"));
        nextSegmentBox.setBorder(BorderFactory.createEmptyBorder(
                AppPreferences.borderSize, (2*AppPreferences.borderSize),
                AppPreferences.borderSize, (2*AppPreferences.borderSize)));
        nextSegmentBox.setOpaque(false);
        nextSegmentBox.setForeground(new Color(AppPreferences.toolBarsForeground));
        if(AppPreferences.tbackground2 != 0) {
            nextSegmentBox.setBackground(topui.getMainPanelBackgroundColor());
        }

        recordBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RECORD"));
        recordBox.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RECORD CHANGES IN THE CURRENT SEGMENT"));
        recordBox.setBorder(BorderFactory.createEmptyBorder(
                AppPreferences.borderSize, (2*AppPreferences.borderSize),
                AppPreferences.borderSize, (2*AppPreferences.borderSize)));
        // Starts from the global recordChanges preference, writes each new state back to it, then
        // forwards that state to the target view through track.
        recordBox.setSelected(AppPreferences.recordChanges);
        recordBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.recordChanges = true;
                } else {
                    AppPreferences.recordChanges = false;
                }
                TrackingChanges.this.track(AppPreferences.recordChanges);
            }
        });
        recordBox.setOpaque(false);
        recordBox.setForeground(new Color(AppPreferences.toolBarsForeground));
        if(AppPreferences.tbackground2 != 0) {
            nextSegmentBox.setBackground(topui.getMainPanelBackgroundColor());
        }

        translateBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE"));
        translateBox.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRACK AND TRANSLATE"));
        translateBox.setBorder(BorderFactory.createEmptyBorder(
                AppPreferences.borderSize, (2*AppPreferences.borderSize),
                AppPreferences.borderSize, (2*AppPreferences.borderSize)));
        // Mirrors automaticMatching; unticking it also clears the match board when one exists, and
        // closeResource sets the preference back to true.
        translateBox.setSelected(AppPreferences.automaticMatching);
        translateBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.automaticMatching = true;
                } else {
                    AppPreferences.automaticMatching = false;
                    MatchBoard mb = TrackingChanges.this.topui.getMatchBoard();
                    if(mb != null) {
                        mb.clearMatchBoard();
                    }
                }
            }
        });
        translateBox.setOpaque(false);
        translateBox.setForeground(new Color(AppPreferences.toolBarsForeground));
        if(AppPreferences.tbackground2 != 0) {
            translateBox.setBackground(topui.getMainPanelBackgroundColor());
        }

        bar.add(buttonAccept);
        bar.add(buttonReject);
        bar.add(buttonAcceptAll);
        bar.add(buttonRejectAll);
        // Glue pushes the three check boxes to the right end of the bar.
        bar.add(Box.createHorizontalGlue());
        bar.add(nextSegmentBox);
        bar.add(translateBox);
        bar.add(recordBox);
        panel.add(bar, BorderLayout.SOUTH);
    }

    private void createTable() {

        List<TrackedChange> list = new ArrayList<>();
        // Wrapping the list as observable lets the table binding see additions and removals.
        changes = ObservableCollections.observableList(list);

        masterScrollPane = new JScrollPane();
        masterScrollPane.setOpaque(false);
        masterScrollPane.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));
        masterScrollPane.setViewportBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));
        masterScrollPane.getViewport().setOpaque(false);

        masterTable = new JTable();

        // Removing the Object editor leaves the String columns with no default editor, so cells
        // cannot be edited in place.
        masterTable.setDefaultEditor(Object.class, null);

        Font font = masterTable.getFont();
        int size = font.getSize();
        // Fonts under 14 points are raised to 14, while row height uses the original size plus 8,
        // e.g. a 12-point font becomes 14 points in 20-pixel rows.
        if(size < 14) {
            font = font.deriveFont(14f);
        }

        masterTable.setFont(font);
        masterTable.setRowHeight(size + 8);

        masterTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent event) {
                        // Acts only once the selection settles and a row is selected; the row
                        // number indexes changes directly.
                        if(!event.getValueIsAdjusting() && (TrackingChanges.this.masterTable.getSelectedRow() != -1) ) {
                            int row = TrackingChanges.this.masterTable.getSelectedRow();
                            TrackedChange tc = changes.get(row);
                            // Finds the change's marker in the target pane text by its tag name
                            // and selects the text between the end of the opening tag and the
                            // start of the closing tag.
                            String sid = "<" + tc.getID() + " ";
                            String eid = "</" + tc.getID() + ">";
                            Document doc = TrackingChanges.this.topui.getTargetPane().getDocument();
                            try {
                                String text = doc.getText(0, doc.getLength());
                                int i = text.indexOf(sid);
                                // When no opening tag is present nothing is selected.
                                if(i != -1) {
                                    int j = text.indexOf(">", i);
                                    int k = text.indexOf(eid, j);
                                    // With ID 5 and text ab<5 t="x">cd</5>, i is 2, j is 10 and k
                                    // is 13, so characters 11 to 13, cd, are selected.
                                    TrackingChanges.this.topui.getTargetPane().setSelectionStart(j+1);
                                    TrackingChanges.this.topui.getTargetPane().setSelectionEnd(k);
                                    TrackingChanges.this.topui.getTargetPane().getCaret().setSelectionVisible(true);
                                }
                            } catch (BadLocationException ex) {
                                Logger.getLogger(TrackingChanges.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                });
        
        // The header uses the table font in bold with a fixed blue.
        JTableHeader header = masterTable.getTableHeader();
        header.setFont(font.deriveFont(Font.BOLD));
        header.setForeground(new Color(2, 119, 189));

        bindingGroup = new BindingGroup();

        // READ_WRITE binding over the observable list; each column reads a TrackedChange property
        // by EL expression and is typed String.
        JTableBinding jTableBinding = SwingBindings.createJTableBinding(
                AutoBinding.UpdateStrategy.READ_WRITE,
                changes, masterTable);
        String s = "change";
        String column = "Change";
        JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${" + s + "}"));
        columnBinding.setColumnName(column);
        columnBinding.setColumnClass(String.class);
        s = "author";
        column = "Author";
        columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${" + s + "}"));
        columnBinding.setColumnName(column);
        columnBinding.setColumnClass(String.class);
        s = "date";
        column = "Date";
        columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${" + s + "}"));
        columnBinding.setColumnName(column);
        columnBinding.setColumnClass(String.class);
        bindingGroup.addBinding(jTableBinding);
        // All column bindings must be added before bind is called.
        jTableBinding.bind();

        masterScrollPane.setViewportView(masterTable);

        panel.add(masterScrollPane, BorderLayout.CENTER);
    }

    /**
     * Adding to the observable list adds a row to the bound table.
     */
    public void addChange(TrackedChange change) {
        changes.add(change);
    }

    /**
     * Selects the first row, which through the selection listener highlights that change; deferred
     * with invokeLater so it runs after events already queued, and skipped on an empty table.
     */
    public void selectRow() {
        int rows = masterTable.getRowCount();
        if(rows > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    TrackingChanges.this.masterTable.setRowSelectionInterval(0, 0);
                }
            });
        }
    }

    /**
     * Empties the list and with it the table.
     */
    public void clear() {
        changes.clear();
    }

    /**
     * Applies accept to every listed change in list order against the open project's XLIFF; does
     * nothing without a project, an XLIFF or at least one change.
     */
    public void acceptAllChanges() {
        Project p = topui.getProjectView().getProject();
        if(p != null) {
            XLIFF xliff = p.getXLIFF();
            if(xliff != null) {
                int rc = changes.size();
                if(rc > 0) {
                    // rc is fixed before the loop; accept itself does not remove entries from
                    // changes.
                    for(int i=0; i<rc; i++) {
                        TrackedChange tc = changes.get(i);
                        accept(tc, xliff);
                    }
                    // After the edits, reopens the current unit by a '#' plus index string, e.g.
                    // index 7 gives #7; an index of -1 means no current unit, and then neither
                    // reopening nor advancing happens.
                    int i = p.getCurrenTUIndex();
                    if(i != -1) {
                        p.edit("#" + Integer.toString(i));
                        if(nextSegmentBox.isSelected()) {
                            xliff.getWorkflow().checkNextTU();
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only the selected row's change; nothing happens when no row is selected.
     */
    public void acceptChange() {
        int row = masterTable.getSelectedRow();
        if(row != -1) {
            TrackedChange tc = changes.get(row);
            Project p = topui.getProjectView().getProject();
            if(p != null) {
                XLIFF xliff = p.getXLIFF();
                if(xliff != null) {
                    accept(tc, xliff);
                    int i = p.getCurrenTUIndex();
                    if(i != -1) {
                        p.edit("#" + Integer.toString(i));
                        // The size is read after edit, so it reflects the list once the unit is
                        // reopened; with entries left the first is selected, otherwise Go decides
                        // whether to advance.
                        if(changes.size() > 0) {
                            selectRow();
                        } else {
                            if(nextSegmentBox.isSelected()) {
                                xliff.getWorkflow().checkNextTU();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks for the change's element in its tracked unit's target tree and applies acceptance; for
     * Studio XLIFF the stored tracking info for that element is dropped too, but only when the
     * element was found.
     */
    private void accept(TrackedChange tc, XLIFF xliff) {
        boolean type = tc.getActionType();              // add = true, del = false
        XMLElement e = tc.getElement();
        XLIFFUnit tu = tc.getTrackedTU();
        XMLElement target = tu.getTarget();
        boolean replaced = replaceInElement(e, target, true, type);     // action true = accept
        if(xliff.isStudioXLIFF && replaced) {
            xliff.removeTrackedElementInfo(e);
        }
    }

    /**
     * Same as accept but passes false as the action, so the change is undone instead of kept.
     */
    private void reject(TrackedChange tc, XLIFF xliff) {
        boolean type = tc.getActionType();              // add = true, del = false
        XMLElement e = tc.getElement();
        XLIFFUnit tu = tc.getTrackedTU();
        XMLElement target = tu.getTarget();
        boolean replaced = replaceInElement(e, target, false, type);    // action false = reject
        if(xliff.isStudioXLIFF && replaced) {
            xliff.removeTrackedElementInfo(e);
        }
    }

    /**
     * Mirror of acceptAllChanges, calling reject for each change.
     */
    public void rejectAllChanges() {
        Project p = topui.getProjectView().getProject();
        if(p != null) {
            XLIFF xliff = p.getXLIFF();
            if(xliff != null) {
                int rc = changes.size();
                if(rc > 0) {
                    for(int i=0; i<rc; i++) {
                        TrackedChange tc = changes.get(i);
                        reject(tc, xliff);
                    }
                    int i = p.getCurrenTUIndex();
                    if(i != -1) {
                        p.edit("#" + Integer.toString(i));
                        if(nextSegmentBox.isSelected()) {
                            xliff.getWorkflow().checkNextTU();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of acceptChange, calling reject for the selected change.
     */
    public void rejectChange() {
        int row = masterTable.getSelectedRow();
        if(row != -1) {
            TrackedChange tc = changes.get(row);
            Project p = topui.getProjectView().getProject();
            if(p != null) {
                XLIFF xliff = p.getXLIFF();
                if(xliff != null) {
                    reject(tc, xliff);
                    int i = p.getCurrenTUIndex();
                    if(i != -1) {
                        p.edit("#" + Integer.toString(i));
                        if(changes.size() > 0) {
                            selectRow();
                        } else {
                            if(nextSegmentBox.isSelected()) {
                                xliff.getWorkflow().checkNextTU();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first search of targetElement's children for the first element equal to
     * trackedElement; returns true once it is found and replaced at any depth, false if it is
     * absent.
     */
    private boolean replaceInElement(XMLElement trackedElement, XMLElement targetElement, boolean accept, boolean type) {

        // Contents are captured before the marker is removed so they can be spliced back in its
        // place.
        List econtents = trackedElement.getChildren();
        List list = targetElement.getChildren();

        int index = -1;

        // Children may mix elements with other nodes; only XMLElement entries are compared or
        // searched.
        for(int i=0; i<list.size(); i++) {

            Object o = list.get(i);

            if(o instanceof XMLElement) {

                XMLElement xml = (XMLElement)o;

                if(trackedElement.equals(xml)) {
                    index = i;
                    break;
                } else {
                    // A match found deeper ends the whole search at once, so only one occurrence
                    // is replaced per call.
                    boolean rep = replaceInElement(trackedElement, xml, accept, type);
                    if(rep) {
                        return true;
                    }
                }
            }
        }

        if(index != -1) {
            // The marker itself is always removed. Its contents stay only when their text
            // survives: accepted insertion or rejected deletion. E.g. children a, mrk[new], b
            // become a, new, b when kept and a, b for a rejected insertion or accepted deletion.
            list.remove(index);

            if(accept && type) {        // accepted insertion
                list.addAll(index, econtents);
            } else if(!accept && !type){ // rejected deletion
                list.addAll(index, econtents);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts or rejects every mrk change under parent without the table: an mtype ending in
     * -added is an insertion, one ending in -deleted a deletion, and any other element is searched
     * recursively.
     */
    public void manageTUChanges(XLIFF xliff, XMLElement parent, boolean accept) {

        List childern = parent.getChildren();
        // This local list shadows the static changes field, so the table is left untouched.
        List changes = new ArrayList<>();

        for(int k=0; k<childern.size(); k++) {

            Object o = childern.get(k);

            if(o instanceof XMLElement) {

                boolean added = false;
                boolean deleted = false;

                XMLElement e = (XMLElement)o;
                String name = e.getName();

                if(name.equals("mrk")) {
                    String type = e.getAttribute("mtype");
                    if(type != null) {
                        if(type.endsWith("-added")) {           // insertion
                            added = true;
                            // track the change
                            TrackedChange tc = new TrackedChange();
                            // TrackedChanges made here carry only the action type and element,
                            // which is all replaceInElement needs.
                            tc.setActionType(true);
                            tc.setElement(e);
                            changes.add(tc);
                        } else if(type.endsWith("-deleted")) {
                            deleted = true;
                            // track the change
                            TrackedChange tc = new TrackedChange();
                            tc.setActionType(false);
                            tc.setElement(e);
                            changes.add(tc);
                        }
                    }
                }   // end if
                // Marker elements are not descended into; their content moves with them when they
                // are replaced.
                if(!added && !deleted) {    // recursively find mrk elements
                    manageTUChanges(xliff, e, accept);
                }
            }   // end if
        }   // end for

        // Changes are applied only after the loop so this children list is not altered while being
        // indexed; each marker sits directly under parent, so replaceInElement finds it at the
        // first level.
        if(changes.size() > 0) {
            Iterator iterator = changes.iterator();
            while(iterator.hasNext()) {
                TrackedChange tc = (TrackedChange)iterator.next();
                XMLElement trackedElement = tc.getElement();
                boolean actionType = tc.getActionType();    // add = true, del = false
                boolean replaced = replaceInElement(trackedElement, parent, accept, actionType);
                if(xliff.isStudioXLIFF && replaced) {
                    xliff.removeTrackedElementInfo(trackedElement);
                }
            }
        }
    }

    /**
     * Undoes the constructor's setup: restores automatic matching to on, empties the list, lifts
     * target protection, removes the tab by its saved name and notifies the main view.
     */
    @Override
    public void closeResource() {
        AppPreferences.automaticMatching = true;
        clear();
        topui.getTargetView().setTargetProtection(false);
        TabView tview = topui.getTabView();
        tview.removeTab(name);
        topui.closeTrackingChanges();
    }

    /**
     * Label renderer that shows String.valueOf the value, so null appears as the text null, and
     * resizes each rendered row to the label's preferred height.
     */
    private static class MyTableCellRenderer extends JLabel implements TableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            setText(String.valueOf(value));
            table.setRowHeight(row, getPreferredSize().height);
            return this;
        }
    }
}
