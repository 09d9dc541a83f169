/*
 * Loads one entry of a zip archive as editable text and writes edited text back into a copy of
 * that archive. The entry is picked by a case-insensitive name match or, failing that, through the
 * ZipFileSelector dialog. When the format has a segment-tag pattern, tags are moved into a
 * skeleton map, and the text goes into a ParagraphStyledDocument. Saving and both previews call
 * saveZipXMLFile. It pairs each name in zipNames, by position, with a text from insertContent, and
 * rebuilds the archive in a temporary file that is renamed over the destination. Save requests are
 * queued on the Swing event thread, and the "state" property decides whether anything needs
 * saving.
 */
package translator.translatables;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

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

public class ZipDocument extends TextDocument implements Translatable {

    /**
     * Entry names taken from archives, in load order; each successful load appends one. On save,
     * names[i] is written with texts[i] from insertContent, so this list is exactly the set of
     * entries replaced in the rebuilt archive.
     */
    List zipNames = new ArrayList();

    /**
     * Builds the document without opening an editor tab, registering the path or moving a caret;
     * otherwise it follows the same steps as openFile. If the archive cannot be opened, only the
     * status bar reports it and doc is left as it was.
     */
    public void loadFile(File file, String format, String encoding, String zName) {

        // isXML is only ever set here, never cleared, so it stays true for later loads through
        // this object.
        if (format.startsWith("iWork")) {
            isXML = true;
        }

        String outString = null;

        // get segment tags pattern for file
        String regExp = FormatChooser.getFormatRegEx(format);

        ZipFile zipFile;
        try {
            zipFile = new ZipFile(file);
        } catch (ZipException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        } catch (IOException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        }

        Enumeration entries = zipFile.entries();
        ZipEntry entry = null;

        int esize = zipFile.size();

        String[] names = new String[esize];
        String entryName = null;
        int i = 0;
        String zipname = null;

        while (entries.hasMoreElements()) {
            entry = (ZipEntry) entries.nextElement();
            entryName = entry.getName();
            // The match ignores case but keeps the archive's own spelling, because
            // ZipFile.getEntry in loadZipFile looks names up exactly.
            if (zName != null && zName.equalsIgnoreCase(entryName)) {
                zipname = entryName;
                break;
            }
            names[i] = entryName;
            i++;
        }

        // Without a requested name or a match, the modal selector blocks here until closed, then
        // its fname is taken as the entry to read.
        if (zipname == null) {

            ZipFileSelector dlg = new ZipFileSelector(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE FILE"), names, true);
            Dimension dlgSize = dlg.getPreferredSize();
            Dimension frmSize = topui.getSize();
            Point loc = topui.getLocation();
            // Centres the dialog over the main window: for a frame of 800x600 at (100,50) and a
            // dialog of 240x80, x = (800-240)/2+100 = 380 and y = (600-80)/2+50 = 310.
            dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
            dlg.setVisible(true);
            zipname = dlg.fname;
        }

        List stories = new ArrayList();

        outString = loadZipFile(zipFile, zipname, encoding);

        // The archive is closed as soon as the entry has been read, whether or not the read
        // succeeded; saving later reopens it from disk.
        try {
            zipFile.close();
        } catch (IOException ex) {
            Logger.getLogger(IndesignIDMLDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        // A null result means loadZipFile has already reported the error; nothing is added to
        // skeletons or zipNames in that case.
        if (outString == null) {
            return;
        }

        LinkedHashMap skeleton = null;
        // An empty pattern means the format has no segment tags, so the text is kept whole and no
        // skeleton is added; otherwise the map filled through getContent is appended to skeletons.
        if (regExp.length() > 0) {
            skeleton = new LinkedHashMap();
            outString = getContent(outString, skeleton, regExp);
            skeletons.add(skeleton);
        }

        stories.add(outString);

        // Appended only after a successful read, so zipNames stays in step with the texts
        // insertContent will return on save.
        zipNames.add(zipname);

        // The text length is only the initial capacity of the gap buffer.
        GapContent gap = new GapContent(outString.length());
        doc = new ParagraphStyledDocument(gap, new StyleContext());

        String path = file.getPath();
        String name = file.getName();
        // "path" is read back by saving, previews and closeResource, "zname" is copied into
        // preview documents, and "name" is used by saveAsFile to find the tab.
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);
        doc.putProperty("zname", zipname);

        Iterator it = stories.iterator();
        while (it.hasNext()) {
            String story = (String) it.next();
            insertStringTags(doc, story);
        }

        // setContents runs once, after every story has been inserted.
        doc.setContents();

        setDocumentProperties(doc);
    }

    /**
     * Same loading as loadFile, plus registering the archive path with the resource loader,
     * opening an editor tab and resetting the caret.
     */
    public void openFile(File file, String format, String encoding, String zName) {

        if (format.startsWith("iWork")) {
            isXML = true;
        }

        String outString = null;

        // get segment tags pattern for file
        String regExp = FormatChooser.getFormatRegEx(format);

        ZipFile zipFile;
        try {
            zipFile = new ZipFile(file);
        } catch (ZipException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        } catch (IOException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        }

        Enumeration entries = zipFile.entries();
        ZipEntry entry = null;

        int esize = zipFile.size();

        String[] names = new String[esize];
        String entryName = null;
        int i = 0;
        String zipname = null;

        while (entries.hasMoreElements()) {
            entry = (ZipEntry) entries.nextElement();
            entryName = entry.getName();
            if (zName != null && zName.equalsIgnoreCase(entryName)) {
                zipname = entryName;
                break;
            }
            names[i] = entryName;
            i++;
        }

        if (zipname == null) {

            ZipFileSelector dlg = new ZipFileSelector(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE FILE"), names, true);
            Dimension dlgSize = dlg.getPreferredSize();
            Dimension frmSize = topui.getSize();
            Point loc = topui.getLocation();
            dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
            dlg.setVisible(true);
            zipname = dlg.fname;

        }

        List stories = new ArrayList();

        outString = loadZipFile(zipFile, zipname, encoding);

        try {
            zipFile.close();
        } catch (IOException ex) {
            Logger.getLogger(IndesignIDMLDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (outString == null) {
            return;
        }

        LinkedHashMap skeleton = null;
        if (regExp.length() > 0) {
            skeleton = new LinkedHashMap();
            outString = getContent(outString, skeleton, regExp);
            skeletons.add(skeleton);
        }

        stories.add(outString);

        zipNames.add(zipname);

        GapContent gap = new GapContent(outString.length());
        doc = new ParagraphStyledDocument(gap, new StyleContext());

        String path = file.getPath();
        String name = file.getName();
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);
        doc.putProperty("zname", zipname);
        String loadedPath = path;
        List docs = topui.getResourceLoader().getDocumentLoaderList();
        // The contains check keeps the path from being listed twice when the same archive is
        // opened again.
        if (!docs.contains(loadedPath)) {
            docs.add(loadedPath);
        }

        // The tab is opened before the text is inserted; getTextPane may still return null, hence
        // the check before the caret is set.
        openEditorTab(doc);

        Iterator it = stories.iterator();
        while (it.hasNext()) {
            String story = (String) it.next();
            insertStringTags(doc, story);
        }

        doc.setContents();

        JTextPane pane = getTextPane();
        if (pane != null) {
            pane.setCaretPosition(0);
        }

        setDocumentProperties(doc);
    }

    /**
     * Reads the whole entry into one byte array sized from the entry's declared uncompressed size
     * and decodes it with the given charset name. An unknown charset name raises
     * UnsupportedEncodingException, which is an IOException, so it also ends in the status-bar
     * error and a null result.
     */
    public String loadZipFile(ZipFile zfile, String name, String encoding) {

        String outString = null;

        InputStream is = null;

        try {
            ZipEntry entry = zfile.getEntry(name);
            int size = (int) entry.getSize();
            is = zfile.getInputStream(entry);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buf = new byte[size];
            // Reads until the buffer is full or the entry ends.
            bis.readNBytes(buf, 0, size);
            bis.close();

            outString = new String(buf, 0, buf.length, encoding);
        } catch (IOException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return outString;

    }

    /**
     * Returns false without writing when "state" is false (nothing unsaved), when the path is
     * empty or when "save" is not true; a null path means the document never had a file, so Save
     * As is used.
     */
    private boolean saveFile() {
        Document doc = null;

        doc = getDocument();

        // check state of document
        Boolean state = (Boolean) doc.getProperty("state");
        // "state" must be set on the document; a null value would fail when unboxed.
        if (!state) {
            return false;
        }

        String path = (String) doc.getProperty("path");

        // new file so do a Save As
        if (path == null) {
            return this.saveAsFile();
        }
        if (path.length() == 0) {
            return false;
        }

        Boolean save = (Boolean) doc.getProperty("save");
        if (save != null && save) {
            // save existing file

            File file = new File(path);
            // With no old file, the archive being replaced is also the source of all unchanged
            // entries.
            return saveZipXMLFile(file, null, doc);
        } else {
            return false;
        }

    }

    /**
     * Unchanged entries are read from oldFile when given, otherwise from newFile itself. The
     * result is built in a temporary file that replaces newFile only at the end. The method
     * returns true once the temporary archive exists, but clears "state" only when the rename
     * succeeds.
     */
    private boolean saveZipXMLFile(File newFile, File oldFile, Document doc) {
        try {
            ZipFile zipFile;
            if (oldFile == null) {
                zipFile = new ZipFile(newFile);
            } else {
                zipFile = new ZipFile(oldFile);
            }

            // A null result means the edited text could not be merged back into the original
            // structure.
            String[] texts = insertContent(doc);
            if (texts == null) {
                JOptionPane.showMessageDialog(topui, "The original source language document has been modified. Export may fail or be incomplete.");
                return false;
            }

            // The temporary file sits in the target's own folder, so the final rename stays on one
            // file system; its name is "Exp", a generated part, then the target name.
            File tempFile = File.createTempFile("Exp", newFile.getName(), newFile.getParentFile());

            // Copies zipNames in list order so that names[i] lines up with texts[i].
            String[] names = new String[zipNames.size()];
            int index = 0;
            for (Iterator it = zipNames.iterator(); it.hasNext();) {
                String zname = (String) it.next();
                names[index] = zname;
                index++;
            }

            storeZipFile(tempFile, zipFile, names, texts);
            // storeZipFile deletes the temporary file when writing fails, so its absence is the
            // failure signal.
            if (!tempFile.exists()) {
                JOptionPane.showMessageDialog(topui, "Cannot write the file " + newFile.getName());
                return false;
            }

            // The old target is deleted first because File.renameTo may refuse to replace an
            // existing file on some platforms.
            if (newFile.exists()) {
                newFile.delete();
            }
            if (tempFile.renameTo(newFile)) {
                // A false "state" marks the document as saved for okToAbandon and saveFile.
                Boolean state = false;
                doc.putProperty("state", state);
            } else {
                JOptionPane.showMessageDialog(topui, "CafeTran cannot rename the file to " + newFile.getName());

            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, e.getMessage());
        } catch (BadLocationException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, "The original source language document has been modified. Export may fail or be incomplete.");
        }
        return false;
    }

    /**
     * Works in two passes. First it copies every non-directory entry whose name is not in names,
     * byte for byte. Then it appends each names[i] with texts[i], so replaced entries end up at
     * the end of the new archive. It closes zipFile, and on an IOException it deletes the
     * temporary file.
     */
    public void storeZipFile(File tempFile, ZipFile zipFile, String[] names, String[] texts) {
        // write zipfile
        FileOutputStream fos = null;
        boolean done = false;
        try {
            fos = new FileOutputStream(tempFile);
            ZipOutputStream zos = new ZipOutputStream(fos);

            Enumeration entries = zipFile.entries();
            ZipEntry entry = null;
            String name = null;
            String text = null;

            byte[] buffer = new byte[1024];
            int bytesRead;
            InputStream is = null;

            // copy every entry except the translated ones
            while (entries.hasMoreElements()) {
                entry = (ZipEntry) entries.nextElement();
                // Directory entries are skipped; the files under them keep their full path names,
                // so the tree is still rebuilt.
                if (entry.isDirectory()) {
                    continue;
                }

                String oname = entry.getName();
                boolean con = false;
                // Names compare exactly here, including case.
                for (int i = 0; i < names.length; i++) {
                    name = names[i];
                    if (oname.equals(name)) {
                        con = true;
                    }
                }
                if (con) {
                    continue;
                }

                is = zipFile.getInputStream(entry);
                // A new ZipEntry carries only the name, so copied entries get default settings and
                // a fresh timestamp rather than those of the source entry.
                zos.putNextEntry(new ZipEntry(oname));
                while ((bytesRead = is.read(buffer)) != -1) {
                    zos.write(buffer, 0, bytesRead);
                }
            }
            if (is != null) {
                is.close();
            }
            // The source archive is closed here, before the new entries are written, so callers
            // must not use it afterwards.
            zipFile.close();

            // append the translated entries
            for (int i = 0; i < names.length; i++) {
                name = names[i];
                entry = new ZipEntry(name);
                zos.putNextEntry(entry);

                text = texts[i];

                // New entries are always written as UTF-8, whatever encoding was used to load
                // them.
                byte[] buf = text.getBytes("UTF-8");
                zos.write(buf, 0, buf.length);
            }
            // Closing the stream writes the archive's central directory; done is set only after
            // that, so an archive left incomplete is deleted in finally.
            zos.close();
            done = true;
        } catch (IOException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                fos.close();
            } catch (IOException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (!done) {
                tempFile.delete();
            }
        }

    }

    /**
     * Suggests a name with "_" and the target language before the extension, for example
     * "/docs/report.docx" with "de" becomes "/docs/report_de.docx", while "notes" becomes
     * "notesde". On approval it updates the path, file, loader list, tab title and name, then
     * writes the new archive using the previous path as the source of unchanged entries.
     */
    private boolean saveAsFile() {
        Document doc = this.getDocument();
        Boolean save = (Boolean) doc.getProperty("save");
        if (save != null && save) {
            JFileChooser jFileChooser = new JFileChooser();
            // create a file filter object
            FileFilters filters = new FileFilters();

            String filterName = AppPreferences.format;
            filters.setFileFilters(FormatChooser.formatType, filterName, jFileChooser);

            jFileChooser.setDialogTitle((ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE DOCUMENT")));

            jFileChooser.setCurrentDirectory(new File(AppPreferences.fileDirectory));
            String filePath = (String) doc.getProperty("path");
            String tlang = (String) doc.getProperty("target-lang");

            if (filePath == null) {
                filePath = "";
            }
            if (tlang != null) {
                int ind = filePath.lastIndexOf(".");
                if (ind != -1) {
                    String ext = filePath.substring(ind);
                    filePath = filePath.substring(0, ind) + "_" + tlang + ext;
                } else {
                    filePath += tlang;
                }
            }

            jFileChooser.setSelectedFile(new File(filePath));
            jFileChooser.repaint();
            int filesel = jFileChooser.showSaveDialog(topui);
            // if the user selected a file
            if (JFileChooser.APPROVE_OPTION == filesel) {
                File newFile = jFileChooser.getSelectedFile();

                // The chosen folder becomes the starting directory for later file dialogs.
                AppPreferences.fileDirectory = newFile.getParent();
                String oldpath = (String) doc.getProperty("path");
                String path = newFile.getPath();
                doc.putProperty("path", path);
                doc.putProperty("file", newFile);
                List docs = topui.getResourceLoader().getDocumentLoaderList();
                if (oldpath != null) {
                    docs.remove(oldpath);
                }
                docs.add(path);

                String oname = (String) doc.getProperty("name");
                String name = newFile.getName();
                JTabbedPane tabpane = tview.getTabbedPane();
                if (oname != null) {
                    int i = tabpane.indexOfTab(oname);
                    if (i != -1) {
                        tabpane.setTitleAt(i, name);
                    }
                }
                doc.putProperty("name", name);

                File oldFile = new File(oldpath);
                return saveZipXMLFile(newFile, oldFile, doc);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes the project's preview text into a copy of the source archive. By default the copy is
     * "<folder><separator><localized PREVIEW><extension>". A given spath gets the extension
     * appended unless its lowercased form already ends with it, so "/out/final" becomes
     * "/out/final.docx". A target equal to the source path, ignoring case, is refused. If writing
     * fails, preview2 is tried, and only a default-path preview is shown afterwards.
     */
    @Override
    public void preview(Project pr, String spath) {
        Document sdoc = getDocument();

        String path = (String) sdoc.getProperty("path");

        String prev;
        // Uncleaned documents are previewed through previewUnclean instead of preview.
        if (isUncleaned) {
            prev = pr.previewUnclean(sdoc);
        } else {
            prev = pr.preview(sdoc);
        }

        if (prev != null && path != null) {
            PlainDocument tdoc = new PlainDocument();
            try {
                tdoc.insertString(0, prev, null);

                // The plain preview document carries over the skeleton and entry name so that
                // insertContent can rebuild the entry from it.
                if (sdoc.getProperty("skeleton") != null) {

                    LinkedHashMap skeleton = (LinkedHashMap) sdoc.getProperty("skeleton");
                    tdoc.putProperty("skeleton", skeleton);

                }
                if (sdoc.getProperty("zname") != null) {
                    String name = (String) sdoc.getProperty("zname");
                    tdoc.putProperty("zname", name);

                }
            } catch (BadLocationException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
            File file = new File(path);

            String name = file.getName();
            String extention = null;
            int i;
            if ((i = name.lastIndexOf(".")) != -1) {
                extention = name.substring(i, name.length()).toLowerCase();
            } else {
                extention = "";
            }

            String parent = file.getParent();

            String prevFilePath;
            if (spath == null) {
                prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
            } else {
                if (spath.toLowerCase().endsWith(extention)) {
                    prevFilePath = spath;
                } else {
                    prevFilePath = spath + extention;
                }

                if (prevFilePath.equalsIgnoreCase(path)) {
                    JOptionPane.showMessageDialog(topui, "Never overwrite the original source language document!");
                    return;
                }

            }

            File previewFile = new File(prevFilePath);

            // The source archive at path supplies every entry that is not replaced.
            boolean save = saveZipXMLFile(previewFile, file, tdoc);

            if (!save) {
                preview2(pr, spath);
            } else {
                if (spath == null) {
                    topui.getResourceView().viewFile(previewFile);
                }
            }

        }
    }

    /**
     * Same as preview, but uses the project's second preview method; uncleaned documents get no
     * preview at all, and a failed save has no further fallback.
     */
    @Override
    public void preview2(Project pr, String spath) {
        Document sdoc = getDocument();

        String path = (String) sdoc.getProperty("path");

        String prev;
        if (isUncleaned) {
            return;
        } else {
            prev = pr.preview2(sdoc);
        }

        if (prev != null && path != null) {
            PlainDocument tdoc = new PlainDocument();
            try {
                tdoc.insertString(0, prev, null);

                if (sdoc.getProperty("skeleton") != null) {

                    LinkedHashMap skeleton = (LinkedHashMap) sdoc.getProperty("skeleton");
                    tdoc.putProperty("skeleton", skeleton);

                }
                if (sdoc.getProperty("zname") != null) {
                    String name = (String) sdoc.getProperty("zname");
                    tdoc.putProperty("zname", name);

                }
            } catch (BadLocationException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
            File file = new File(path);

            String name = file.getName();
            String extention = null;
            int i;
            if ((i = name.lastIndexOf(".")) != -1) {
                extention = name.substring(i, name.length()).toLowerCase();
            } else {
                extention = "";
            }

            String parent = file.getParent();

            String prevFilePath;
            if (spath == null) {
                prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
            } else {
                if (spath.toLowerCase().endsWith(extention)) {
                    prevFilePath = spath;
                } else {
                    prevFilePath = spath + extention;
                }

                if (prevFilePath.equalsIgnoreCase(path)) {
                    JOptionPane.showMessageDialog(topui, "Never overwrite the original source language document!");
                    return;
                }

            }

            File previewFile = new File(prevFilePath);

            boolean save = saveZipXMLFile(previewFile, file, tdoc);

            if (save) {
                if (spath == null) {
                    topui.getResourceView().viewFile(previewFile);
                }
            }
        }
    }

    /**
     * Replaces the whole document with the text returned by translate, rebuilds the tags and
     * contents, resets the caret and queues a save. If the translation is null or empty, the
     * method returns false and the document is left untouched.
     */
    @Override
    public boolean setTargetContent(Project p) {

        ParagraphStyledDocument sdoc = (ParagraphStyledDocument) getDocument();

        String s = translate(sdoc, p);

        if (s != null && s.length() > 0) {
            try {
                // A failed removal is only logged; the translated text is still inserted.
                sdoc.remove(0, sdoc.getLength());
            } catch (BadLocationException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
            insertStringTags(sdoc, s);
            sdoc.setContents();

            JTextPane pane = getTextPane();
            if (pane != null) {
                cancelSegmentStyle();
                pane.setCaretPosition(0);
            }

            // The save is queued with invokeLater, so it runs after this method returns and writes
            // only when "state" and "save" are both true.
            saveResource();

            return true;
        }

        return false;

    }

    /**
     * Returns true when nothing is unsaved or the user chooses No. Yes returns the result of
     * saveFile, while Cancel or closing the prompt returns false and keeps the document open.
     */
    private boolean okToAbandon() {
        Boolean state;
        Document doc = this.getDocument();
        // check state of document
        state = (Boolean) doc.getProperty("state");
        if (!state) {
            return true;
        }
        int value = JOptionPane.showConfirmDialog(topui, (ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE DOCUMENT?")), "CafeTran", JOptionPane.YES_NO_CANCEL_OPTION);
        switch (value) {
            case JOptionPane.YES_OPTION:
                return this.saveFile();
            case JOptionPane.NO_OPTION:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void saveAsResource() {
        // Deferred to the Swing event thread; the boolean result of saveAsFile is discarded.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                ZipDocument.this.saveAsFile();
            }
        });
    }

    @Override
    public void saveResource() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                ZipDocument.this.saveFile();
            }
        });

    }

    /**
     * Does nothing if okToAbandon declines. Otherwise it unregisters the path from the loader list
     * and removes the tab titled by the inherited name field.
     */
    @Override
    public void closeResource() {

        if (!okToAbandon()) {
            return;
        }

        Object pathObject = this.getDocument().getProperty("path");
        if (pathObject != null) {
            String path = pathObject.toString();
            List docs = topui.getResourceLoader().getDocumentLoaderList();
            docs.remove(path);
        }

        tview = topui.getTabView();

        tview.removeTab(name);
    }
}
