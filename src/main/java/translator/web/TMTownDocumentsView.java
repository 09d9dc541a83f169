package translator.web;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;

/**
 * Swing panel listing the user's TM-Town documents: the Search box marks the documents that term
 * searches look in, the Add box the one translation memory that new segments are added to.
 */
public class TMTownDocumentsView extends JPanel {

    private JScrollPane masterScrollPane;
    private JTable masterTable;
    private BindingGroup bindingGroup;
    /**
     * Static, so TMTownDocument.setAdd can reach the other documents; each new view replaces the
     * list.
     */
    private static List<TMTownDocument> documents;

    public TMTownDocumentsView() {
        List<TMTownDocument> list = new ArrayList<TMTownDocument>();
        // Observable, so the table binding sees documents added after the view is built.
        documents = ObservableCollections.observableList(list);
        initComponents();
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        setOpaque(false);
        // A preferred height of 0 lets the split pane shrink the list freely; the width stays as
        // computed.
        setPreferredSize(new Dimension(getPreferredSize().width, 0));

        masterScrollPane = new JScrollPane();
        masterScrollPane.setOpaque(false);
        masterScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        masterScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        masterScrollPane.getViewport().setOpaque(false);

        masterTable = new JTable();
        // Rows are 34 pixels high; a table font under 14 points is raised to 14, larger ones are
        // kept.
        masterTable.setRowHeight(34);
        Font font = masterTable.getFont();
        if (font.getSize() < 14) {
            font = font.deriveFont(14f);
        }
        JTextField textField = new JTextField();
        textField.setFont(font);
        textField.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Text cells get a borderless editor in the table font.
        masterTable.setDefaultEditor(String.class, new DefaultCellEditor(textField));
        masterTable.setFont(font);
        JTableHeader header = masterTable.getTableHeader();
        header.setFont(font.deriveFont(Font.BOLD));
        header.setForeground(new Color(2, 119, 189));

        bindingGroup = new BindingGroup();
        // READ_WRITE, so ticking Search or Add writes back to the document.
        JTableBinding jTableBinding = SwingBindings.createJTableBinding(AutoBinding.UpdateStrategy.READ_WRITE, TMTownDocumentsView.documents, masterTable);
        // The order of these calls is the column order; the first two, Search and Add, are
        // narrowed below.
        addColumn(jTableBinding, "search", "Search", Boolean.class, true);
        addColumn(jTableBinding, "add", "Add", Boolean.class, true);
        addColumn(jTableBinding, "name", "Name", String.class, false);
        addColumn(jTableBinding, "fileType", "Type", String.class, false);
        addColumn(jTableBinding, "fieldsOfExpertise", "Fields of Expertise", String.class, false);
        addColumn(jTableBinding, "TUCount", "TUs", String.class, false);
        addColumn(jTableBinding, "words", "Words", String.class, false);
        addColumn(jTableBinding, "size", "Size", String.class, false);
        bindingGroup.addBinding(jTableBinding);
        jTableBinding.bind();

        // Columns 0 and 1 are the Search and Add boxes.
        masterTable.getColumnModel().getColumn(0).setMaxWidth(70);
        masterTable.getColumnModel().getColumn(1).setMaxWidth(70);
        masterScrollPane.setViewportView(masterTable);
        add(masterScrollPane, BorderLayout.CENTER);
    }

    private void addColumn(JTableBinding binding, String property, String name, Class type, boolean editable) {
        // The EL expression names a bean property of TMTownDocument, e.g. "${name}" reads
        // getName().
        JTableBinding.ColumnBinding columnBinding = binding.addColumnBinding(ELProperty.create("${" + property + "}"));
        columnBinding.setColumnName(name);
        columnBinding.setColumnClass(type);
        columnBinding.setEditable(editable);
    }

    public void addDocument(TMTownDocument doc) {
        // The observable list gives the bound table its new row; callers change it on the event
        // thread, as loadDocuments does.
        documents.add(doc);
    }

    public void clearDocuments() {
        documents.clear();
    }

    /**
     * The live list of the most recently built view, not a copy; its elements are TMTownDocument
     * objects.
     */
    public static List getDocuments() {
        return documents;
    }

}
