/*
 * Checks how Memory loads, looks up, updates and saves translation memories. Each test writes a
 * small TMX file into a temporary folder and opens it with a fixed sequence: set both language
 * codes, call loadTM, then call finishLoadTM. Lookups go through the SegmentParser of the memory's
 * TMX. The tests cover exact and fuzzy matches, duplicate modes, read-only headers, the language
 * filter, importing a second file, the trial unit limit, question-mark patterns and cancelling
 * Save As on close. The trial test changes static fields shared across the JVM and restores them
 * in a finally block.
 */
package translator.tmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.AppPreferences;
import translator.AssembleParser;
import translator.DialogCloser;
import translator.SegmentParser;
import translator.SegmentPatternString;

/**
 * Opens small TMX files through Memory without a main window, the way ResourceLoader does it
 * (loadTM, then finishLoadTM), and looks segments up through the memory's parser.
 */
public class MemoryTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so files saved
     * by one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a TMX 1.4 document with en-US source and de-DE target variants. headerProps is
     * inserted verbatim inside the header element, as the read-only tests do with a prop element.
     * Segment texts are appended unescaped, so callers must pass text that is already valid XML.
     */
    private File writeTMX(String name, String headerProps, String... pairs) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The DTD is not next to the file, as usual for TMX files from other tools.
        sb.append("<!DOCTYPE tmx SYSTEM \"tmx14.dtd\">\n");
        sb.append("<tmx version=\"1.4\"><header creationtool=\"test\" srclang=\"en-US\" segtype=\"sentence\"");
        sb.append(" o-tmf=\"TMX\" adminlang=\"en\" datatype=\"plaintext\">").append(headerProps).append("</header><body>\n");
        // pairs alternates source and target, so {"a","b","c","d"} yields two tu elements, a→b and
        // c→d. An odd count would index past the end on the last step.
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append("<tu><tuv xml:lang=\"en-US\"><seg>").append(pairs[i]).append("</seg></tuv>");
            sb.append("<tuv xml:lang=\"de-DE\"><seg>").append(pairs[i + 1]).append("</seg></tuv></tu>\n");
        }
        sb.append("</body></tmx>\n");
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Sets both language codes before loadTM and finishes with finishLoadTM, the order the class
     * comment describes. de-DE is the code the tests later pass to getSegment.
     */
    private Memory open(File f) {
        Memory m = new Memory(f.getPath());
        m.setSourceLangCode("en-US");
        m.setTargetLangCode("de-DE");
        m.loadTM();
        m.finishLoadTM();
        return m;
    }

    /**
     * Fetches the parser from the memory's TMX on each call, so units added by updateMemory are
     * visible. The cleaned form of the segment is passed beside the raw one, and the tests rely on
     * it to match text that differs only in punctuation.
     */
    private TMXResult lookUp(Memory m, String segment) {
        SegmentParser parser = m.getTMX().getParser();
        return parser.translate(segment, parser.cleanSegment(segment), null, false);
    }

    @Test
    public void findsMatchesAndKeepsAnAddedUnitAfterSaving() throws IOException {
        File f = writeTMX("Legal.tmx", "",
                "The cat sleeps on the red sofa", "Die Katze schläft auf dem roten Sofa",
                "Open the file", "Öffnen Sie die Datei");
        Memory m = open(f);
        // The memory's name is the file name without its .tmx extension.
        assertEquals("Legal", m.getName());

        // Punctuation is not part of the key, so the full stop still gives the exact match.
        TMXResult exact = lookUp(m, "The cat sleeps on the red sofa.");
        assertNotNull(exact.getPerfectTranslationUnit());
        assertEquals("Die Katze schläft auf dem roten Sofa", exact.getPerfectTranslationUnit().getSegment("de-DE"));

        TMXResult fuzzy = lookUp(m, "The cat sleeps on the blue sofa");
        assertNull(fuzzy.getPerfectTranslationUnit());
        // The first slot of the returned array holds the score and the third holds the target
        // text, as the next assertions read them.
        Object[] best = fuzzy.getBestFuzzy(0);
        assertNotNull(best);
        // The score counts matched characters: the six shared words and their five spaces are 26
        // of the 31 characters of the segment.
        assertEquals(Integer.valueOf(83), best[0]);
        assertTrue(((String) best[2]).contains("Katze"));

        // The added pair is searchable at once, before any save. saveMemory(false) then writes it
        // back to the same file.
        m.updateMemory("Close the window", "Schließen Sie das Fenster", null, null);
        assertNotNull(lookUp(m, "Close the window").getPerfectTranslationUnit());
        m.saveMemory(false);

        // Reopening from disk shows the save kept both the added unit and the original ones.
        Memory reopened = open(f);
        TMXResult added = lookUp(reopened, "Close the window");
        assertNotNull(added.getPerfectTranslationUnit());
        assertEquals("Schließen Sie das Fenster", added.getPerfectTranslationUnit().getSegment("de-DE"));
        assertNotNull(lookUp(reopened, "Open the file").getPerfectTranslationUnit());
    }

    @Test
    public void keepNewerDuplicatesReplacesTheTarget() throws IOException {
        Memory m = open(writeTMX("Dup.tmx", "", "Open the file", "Datei öffnen"));
        // In mode 1 a later target for the same source replaces the stored one.
        m.setDuplicatesMode(1);
        m.updateMemory("Open the file", "Öffnen Sie die Datei", null, null);
        assertEquals("Öffnen Sie die Datei", lookUp(m, "Open the file").getPerfectTranslationUnit().getSegment("de-DE"));

        // In mode 2 the stored target stays, so the second update leaves "Öffnen Sie die Datei" in
        // place.
        m.setDuplicatesMode(2);
        m.updateMemory("Open the file", "Die Datei öffnen", null, null);
        assertEquals("Öffnen Sie die Datei", lookUp(m, "Open the file").getPerfectTranslationUnit().getSegment("de-DE"));
    }

    @Test
    public void readOnlyHeaderLoadsUnitsReadOnlyAndIsNotWritten() throws IOException {
        File f = writeTMX("Shared.tmx", "<prop type=\"x-read_only\">true</prop>",
                "Open the file", "Öffnen Sie die Datei");
        // The raw bytes are captured before opening, so the final comparison shows that neither
        // the load nor the save changed the file.
        byte[] before = Files.readAllBytes(f.toPath());
        Memory m = open(f);
        assertTrue(m.isReadOnly());
        // A read-only header makes the memory hold its units in a TMXReadOnlyUnitMap instead of
        // the ordinary map.
        assertTrue(m.getTMX().getTUMap() instanceof TMXReadOnlyUnitMap);
        assertNotNull(lookUp(m, "Open the file").getPerfectTranslationUnit());

        // Updating and saving a read-only memory must leave the file byte for byte as it was.
        m.updateMemory("Close the window", "Schließen Sie das Fenster", null, null);
        m.saveMemory(false);
        assertEquals(new String(before, StandardCharsets.UTF_8), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void languageFilterLoadsEveryUnit() throws IOException {
        File f = writeTMX("Filtered.tmx", "", "Open the file", "Öffnen Sie die Datei",
                "Close the window", "Schließen Sie das Fenster");
        // the filter keeps variants whose code is the bare language
        String tmx = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Only xml:lang values followed directly by ><seg> match, so each tuv loses its region
        // (en-US becomes en, de-DE becomes de) while the header's srclang keeps en-US. The memory
        // still asks for en-US and de-DE.
        Files.write(f.toPath(), tmx.replace("-US\"><seg>", "\"><seg>").replace("-DE\"><seg>", "\"><seg>").getBytes(StandardCharsets.UTF_8));
        Memory m = new Memory(f.getPath());
        m.setSourceLangCode("en-US");
        m.setTargetLangCode("de-DE");
        // With the filter on, units in the bare codes must still load. The second unit is checked
        // so that the test needs more than the first unit alone.
        m.setLangFilter(true);
        m.loadTM();
        m.finishLoadTM();
        assertNotNull(lookUp(m, "Close the window").getPerfectTranslationUnit());
    }

    @Test
    public void joinedFileAddsItsUnitsButNotItsSettings() throws IOException {
        Memory m = open(writeTMX("Main.tmx", "", "Open the file", "Öffnen Sie die Datei"));
        // importTM adds the units of Other.tmx. Its read-only prop does not turn the main memory
        // read-only.
        m.importTM(writeTMX("Other.tmx", "<prop type=\"x-read_only\">true</prop>",
                "Close the window", "Schließen Sie das Fenster").getPath());
        assertFalse(m.isReadOnly());
        assertNotNull(lookUp(m, "Open the file").getPerfectTranslationUnit());
        assertNotNull(lookUp(m, "Close the window").getPerfectTranslationUnit());
    }

    @Test
    public void trialVersionLoadsNoUnitsPastTheLimit() throws IOException {
        File f = writeTMX("Trial.tmx", "", "Open the file", "Öffnen Sie die Datei");
        // These three static fields are shared by every test in the JVM, so their values are saved
        // here and restored in the finally block.
        boolean trial = AppPreferences.isTrialVersion;
        int loaded = Memory.totalTUsLoaded;
        boolean shown = Memory.trialMessageDisplayed;
        try {
            AppPreferences.isTrialVersion = true;
            // With 1001 units already counted, the single unit in this file falls past the limit.
            Memory.totalTUsLoaded = 1001;
            // The limit message was already shown once in this session.
            Memory.trialMessageDisplayed = true;
            Memory m = open(f);
            // A loaded size of 0 shows the unit was skipped at load time, not merely missing from
            // lookups.
            assertEquals(0, m.getTMX().getTUMap().getLoadedSize());
            assertNull(lookUp(m, "Open the file").getPerfectTranslationUnit());
        } finally {
            AppPreferences.isTrialVersion = trial;
            Memory.totalTUsLoaded = loaded;
            Memory.trialMessageDisplayed = shown;
        }
    }

    @Test
    public void questionMarkUnitsBecomeSegmentPatterns() throws IOException {
        // A source starting with a question mark makes the unit an entry of the static
        // AssembleParser.segmentPatternsMap. Only that map is checked, so the returned memory is
        // not kept.
        open(writeTMX("Patterns.tmx", "", "?I have {1} apples", "?Ich habe {1} Äpfel"));
        // The key is a concrete sentence. It finds the pattern because {1} matches "3", which is
        // then stored in the fragments map under "1".
        SegmentPatternString key = new SegmentPatternString("I have 3 apples", null, false, false);
        SegmentPatternString found = (SegmentPatternString) AssembleParser.segmentPatternsMap.get(key);
        assertNotNull(found);
        assertEquals("Ich habe {1} Äpfel", found.getTarget());
        Map fragments = found.getSourceFragmentsMap();
        assertEquals("3", fragments.get("1"));
        // A sentence with nothing in the place of {1} finds no pattern.
        assertFalse(AssembleParser.segmentPatternsMap.containsKey(new SegmentPatternString("I have apples", null, false, false)));
    }

    @Test
    public void wildcardPatternWithDollarDoesNotStopTheLoad() throws IOException {
        // The source contains $ and *, both special in regular expressions. The load must continue
        // past this pattern, so the ordinary unit after it is still found.
        Memory m = open(writeTMX("Prices.tmx", "", "?Price in US$ * is {1}", "Preis in US$ * ist {1}",
                "Open the file", "Öffnen Sie die Datei"));
        assertNotNull(lookUp(m, "Open the file").getPerfectTranslationUnit());
    }

    // Yes to saving a changed memory without a TMX file, then Cancel in the Save As chooser
    // (the Swing one, which a test can answer): the memory stays open.
    @Test(timeout = 30000)
    public void cancelledSaveAsOnCloseKeepsTheMemoryOpen() throws Exception {
        // The dialogs need a display, so headless runs skip this test instead of failing.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // An empty path gives a memory with no TMX file. Closing it with a changed unit therefore
        // asks whether to save and then asks for a Save As target.
        Memory m = new Memory("");
        m.setSourceLangCode("en-US");
        m.setTargetLangCode("de-DE");
        // newTM creates the empty in-memory TMX that updateMemory then fills.
        m.newTM(1000);
        m.updateMemory("Print the page", "Drucken Sie die Seite", null, null);
        // javaFXReady is forced to false by reflection so the save path uses the Swing
        // JFileChooser, which DialogCloser can find and cancel. isJavaFXReady runs before the
        // field is read, so the value restored afterwards is the one that call left.
        Field fx = AppPreferences.class.getDeclaredField("javaFXReady");
        fx.setAccessible(true);
        AppPreferences.isJavaFXReady();
        Object ready = fx.get(null);
        fx.set(null, Boolean.FALSE);
        try {
            // closeMemory runs on the event thread because its modal dialogs block there.
            // Meanwhile the test thread waits for each dialog and answers it through
            // invokeAndWait.
            SwingUtilities.invokeLater(m::closeMemory);
            JOptionPane question = DialogCloser.waitFor(JOptionPane.class);
            SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.YES_OPTION));
            JFileChooser chooser = DialogCloser.waitFor(JFileChooser.class);
            SwingUtilities.invokeAndWait(chooser::cancelSelection);
            // The empty task lets closeMemory's remaining work on the event thread finish before
            // the assertions read the memory.
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            fx.set(null, ready);
        }
        // Cancelling Save As leaves the memory open with its unsaved unit still searchable.
        assertFalse(m.isClosed());
        assertNotNull(lookUp(m, "Print the page").getPerfectTranslationUnit());
    }
}
