package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;

import translator.tmx.Memory;
import translator.tmx.TMXUnit;
import translator.xliff.XLIFFUnit;

/**
 * Matches from an open memory on a project made from a text document: inserting matches while
 * translating, inserting exact matches for the whole project, preliminary matching and the
 * exchange of its memory.
 */
public class MemoryMatchingTest extends EditorTestBase {

    /**
     * The three sentences become units 0, 1 and 2. Sentence 1 is a memory source word for word,
     * sentence 0 differs from one in a single word, and sentence 2 has no match.
     */
    private static final String DOC = "The cat sleeps on the blue sofa. The dog barks. The bird sings.";

    /**
     * The third pair matches nothing in DOC unless a test appends "Open the file." as a fourth
     * sentence.
     */
    private File memoryFile() throws Exception {
        return writeTMX("Work.tmx",
                "The cat sleeps on the red sofa.", "Die Katze schl\u00e4ft auf dem roten Sofa.",
                "The dog barks.", "Der Hund bellt.",
                "Open the file.", "Datei \u00f6ffnen.");
    }

    /**
     * Index i counts the units of the current file from 0, in sentence order.
     */
    private static XLIFFUnit unit(Project p, int i) {
        return (XLIFFUnit) p.getXLIFF().getCurrentFile().getBody().getTransUnits().get(i);
    }

    private static JMenu translate() {
        return topui.getWorkflowView().getTranslateMenu();
    }

    private static void editAndWait(Project p, int i) throws Exception {
        onEdt(() -> p.edit("#" + i));
        // the memory lookups run in workers and report back on the event thread
        Thread.sleep(300);
        flush();
    }

    /** Sources of the memory units the preliminary matching kept for the memory. */
    private static Set<String> pretranslated(Memory m) {
        // collectPretranslatedTUs fills an untyped set, so each element is cast to TMXUnit.
        Set units = new HashSet();
        m.collectPretranslatedTUs(units);
        Set<String> sources = new HashSet<>();
        for (Object o : units) {
            // Keyed by the en-US segment, so the result holds source sentences.
            sources.add(((TMXUnit) o).getSegment("en-US"));
        }
        return sources;
    }

    /** Translate › Preliminary matching …, with the memory ticked in the dialog. */
    private static void pretranslate(Memory m, String item) throws Exception {
        // The presser is started before the menu is chosen, so it is already watching when the
        // dialog shows. It ticks the box bearing the memory's name.
        Thread start = pressWhenShown(bundle("START PRELIMINARY MEMORY MATCHING"), m.getName());
        choose(translate(), item);
        start.join();
        // The matching goes on after the dialog closes; the memory going inactive marks its end.
        await("the preliminary matching", () -> !m.isActive());
    }

    /** An exact match goes in on entering the segment; the best fuzzy match on request. */
    @Test(timeout = 60000)
    public void exactMatchIsInsertedAndBestFuzzyMatchOnRequest() throws Exception {
        Project p = createProject(DOC);
        openMemory(memoryFile());

        editAndWait(p, 1);
        assertEquals("Der Hund bellt.", topui.getTargetPane().getText().trim());

        editAndWait(p, 0);
        // Sentence 0 has only a fuzzy match, so entering it leaves the target empty.
        assertEquals("", topui.getTargetPane().getText().trim());
        // Element 0 of the first fuzzy result holds its score.
        Object[] best = (Object[]) topui.getMemoryView().getTranslateEvent().getTranslationResult().getFuzzyResult()[0];
        assertNotNull(best);
        int score = (Integer) best[0];
        // "red" against "blue" keeps the score below 100 while the rest of the sentence keeps it
        // above 50.
        assertTrue(String.valueOf(score), score > 50 && score < 100);

        choose(translate(), "MenuTransSegMatchesInsertFuzzy1");
        assertEquals("Die Katze schl\u00e4ft auf dem roten Sofa.", topui.getTargetPane().getText().trim());
        // The inserted match's score is recorded on the unit.
        assertEquals(score, unit(p, 0).getMatch());
        // stored with the segment when the translator moves on
        choose(topui.getWorkflowView().getActionMenu(), "MenuTransActionNextSegment");
        assertEquals("Die Katze schl\u00e4ft auf dem roten Sofa.", unit(p, 0).getTargetText().trim());
    }

    /** Translate › Insert exact matches fills the untranslated segments that have one. */
    @Test(timeout = 60000)
    public void exactMatchesAreInsertedForTheWholeProject() throws Exception {
        Project p = createProject(DOC + " Open the file.");
        openMemory(memoryFile());
        // a locked segment is left alone even though the memory has it
        unit(p, 3).locked = true;
        choose(translate(), "MenuTransInsertAllExactMatches");
        // The insertion finishes after the menu returns, so the test waits for unit 1 to get its
        // target.
        await("the insertion", () -> unit(p, 1).getTargetText().length() > 0);

        assertEquals("Der Hund bellt.", unit(p, 1).getTargetText());
        assertEquals(100, unit(p, 1).getMatch());
        // Units 0 and 2 have no exact match, so they stay empty.
        assertEquals("", unit(p, 0).getTargetText().trim());
        assertEquals("", unit(p, 2).getTargetText().trim());
        assertEquals("", unit(p, 3).getTargetText().trim());
    }

    /** Preliminary matching of all segments keeps the matches of every segment. */
    @Test(timeout = 60000)
    public void preliminaryMatchingOfAllSegments() throws Exception {
        Project p = createProject(DOC);
        Memory m = openMemory(memoryFile());
        pretranslate(m, "MenuTransPreTranslateAllSegments");
        Set<String> found = pretranslated(m);
        // Only the two DOC sentences that have matches are kept. "Open the file." is not in DOC,
        // so its memory unit is left out.
        assertEquals(2, found.size());
        assertTrue(found.contains("The cat sleeps on the red sofa."));
        assertTrue(found.contains("The dog barks."));
        // targets are not filled by preliminary matching
        assertEquals("", unit(p, 1).getTargetText().trim());
    }

    /** Rule: "untranslated segments" passes over a segment that has a target. */
    @Test(timeout = 60000)
    public void preliminaryMatchingOfUntranslatedSegmentsSkipsTranslatedOnes() throws Exception {
        Project p = createProject(DOC);
        Memory m = openMemory(memoryFile());
        editAndWait(p, 1);
        // the exact match went in on entering, and is stored on moving on
        choose(topui.getWorkflowView().getActionMenu(), "MenuTransActionNextSegment");
        assertEquals("Der Hund bellt.", unit(p, 1).getTargetText());
        pretranslate(m, "MenuTransPreTranslateUntranslatedSegs");
        Set<String> found = pretranslated(m);
        // Unit 1 already has a target, so only sentence 0's match is kept.
        assertEquals(1, found.size());
        assertTrue(found.contains("The cat sleeps on the red sofa."));
    }

    /** The Swing file chooser that comes up gets this file and is approved. */
    private static Thread chooseFile(File f) {
        Thread t = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        for (JFileChooser fc : all(w, JFileChooser.class)) {
                            SwingUtilities.invokeLater(() -> {
                                fc.setSelectedFile(f);
                                fc.approveSelection();
                            });
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** The preliminary matches are exported as a memory and imported read-only. */
    @Test(timeout = 60000)
    public void preliminaryMatchingMemoryIsExportedAndImported() throws Exception {
        createProject(DOC);
        Memory m = openMemory(memoryFile());
        pretranslate(m, "MenuTransPreTranslateAllSegments");

        // the Swing choosers, as without JavaFX
        Field fx = AppPreferences.class.getDeclaredField("javaFXReady");
        fx.setAccessible(true);
        Object wasFX = fx.get(null);
        fx.set(null, Boolean.FALSE);
        try {
            File out = new File(tmp.newFolder("exchange"), "Pretranslation.tmx");
            // Started before the export, because the export's chooser holds up the event thread
            // until it is approved.
            Thread chooser = chooseFile(out);
            onEdt(() -> topui.getMemoryView().exportPretranslationNew());
            chooser.join();
            flush();
            String tmx = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            assertTrue(tmx, tmx.contains("Der Hund bellt."));
            assertTrue(tmx, tmx.contains("Die Katze schl\u00e4ft auf dem roten Sofa."));
            // "Datei" is only in the memory unit that matched nothing, so the export holds just
            // the preliminary matches.
            assertFalse(tmx, tmx.contains("Datei"));

            // With the other memories gone, the imported one is the only local memory, at index 0.
            onEdt(() -> topui.getMemoryView().removeAllMemories());
            Thread chooser2 = chooseFile(out);
            Thread ok = pressWhenShown(bundle("OK"));
            // Posted with invokeLater so the test thread stays free while the chooser and the OK
            // dialog are up.
            SwingUtilities.invokeLater(() -> topui.getMemoryView().importPretranslationNew());
            chooser2.join();
            ok.join();
            final Memory[] in = new Memory[1];
            await("the imported memory", () -> {
                List mems = topui.getMemoryView().getLocalMemories();
                in[0] = mems.isEmpty() ? null : (Memory) mems.get(0);
                // A loaded size of 2 means both exported pairs are in.
                return in[0] != null && in[0].getTMX() != null && in[0].getTMX().getTUMap().getLoadedSize() == 2;
            });
            Thread.sleep(200);
            flush();
            // The name is the file name without ".tmx".
            assertEquals("Pretranslation", in[0].getName());
            assertTrue(in[0].isReadOnly());
            assertEquals("Der Hund bellt.", lookUp(in[0], "The dog barks.").getPerfectTranslationUnit().getSegment("de-DE"));
            // "Open the file." was never exported, so it has no exact unit.
            assertNull(lookUp(in[0], "Open the file.").getPerfectTranslationUnit());
        } finally {
            fx.set(null, wasFX);
        }
    }
}
