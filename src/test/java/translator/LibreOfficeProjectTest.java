/*
 * Each test starts a fresh application through ProjectUi, switches its connection to LibreOffice,
 * and blocks until the resource view reports LibreOffice as available. Test documents are written
 * as minimal ODT zip packages in a temporary folder. One test builds a project through the
 * dashboard's configuration dialog, edits segments, and exports. The other opens documents for
 * preview on an existing project. After a segment is edited, the text selected in LibreOffice is
 * read over UNO through the translatable's private document field. This shows whether editing
 * moved the selection to that segment.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.star.container.XIndexAccess;
import com.sun.star.frame.XModel;
import com.sun.star.text.XTextRange;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.view.XSelectionSupplier;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Translate via LibreOffice: with LibreOffice as the application connection, a
 * "LibreOffice Document" project opens its document in LibreOffice (headless soffice, Debian
 * package libreoffice-writer-nogui), each segment opened is selected there, and the export puts
 * the translations into the document; the LibreOffice preview of an ordinary project follows its
 * segments.
 */
public class LibreOfficeProjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started anew for each test and closed after it.
     */
    private ProjectUi ui;

    @Before
    public void setUp() throws Exception {
        ui = ProjectUi.start();
    }

    @After
    public void tearDown() throws Exception {
        ui.close();
    }

    /** Preferences › Application connection › LibreOffice */
    private ResourceView connect() throws Exception {
        ResourceView rv = ui.topui.getResourceView();
        // The preference and the resource view are changed together on the event thread, before
        // any waiting starts.
        ProjectUi.onEdt(() -> {
            AppPreferences.editorAPI = 1;
            rv.setTranslatable(1);
        });
        // Polled until LibreOffice answers, so every test begins with a live connection.
        ProjectUi.waitFor("the LibreOffice connection", rv::isLibreOfficeAvailable);
        return rv;
    }

    @Test(timeout = 180000)
    public void documentIsTranslatedInLibreOffice() throws Exception {
        ResourceView rv = connect();
        // Three paragraphs, which the later wait expects as exactly three translation units.
        File doc = odt(new File(tmp.newFolder("in"), "geschichte.odt"), "Die Katze schläft.", "Der Hund bellt.", "Der Vogel singt.");
        AppPreferences.projectLocationDir = tmp.newFolder("projects").getPath();
        // Dashboard › Translate via LibreOffice, with the dashboard's language pair
        DashboardView dashboard = ui.topui.getDashboardView();
        dashboard.getProjectFile().setAttribute("source-language", "de-DE");
        dashboard.getProjectFile().setAttribute("target-language", "en-US");
        // Posted with invokeLater so that this thread stays free to find and fill the
        // configuration dialog that the call opens.
        SwingUtilities.invokeLater(() -> dashboard.showProjectFile(dashboard.getProjectFile(), 5, true));
        JDialog d = ui.dialog(ProjectUi.bundle("PROJECT CONFIGURATION"));
        ProjectUi.onEdt(() -> {
            // The fields are picked by component name, not by position in the dialog.
            for (JTextField f : DialogCloser.all(d.getContentPane(), JTextField.class)) {
                if ("ProjectName".equals(f.getName())) {
                    f.setText("story");
                } else if ("original".equals(f.getName())) {
                    f.setText(doc.getPath());
                }
            }
        });
        for (JButton b : DialogCloser.all(d.getContentPane(), JButton.class)) {
            if (ProjectUi.bundle("FINISH").equals(b.getText())) {
                SwingUtilities.invokeLater(b::doClick);
            }
        }
        // The project is built off this thread, so each step of the chain is null-checked until
        // the current file holds all three units.
        ProjectUi.waitFor("the segments", () -> ui.project() != null && ui.project().getXLIFF() != null
                && ui.project().getXLIFF().getCurrentFile() != null
                && ui.project().getXLIFF().getCurrentFile().getBody().getTUCount() == 3);
        Project p = ui.project();
        assertEquals(1, p.getLibreOfficeMode());
        // LibreOffice stands for the project's document
        Translatable lo = rv.getExternalTranslatable();
        // assertSame checks that the project uses the very object connected to LibreOffice, not a
        // copy of it.
        assertSame(lo, p.getTranslatable());

        ui.translate(p, 0, "Die Katze schläft.", "The cat sleeps.");
        ui.translate(p, 1, "Der Hund bellt.", "The dog barks.");
        // Segment ids count from zero, so "#2" is the third paragraph; the flush lets queued UI
        // work reach LibreOffice before the selection is read.
        ProjectUi.onEdt(() -> p.edit("#2"));
        ProjectUi.flush();
        assertEquals("Der Vogel singt.", selection(lo));
        // Going back to an earlier segment checks that the selection follows in both directions.
        ProjectUi.onEdt(() -> p.edit("#1"));
        ProjectUi.flush();
        assertEquals("Der Hund bellt.", selection(lo));

        SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().export());
        ProjectUi.waitFor("completion", () -> ui.messages.contains(ProjectUi.bundle("EXPORT COMPLETED")));
        // The exported file sits beside the skeleton and is named from the original plus the
        // language pair, here geschichte_de-DE_en-US.odt.
        File out = new File(new File(p.getSkeletonReference()).getParentFile(), "geschichte_de-DE_en-US.odt");
        // Each tag becomes "|", so "<text:p>The cat sleeps.</text:p>" reads "|The cat sleeps.|";
        // each sentence must fill a whole paragraph, and the untranslated third stays in German.
        String text = content(out).replaceAll("<[^>]*>", "|");
        assertTrue(text, text.contains("|The cat sleeps.|") && text.contains("|The dog barks.|") && text.contains("|Der Vogel singt.|"));
    }

    @Test(timeout = 180000)
    public void previewInLibreOfficeFollowsTheSegments() throws Exception {
        ResourceView rv = connect();
        Translatable lo = rv.getExternalTranslatable();
        File in = tmp.newFolder("in");
        File other = odt(new File(in, "other.odt"), "Ein anderes Dokument.");
        File doc = odt(new File(in, "story.odt"), "Die Katze schläft.", "Der Hund bellt.");
        Project p = ui.createProject(doc, "LibreOffice (*.odt/ods/odp/odg)", tmp.newFolder("project"));
        // Resources › Open LibreOffice for preview…, for another document first: the last one chosen is shown
        ProjectUi.onEdt(() -> rv.openOOForPreview(other.getPath()));
        // Two documents are opened in turn, so the location check shows that the second one
        // replaced the first.
        ProjectUi.onEdt(() -> rv.openOOForPreview(doc.getPath()));
        assertEquals(doc.getPath(), lo.getLocation());
        ProjectUi.onEdt(() -> p.edit("#1"));
        ProjectUi.flush();
        assertEquals("Der Hund bellt.", selection(lo));
    }

    /** The text selected in the LibreOffice document. */
    private static String selection(Translatable lo) throws Exception {
        // Reads the translatable's private "document" field by reflection, so renaming that field
        // breaks this helper.
        Field f = lo.getClass().getDeclaredField("document");
        f.setAccessible(true);
        XModel model = UnoRuntime.queryInterface(XModel.class, f.get(lo));
        // The controller's selection is treated as an indexed collection of text ranges, and only
        // the first range's string is returned.
        Object sel = UnoRuntime.queryInterface(XSelectionSupplier.class, model.getCurrentController()).getSelection();
        return UnoRuntime.queryInterface(XTextRange.class, UnoRuntime.queryInterface(XIndexAccess.class, sel).getByIndex(0)).getString();
    }

    /** A text document with one paragraph a string, in the plainest ODF package. */
    private static File odt(File f, String... paragraphs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String s : paragraphs) {
            // Each string is inserted into the XML as it is, so the paragraphs must not contain
            // markup characters such as < or &.
            body.append("<text:p>").append(s).append("</text:p>");
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            byte[] type = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
            ZipEntry e = new ZipEntry("mimetype");
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // rejects it; ODF expects the uncompressed mimetype as the first entry.
            e.setMethod(ZipEntry.STORED);
            e.setSize(type.length);
            CRC32 crc = new CRC32();
            crc.update(type);
            e.setCrc(crc.getValue());
            zip.putNextEntry(e);
            zip.write(type);
            // The manifest lists only the package root and content.xml, the one part this document
            // has.
            zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
            zip.write(("<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
                    + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
                    + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("content.xml"));
            zip.write(("<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                    + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\">"
                    + "<office:body><office:text>" + body + "</office:text></office:body></office:document-content>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private static String content(File odt) throws Exception {
        try (ZipFile zip = new ZipFile(odt)) {
            // Returns content.xml whole as UTF-8, for the export check to search.
            return new String(zip.getInputStream(zip.getEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
