/*
 * Edits gzip-compressed text documents. The file is inflated into memory, decoded with the chosen
 * encoding, optionally split by a format regex into text and skeleton entries, and shown in a
 * ParagraphStyledDocument. Saving takes the text from insertContent when skeletons were recorded,
 * and otherwise from the document. It compresses that text into a temporary file beside the target
 * and renames the file over it. The document properties "path", "name", "file", "state" and "save"
 * carry the state that the save, preview and close methods read, and the resource loader's
 * document list follows the current path.
 */
package translator.translatables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleContext;

import translator.AppPreferences;
import translator.FileFilters;
import translator.FormatChooser;
import translator.Project;
import translator.Translatable;
import translator.text.ParagraphStyledDocument;

public class GZipDocument extends TextDocument implements Translatable {
    	
    /**
     * Builds the document model from a gzip file without opening an editor tab or registering the
     * path, unlike openFile; a failed read returns early and leaves doc as it was.
     */
    public void loadFile(File file, String format, String encoding) {
        // An empty regex means there is no markup to extract, so the text is used as read and no
        // skeleton is recorded.
        String cformat = FormatChooser.getFormatRegEx(format);
        List stories = new ArrayList();
        // edit starts true on each load and is set false only when extraction yields at least one
        // skeleton entry.
        edit = true;

        String outString = loadGZipFile(file, encoding);

        // Null means loadGZipFile caught an IOException and has already logged it and set the
        // status bar message.
        if(outString == null) {
            return;
        }

        LinkedHashMap skeleton = null;

        if(cformat.length() > 0) {
            skeleton = new LinkedHashMap();
            outString = getContent(outString, skeleton, cformat);
        }

        // stories holds a single entry here; the loop below inserts the entries in list order.
        stories.add(outString);

        if(skeleton != null) {
            if(skeleton.size() > 0) {
                // Only a non-empty skeleton joins the shared skeletons list, whose size
                // saveGZipFile checks to decide whether to rebuild the text through insertContent.
                skeletons.add(skeleton);
                edit = false;
            }
        }

        // The gap buffer is sized to the extracted text so the first insert needs no regrowth. A
        // failed read has already returned before this point.
        GapContent gap = new GapContent(outString.length());
        doc = new ParagraphStyledDocument(gap, new StyleContext());

        String path = file.getPath();
        String name = file.getName();

        // These properties are read back by the save, save-as, preview and close paths; "path"
        // decides whether saveFile writes directly or asks for a file.
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);

        Iterator it = stories.iterator();

        while(it.hasNext()) {
            String story = (String)it.next();
            insertStringTags(doc, story);
        }

        doc.setContents();
        setDocumentProperties(doc);
    	
    }

    /**
     * Same load steps as loadFile, plus registering the path with the resource loader, opening an
     * editor tab and moving the caret to the start.
     */
    public void openFile(File file, String format, String encoding) {
        String cformat = FormatChooser.getFormatRegEx(format);
        List stories = new ArrayList();
        edit = true;

        String outString = loadGZipFile(file, encoding);

        if(outString == null) {
            return;
        }

        LinkedHashMap skeleton = null;

        if(cformat.length() > 0) {
            skeleton = new LinkedHashMap();
            outString = getContent(outString, skeleton, cformat);
        }

        stories.add(outString);

        if(skeleton != null) {
            if(skeleton.size() > 0) {
                skeletons.add(skeleton);
                edit = false;
            }
        }

        GapContent gap = new GapContent(outString.length());
        doc = new ParagraphStyledDocument(gap, new StyleContext());

        String path = file.getPath();
        String name = file.getName();

        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);

        List docs = topui.getResourceLoader().getDocumentLoaderList();

        // Keeps the path in the loader list at most once; closeResource and saveAsFile remove it
        // again.
        if(!docs.contains(path)) {
            docs.add(path);
        }

        // The tab is opened on the still-empty document and the text is inserted afterwards; the
        // caret is reset only when getTextPane yields a pane.
        openEditorTab(doc);

        Iterator it = stories.iterator();

        while(it.hasNext()) {
            String story = (String)it.next();
            insertStringTags(doc, story);
        }

        doc.setContents();
        setDocumentProperties(doc);

        JTextPane pane = getTextPane();

        if(pane != null) {
            pane.setCaretPosition(0);
        }
    }
    
    /**
     * Inflates the whole file into memory and decodes it in one go; returns the text, or null when
     * opening, reading or decoding throws an IOException.
     */
    public String loadGZipFile(File file, String encoding) {
        String outString = null;
        byte buf[];
        GZIPInputStream in = null;
        
        try {
            in = new GZIPInputStream(new FileInputStream(file));
        
            buf = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            
            // Each read copies at most 1024 inflated bytes, and read returns -1 at end of stream;
            // a 2500-byte payload arrives over several reads and is joined in order in baos.
            while ((len =in.read(buf)) > 0){
                baos.write(buf, 0, len);
            }
            buf = baos.toByteArray();
            in.close();
            baos.close();
            // An unknown encoding name throws UnsupportedEncodingException, an IOException
            // subclass, so it takes the same error path and null is returned.
            outString = new String(buf, 0, buf.length, encoding);
        } catch (IOException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
        } finally {
        	 try {           
                 // Closes the stream when the try failed before its own close; in is null only
                 // when the gzip stream could not be opened.
                 if (in != null) {
                     in.close();
                 }
             } catch (IOException ex) {
                 Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
             }
        }
    
        return outString;
    }

    /**
     * Returns true only when the file was written; an unchanged document, an empty path or a
     * "save" property that is not true returns false without writing.
     */
    private boolean saveFile() {
        Document doc = null;
        doc = getDocument();
        //only save if the text has been changed
        Boolean state = (Boolean) doc.getProperty("state");

        // "state" true marks unsaved edits; saveGZipFile clears it after a successful write.
        if(!state) {
            return false;   //no need to save
        }

        String path = (String) doc.getProperty("path");

        // A document that never had a path goes through the save-as dialog instead.
        if(path == null) {
            return saveAsFile();
        }

        if(path.length() == 0) {
            return false;
        }

        //check if the document is writable
        Boolean save = (Boolean) doc.getProperty("save");

        // Both null and false for "save" block writing.
        if((save != null) && save) {
            File file = new File(path);
            return saveGZipFile(file, doc);
        }

        return false;
    }

    /**
     * Returns false without writing when the skeleton cannot be merged back. A true result
     * means the temp file was written and renamed into place.
     */
    private boolean saveGZipFile(File file, Document doc) {
        String[] texts = null;
        String text = "";

        try {
            // With recorded skeletons the output is the concatenation, in array order, of the
            // pieces insertContent returns; without them it is the document text as shown.
            if(skeletons.size() > 0) {
                texts = insertContent(doc);

                // A null result stops the save with a warning and leaves the existing file
                // untouched.
                if(texts == null) {
                    JOptionPane.showMessageDialog(topui, "The original source language document has been modified. Export may fail or be incomplete.");
                    return false;
                }

                for(int i = 0; i < texts.length; i++) {
                    String string = texts[i];
                    text += string;
                }
            } else {
                text = doc.getText(0, doc.getLength());
            }

            // The temp file is created in the target's directory with prefix "Exp" and the target
            // name as suffix, so the final rename stays within one directory.
            File tempFile = File.createTempFile("Exp", file.getName(), file.getParentFile());

            // The text is encoded with the charset named by AppPreferences.en, not with the
            // encoding the file was opened with.
            storeGZipFile(tempFile, text, AppPreferences.en);

            // storeGZipFile deletes the temp file when writing fails, so its absence is how a
            // failed write shows here.
            if(!tempFile.exists()) {
                JOptionPane.showMessageDialog(topui, "CafeTran cannot write the file " + file.getName());
                return false;
            }

            // Delete old file
            if(file.exists()) {
                // The old file is removed first because File.renameTo behaves differently across
                // platforms when the target exists; a failed rename is reported below.
                file.delete();
            }

            // Rename temp file
            if (!tempFile.renameTo(file)) {
                JOptionPane.showMessageDialog(topui, "CafeTran cannot rename the file to " + file.getName());
                return false;
            } else {
                // Clearing "state" only after the rename means saveFile and okToAbandon treat the
                // document as saved only when the file is really in place.
                Boolean state = false;
                doc.putProperty("state", state);
                return true;
            }
        } catch(IOException e) {
            // Both exception paths report to the user and fall through to return false.
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, e.getMessage());
        } catch(BadLocationException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, "The original source language document has been modified. Export may fail or be incomplete.");
        } 

        return false;
    }
    
    /**
     * IO errors are logged and the temp file is deleted, so the caller can tell a failed write
     * and keep the target.
     */
    private void storeGZipFile(File tempFile, String text, String enc) {
        FileOutputStream fos = null;
        boolean written = false;
        try {
            fos = new FileOutputStream(tempFile);
            GZIPOutputStream out = new GZIPOutputStream(fos);
            byte[] bytes = text.getBytes(enc);
            out.write(bytes, 0, bytes.length);
            // Closing the gzip stream finishes compression, writes the trailer and also closes
            // fos.
            out.close();
            fos.close();
            // written is set only after the closes return, so an IOException from encoding,
            // writing or closing leaves it false.
            written = true;
        } catch (IOException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
            	fos.close();
            } catch (IOException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
            // On failure the partial temp file is removed, which saveGZipFile detects through
            // tempFile.exists().
            if(!written) {
                tempFile.delete();
            }
        }
    }
   
    
    

    /**
     * Asks for a target file, points the document, the loader list and the tab title at it, then
     * writes there; returns the write result, or false when "save" is not true or the dialog is
     * cancelled.
     */
    private boolean saveAsFile() {
        Document doc = getDocument();
        //check save
        Boolean save = (Boolean) doc.getProperty("save");

        if((save != null) && save) {
            JFileChooser jFileChooser = new JFileChooser();
            FileFilters filters = new FileFilters();
            String filterName = AppPreferences.format;
            filters.setFileFilters(FormatChooser.formatType, filterName, jFileChooser);

            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE DOCUMENT"));
            jFileChooser.setCurrentDirectory(new File(AppPreferences.fileDirectory));

            String fs = (String)doc.getProperty("path");
            String tlang = (String)doc.getProperty("target-lang");

            if(fs == null) {
                fs = "";
            }

            // Suggests a name carrying the target language, split at the last dot: "/d/a.txt.gz"
            // with "de" becomes "/d/a.txt_de.gz", while "notes" with no dot becomes "notesde" with
            // no underscore.
            if(tlang != null) {
                int ind = fs.lastIndexOf(".");

                if(ind != -1) {
                    String ext = fs.substring(ind);
                    fs = fs.substring(0, ind) + "_" + tlang + ext;
                } else {
                    fs += tlang;
                }
            }

            jFileChooser.setSelectedFile(new File(fs));
            jFileChooser.repaint();

            int result = jFileChooser.showSaveDialog(topui);

            if(JFileChooser.APPROVE_OPTION == result) {
                File newFile = jFileChooser.getSelectedFile();
                // The chosen directory is remembered for the next chooser.
                AppPreferences.fileDirectory = newFile.getParent();

                String oldpath = (String) doc.getProperty("path");
                String path = newFile.getPath();

                // The new path and file are stored before writing, so they stay on the document
                // even when saveGZipFile then returns false.
                doc.putProperty("path", path);
                doc.putProperty("file", newFile);

                List docs = topui.getResourceLoader().getDocumentLoaderList();

                //remove prior resource to prevent duplication
                if(oldpath != null) {
                    // The old path is removed before the new one is added, so the list does not
                    // hold both.
                    docs.remove(oldpath);
                }

                docs.add(path);

                String oname = (String) doc.getProperty("name");
                String name = newFile.getName();

                JTabbedPane tabpane = tview.getTabbedPane();

                if(oname != null) {
                    // The tab is found by the document's previous name; when none matches, no
                    // title changes.
                    int i = tabpane.indexOfTab(oname);

                    if(i != -1) {
                        tabpane.setTitleAt(i, name);
                    }
                }

                doc.putProperty("name", name);

                return saveGZipFile(newFile, doc);
            }
        }

        return false;
    }

    /**
     * Writes a gzipped copy of the project's preview text next to the source under the localized
     * PREVIEW name, or at spath when given, and retries once through preview2 when that write
     * fails.
     */
    public void preview(Project pr, String spath) {
        Document sdoc = getDocument();
        String path = (String) sdoc.getProperty("path");
        String prev = pr.preview(sdoc);

        // Nothing happens when the project yields no preview text or the document has no path.
        if((prev != null) && (path != null)) {
            PlainDocument tdoc = new PlainDocument();

            try {
                tdoc.insertString(0, prev, null);

                //copy other properties
                if(sdoc.getProperty("skeleton") != null) {
                    // Carries skeleton and zname over to the plain preview document; saveGZipFile
                    // itself decides whether to merge by the skeletons field, not by these
                    // properties.
                    LinkedHashMap skeleton = (LinkedHashMap) sdoc.getProperty("skeleton");
                    tdoc.putProperty("skeleton", skeleton);
                }
                
                if(sdoc.getProperty("zname") != null) {
                    String name = (String) sdoc.getProperty("zname");
                    tdoc.putProperty("zname", name);
                }

            } catch(BadLocationException ex) {
                // A failed insert is only logged; the preview still proceeds with whatever tdoc
                // holds.
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }

            File file = new File(path);
            String name = file.getName();
            String extention = null;
            int i;
            
            // The extension is taken from the last dot and lowercased: "Story.TXT.GZ" gives ".gz",
            // and a name without a dot gives "".
            if((i = name.lastIndexOf(".")) != -1) {
                extention = name.substring(i, name.length()).toLowerCase();
            } else {
                extention = "";
            }

            String parent = file.getParent();
            String prevFilePath;

            if(spath == null) {
                prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
            } else {
                // The extension is appended only when spath lacks it, compared in lower case:
                // "/out/x" becomes "/out/x.gz", while "/out/X.GZ" is kept.
                if(spath.toLowerCase().endsWith(extention)) {
                    prevFilePath = spath;   // use the exact path
                } else {
                    prevFilePath = spath + extention;
                }

                //two source files are the same file - safe guard
                if(prevFilePath.equalsIgnoreCase(path)) {
                    // The comparison ignores case, so a target differing from the source path only
                    // in case is refused too.
                    JOptionPane.showMessageDialog(topui, "Never overwrite the original source language document!");

                    return;
                }
            }
            
            File previewFile = new File(prevFilePath);
            boolean save = saveGZipFile(previewFile, tdoc);

            if(!save) {
                // preview2 has no further fallback, so there are at most two write attempts.
                preview2(pr, spath);
            } else {
                if(spath == null) {
                    // The preview is opened in the resource view only when it was written to the
                    // default location.
                    topui.getResourceView().viewFile(previewFile);
                }
            }
        }
    }

    /**
     * Same steps as preview but with the project's preview2 text, and with no fallback when the
     * write fails.
     */
    public void preview2(Project pr, String spath) {
        Document sdoc = getDocument();
        String path = (String)sdoc.getProperty("path");
        String prev = pr.preview2(sdoc);

        if((prev != null) && (path != null)) {
            PlainDocument tdoc = new PlainDocument();

            try {
                tdoc.insertString(0, prev, null);

                //copy other properties
                if(sdoc.getProperty("skeleton") != null) {
                    LinkedHashMap skeleton = (LinkedHashMap) sdoc.getProperty("skeleton");
                    tdoc.putProperty("skeleton", skeleton);
                }
                
                if(sdoc.getProperty("zname") != null) {
                    String name = (String) sdoc.getProperty("zname");
                    tdoc.putProperty("zname", name);
                }

            } catch(BadLocationException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }

            File file = new File(path);

            String name = file.getName();
            String extention = null;
            int i;
            
            if((i = name.lastIndexOf(".")) != -1) {
                extention = name.substring(i, name.length()).toLowerCase();
            } else {
                extention = "";
            }

            String parent = file.getParent();
            String prevFilePath;

            if(spath == null) {
                prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
            } else {
                if(spath.toLowerCase().endsWith(extention)) {
                    prevFilePath = spath;   // use the exact path
                } else {
                    prevFilePath = spath + extention;
                }

                if(prevFilePath.equalsIgnoreCase(path)) {
                    JOptionPane.showMessageDialog(topui, "Never overwrite the original source language document!");

                    return;
                }
            }
            
            File previewFile = new File(prevFilePath);
            boolean save = saveGZipFile(previewFile, tdoc);

            if(save) {
                if(spath == null) {
                    topui.getResourceView().viewFile(previewFile);
                }
            } 
        }
    }

    /**
     * Replaces the whole document text with the project's translation, resets the caret and queues
     * a save; a null or empty translation returns false and leaves the document unchanged.
     */
    public boolean setTargetContent(Project p) {
        cancelSegmentStyle();
        ParagraphStyledDocument sdoc = (ParagraphStyledDocument) getDocument();

        String s = translate(sdoc, p);

        if((s != null) && (s.length() > 0)) {
            try {
                // The old text is removed first so the translation replaces it instead of being
                // added to it; a BadLocationException is only logged.
                sdoc.remove(0, sdoc.getLength());
            } catch(BadLocationException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }

            insertStringTags(sdoc, s);

            sdoc.setContents();

            JTextPane pane = getTextPane();

            if(pane != null) {
                pane.setCaretPosition(0);
            }

            // saveResource only queues saveFile on the event thread, so the write happens after
            // this method has returned true.
            saveResource();

            return true;
        }

        return false;
    }

    /**
     * Returns true when the caller may discard the document: there are no unsaved edits, the user
     * chose No, or the user chose Yes and the save succeeded. Cancel or closing the dialog returns
     * false.
     */
    private boolean okToAbandon() {
        Document doc = getDocument();
        //only save if the text has been changed
        Boolean state = (Boolean) doc.getProperty("state");

        if(!state) {
            return true;
        }

        int value = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE DOCUMENT?"), "CafeTran", JOptionPane.YES_NO_CANCEL_OPTION);

        switch(value) {
        case JOptionPane.YES_OPTION:
            return saveFile();

        case JOptionPane.NO_OPTION:
            return true;

        default:
            return false;
        }
    }

    public void saveAsResource() {
    	// invokeLater runs the dialog later on the Swing event thread, and the save result is
    	// dropped.
    	SwingUtilities.invokeLater(new Runnable() {
        	
        	public void run() {
        		saveAsFile();
        	}
        });
    }

    public void saveResource() {
    	SwingUtilities.invokeLater(new Runnable() {
        	public void run() {
        		saveFile();
        	}
        });
    }

    /**
     * Does nothing when okToAbandon refuses; otherwise it unregisters the document path and
     * removes the tab keyed by the name field.
     */
    public void closeResource() {
        if(!okToAbandon()) {
            return;
        }

        Object o = getDocument().getProperty("path");

        if(o != null) {
            String path = o.toString();
            List docs = topui.getResourceLoader().getDocumentLoaderList();
            docs.remove(path);
        }

        tview = topui.getTabView();
        tview.removeTab(name);
    }
}
