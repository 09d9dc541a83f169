package translator.translatables;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import translator.Project;
import translator.Translatable;
import translator.xliff.XLIFF;
import translator.xliff.XliffFile;

/**
 * The bilingual review document: a Word table with ID, source, target and, with notes, notes and
 * status columns. Export fills the table of the review template (layouts/external/review.docx)
 * with the project's segments; import reads the edited table back into the project.
 */
public class MSOfficeDocumentReview extends ZipDocument implements Translatable {

    private static final String documentPart = "word/document.xml";

    /**
     * Loads the main document part as it is, without segmenting it. Both the template and a
     * reviewed document keep their table there, so no entry is asked for.
     */
    @Override
    public void loadFile(File file, String format, String encoding, String zName) {
        // With no entry named, the main document part is used, which holds the review table in
        // both the template and a reviewed document.
        if (zName == null) {
            zName = documentPart;
        }
        super.loadFile(file, format, encoding, zName);
    }

    /**
     * Returns the whole loaded text, or null when nothing is loaded or the text cannot be read.
     */
    private String getText() {
        Document d = getDocument();
        if (d == null) {
            return null;
        }
        try {
            return d.getText(0, d.getLength());
        } catch (BadLocationException ex) {
            Logger.getLogger(MSOfficeDocumentReview.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Writes the review document to path: the loaded template with its table grid and rows
     * replaced by the segments of the project's current file. The header shows the file's short
     * name, or the project name. Returns false when there is nothing to export or the template
     * has no table.
     */
    public boolean exportForReview(Project project, String path, boolean notes) {
        XLIFF xliff = project.getXLIFF();
        String template = getText();
        if (xliff == null || template == null) {
            return false;
        }
        int start = template.indexOf("<w:tblGrid");
        // With start at -1 this search runs from the beginning, so the check below tests both
        // results.
        int end = template.indexOf("</w:tbl>", start);
        if (start == -1 || end == -1) {
            return false;
        }

        String name = null;
        XliffFile xfile = xliff.getCurrentFile();
        if (xfile != null) {
            name = xfile.getShortName();
        }
        if (name == null || name.length() == 0) {
            name = project.getName();
        }
        String table = xliff.exportBilingualToWord(name, notes);
        // Only the part from the table grid up to the closing tag is replaced. The template's
        // opening table tag, its table properties and everything outside the table are kept. Only
        // the first table is used.
        String text = template.substring(0, start) + table + template.substring(end);

        File templateFile = (File) getDocument().getProperty("file");
        File newFile = new File(path);
        try {
            ZipFile zipFile = new ZipFile(templateFile);
            // The temporary file is made in the target's directory so that the final rename stays
            // within one directory.
            File tempFile = File.createTempFile("Exp", newFile.getName(), newFile.getAbsoluteFile().getParentFile());
            // The new text goes to the entry the document was loaded from, as recorded in its
            // "zname" property.
            storeZipFile(tempFile, zipFile, new String[]{(String) getDocument().getProperty("zname")}, new String[]{text});
            if (!tempFile.exists()) {
                return false;
            }
            // The old file is deleted first because renameTo can fail when the target already
            // exists.
            if (newFile.exists()) {
                newFile.delete();
            }
            if (!tempFile.renameTo(newFile)) {
                JOptionPane.showMessageDialog(topui, "Cannot rename the file to " + newFile.getName());
                return false;
            }
            return true;
        } catch (IOException ex) {
            Logger.getLogger(MSOfficeDocumentReview.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(topui, ex.getMessage());
        }
        return false;
    }

    /**
     * Reads the targets, notes and status of the loaded review document into the project's
     * current file. The rows are matched to the units by position, as the export wrote them.
     */
    public boolean importToProject(Project project) {
        XLIFF xliff = project.getXLIFF();
        String text = getText();
        if (xliff == null || text == null) {
            return false;
        }
        return xliff.importBilingualFromWord(text);
    }
}
