/*
 * Checks the notepad's text handling against real files. The encoding dialog stores its choice in
 * AppPreferences.en, and TextResource reads and writes byte for byte in that encoding. An unknown
 * encoding name falls back to UTF-8. Saving a styled document replaces the file, clears its
 * 'state' flag and leaves no backup file. The static preference is saved before and restored after
 * each test, because the chooser changes it.
 */
package translator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import javax.swing.JComboBox;
import javax.swing.text.DefaultStyledDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Notepad reference documents: read and written in the chosen character encoding, and saved. */
public class NotepadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The encoding preference as found before the test, put back afterwards so a changed value
     * does not carry into later tests.
     */
    private String en;

    @Before
    public void keep() {
        en = AppPreferences.en;
    }

    @After
    public void restore() {
        AppPreferences.en = en;
    }

    @Test
    public void chosenEncodingReadsAndWritesTheDocument() throws Exception {
        String text = "Łódź – Žluťoučký kůň";
        File doc = tmp.newFile("ref.txt");
        // The file is written in windows-1250, whose single-byte codes for these letters differ
        // from their UTF-8 bytes, so only a read in the chosen encoding gives the text back.
        Files.write(doc.toPath(), text.getBytes("windows-1250"));

        AppPreferences.en = "UTF-8";
        EnChooser chooser = new EnChooser(null, "Character encoding", false);
        DialogCloser.all(chooser.getContentPane(), JComboBox.class).get(0).setSelectedItem("windows-1250");
        DialogCloser.button(chooser.getContentPane(), DialogCloser.bundle("OK")).doClick();
        assertEquals("windows-1250", AppPreferences.en);

        TextResource notepad = new TextResource();
        assertEquals(text, notepad.loadTextFile(doc, AppPreferences.en));
        File copy = tmp.newFile("copy.txt");
        notepad.storeFile(copy, text, AppPreferences.en);
        // Equal bytes show storeFile wrote windows-1250 and not some other encoding.
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(copy.toPath()));

        // an encoding the runtime does not know is read as UTF-8
        Files.write(copy.toPath(), text.getBytes("UTF-8"));
        assertEquals(text, notepad.loadTextFile(copy, "x-unknown-encoding"));
    }

    @Test
    public void savingReplacesTheFileAndMarksTheDocumentSaved() throws Exception {
        File file = tmp.newFile("note.txt");
        Files.write(file.toPath(), "old text".getBytes("UTF-8"));
        DefaultStyledDocument doc = new DefaultStyledDocument();
        doc.insertString(0, "Größe: 5 m²", null);
        // The document is flagged as changed; a successful save must set the flag to FALSE.
        doc.putProperty("state", Boolean.TRUE);

        assertTrue(new TextResource().saveFile(file, doc));
        assertEquals("Größe: 5 m²", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(Boolean.FALSE, doc.getProperty("state"));
        assertEquals(0, tmp.getRoot().list((d, n) -> n.startsWith("Backup")).length);
    }
}
