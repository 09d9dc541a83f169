/*
 * Lists CafeTran documents in an editable table and uploads the selected one to TM-Town. Rows come
 * from an observable list that the table binding watches, and a second binding copies the selected
 * row's name onto the upload button. A click looks the document up by that name, checks its fields
 * of expertise, maps its type to an upload file type, and passes it to FileUploadHTTP, which
 * starts a FileUploadTask. A listener on the returned task clears the document's uploaded flag
 * when the task ends without a server response.
 */
package translator.web;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;

import translator.AppPreferences;
import translator.MainClass;

public class CafeTranDocumentsView extends JPanel {

    private JScrollPane masterScrollPane;
    private JTable masterTable;
    private BindingGroup bindingGroup;
    /**
     * Static, so every instance shares it, and each constructor call replaces it; getDocuments
     * therefore returns the list of the view built most recently.
     */
    private static List<CafeTranDocument> documents;
    private TMTown tmTown;
    private JButton uploadButton;

    public CafeTranDocumentsView(TMTown tmTown) {

        List<CafeTranDocument> list = new ArrayList<CafeTranDocument>();
        // The observable wrapper is what lets the table binding add or remove rows as documents
        // change in the list.
        documents = ObservableCollections.observableList(list);

        this.tmTown = tmTown;
        initComponents();
    }

    private void initComponents() {

        setLayout(new BorderLayout());

        setOpaque(false);

        // A preferred height of zero keeps the panel from requesting vertical space of its own, so
        // the enclosing layout decides its height.
        setPreferredSize(new Dimension(getPreferredSize().width, 0));

        // List the documents in a table
        masterScrollPane = new JScrollPane();
        masterScrollPane.setOpaque(false);
        masterScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        masterScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        masterScrollPane.getViewport().setOpaque(false);

        masterTable = new JTable();
        masterTable.setRowHeight(34);

        Font font = masterTable.getFont();
        int size = font.getSize();
        // Raises small fonts to 14 points and leaves larger ones unchanged: a 12-point table font
        // becomes 14, a 16-point font stays 16.
        if (size < 14) {
            font = font.deriveFont(14f);
        }

        // Set the cell editor font
        JTextField textField = new JTextField();
        textField.setFont(font);
        textField.setBorder(new EmptyBorder(0, 0, 0, 0));
        DefaultCellEditor dce = new DefaultCellEditor(textField);
        // The editor is registered for String, and every column below declares String as its
        // class, so all three columns edit with this borderless, enlarged text field.
        masterTable.setDefaultEditor(String.class, dce);

        masterTable.setFont(font);

        JTableHeader header = masterTable.getTableHeader();
        header.setFont( font.deriveFont(Font.BOLD) );
        header.setForeground(new Color(2, 119, 189));

        bindingGroup = new BindingGroup();
        // READ_WRITE means a cell edit is written back to the document's property (name,
        // fieldsOfExpertise or type), so what the user types is what the upload reads.
        JTableBinding jTableBinding = SwingBindings.createJTableBinding(AutoBinding.UpdateStrategy.READ_WRITE, CafeTranDocumentsView.documents, masterTable);

        String s = "name";
        String column = "Name";

        JTableBinding.ColumnBinding columnBinding =jTableBinding.addColumnBinding(ELProperty.create("${" + s + "}"));
        columnBinding.setColumnName(column);
        columnBinding.setColumnClass(String.class);

        s = "fieldsOfExpertise";
        column = "Fields of Expertise";

        columnBinding =jTableBinding.addColumnBinding(ELProperty.create("${" + s + "}"));
        columnBinding.setColumnName(column);
        columnBinding.setColumnClass(String.class);

        s = "type";
        column = "Type";

        columnBinding =jTableBinding.addColumnBinding(ELProperty.create("${" + s + "}"));
        columnBinding.setColumnName(column);
        columnBinding.setColumnClass(String.class);

        bindingGroup.addBinding(jTableBinding);
        jTableBinding.bind();

        JLabel label = new JLabel("Upload to TM-Town:");
        label.setOpaque(true);
        label.setForeground(new Color(255, 255, 255));
        label.setBackground(new Color(50, 50, 50));

        // Placeholder text only; once a row is selected, the binding below replaces it with that
        // row's name.
        uploadButton = new JButton("No resources");

        font = uploadButton.getFont();
        font = font.deriveFont(Font.BOLD);
        uploadButton.setFont(font);

        uploadButton.setPreferredSize(new Dimension(300, uploadButton.getPreferredSize().height));
        uploadButton.setMaximumSize(new Dimension(300, uploadButton.getPreferredSize().height));


        uploadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // No action command is set on the button, so Swing returns its text, which is the
                // selected document's name. The loop takes the first document with that name, so
                // with duplicate names the earliest one in the list is used.
                String s = e.getActionCommand();
                CafeTranDocument next = null;
                Iterator i = documents.iterator();
                while (i.hasNext()) {
                    CafeTranDocument candidate = (CafeTranDocument)i.next();
                    String name = candidate.getName();
                    if (s.equals(name)) {
                        next = candidate;
                        break;
                    }
                }
                if (next != null) {
                    // Uploaded is set when the upload starts and cleared if it fails, so a
                    // failed upload can be sent again.
                    if (next.uploaded) {
                        JOptionPane.showMessageDialog(MainClass.getMainView(), "The document has already been uploaded to TM-Town.");
                        return;
                    }
                    String filepath = next.getPath();
                    if (filepath != null) {
                        String url = tmTown.documentsURL;
                        String fields = next.getFieldsOfExpertise();
                        // Both null and empty fields stop the upload before any request, leaving
                        // uploaded false.
                        if (fields == null || fields.length() == 0) {
                            JOptionPane.showMessageDialog(MainClass.getMainView(), "Enter up to 3 fields of expertise separated by comma.");
                            return;
                        }
                        String type = next.getType();
                        // Only these two display types are renamed; any other value is passed to
                        // the upload unchanged.
                        if (type.equals("Translation Memory")) {
                            type = "tm_file";
                        }
                        else if (type.equals("Glossary")) {
                            type = "terminology_file";
                        }
                        String name = next.getName();
                        FileUploadHTTP fileUpload = new FileUploadHTTP(url, name, filepath, type, fields, AppPreferences.tmTownToken);
                        fileUpload.setMainView(MainClass.getMainView());
                        // A null task means the upload never started (empty URL or path, or a
                        // start error already shown), so the flag is not set.
                        final FileUploadTask task = fileUpload.upload();
                        if (task != null) {
                            final CafeTranDocument doc = next;
                            doc.uploaded = true;
                            // a task that ends without the server's answer has failed
                            task.addPropertyChangeListener(new PropertyChangeListener() {
                                public void propertyChange(PropertyChangeEvent evt) {
                                    if (task.isDone() && task.getResponse() == null) {
                                        doc.uploaded = false;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        // Ties the button to the table selection; this is the only link between the clicked button
        // and the row it uploads.
        Binding binding6 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE,
                masterTable, ELProperty.create("${selectedElement.name}"),
                uploadButton, BeanProperty.create("text"));
        bindingGroup.addBinding(binding6);
        binding6.bind();

        masterScrollPane.setViewportView(masterTable);

        add(masterScrollPane, BorderLayout.CENTER);

        JPanel panel = new JPanel();
        panel.setBackground(new Color(50, 50, 50));
        panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.black));
        panel.add(label);
        panel.add(uploadButton);
        add(panel, BorderLayout.SOUTH);
    }

    /**
     * Adding to the bound observable list makes the table show a new row.
     */
    public void addDocument(CafeTranDocument doc) {
        documents.add(doc);
    }

    public static List getDocuments() {
        return documents;
    }

    public JTable getTable() {
        return masterTable;
    }

}
