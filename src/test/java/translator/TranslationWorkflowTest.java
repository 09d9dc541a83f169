/*
 * Drives the editor's Action menu through the window held by EditorTestBase, on a project made
 * from a three-sentence text in which each sentence becomes one unit. Each test opens a segment
 * with p.edit and calls flush before reading the panes, then types into the target pane or selects
 * source text, chooses a menu action, and checks the result. The checks cover the unit list, the
 * open memory looked up by exact source, and the saved project, memory or preview file.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JMenu;

import org.junit.Test;

import translator.tmx.Memory;
import translator.tmx.TMXResult;
import translator.xliff.XLIFFUnit;

/**
 * The editor's Action menu on a project made from a text document: confirming a segment into the
 * open memory, moving, joining and splitting, notes and bookmarks.
 */
public class TranslationWorkflowTest extends EditorTestBase {

    /**
     * The three sentences give three units, which the join and split test counts; the preview must
     * give this exact text back.
     */
    private static final String DOC = "The cat sleeps. The dog barks. The bird sings.";

    private static XLIFFUnit current(Project p) {
        return (XLIFFUnit) p.getCurrentTransUnit();
    }

    /**
     * The list is fetched again at each call, so it reflects joins and splits made since the last
     * call.
     */
    private static List units(Project p) {
        return p.getXLIFF().getCurrentFile().getBody().getTransUnits();
    }

    /**
     * Sources are trimmed so that surrounding white space plays no part in the comparisons.
     */
    private static String source(Object unit) {
        return ((XLIFFUnit) unit).getSourceText().trim();
    }

    private static JMenu action() {
        return topui.getWorkflowView().getActionMenu();
    }

    /** Action › Add segment to memory and go to next segment. */
    @Test(timeout = 60000)
    public void confirmedSegmentGoesIntoTheMemoryAndTheProject() throws Exception {
        Project p = createProject(DOC);
        // The memory holds only the bird sentence, so the cat sentence has no exact match until
        // the action stores it, as the assertion before the menu choice confirms.
        Memory m = openMemory(writeTMX("Work.tmx", "The bird sings.", "Der Vogel singt."));
        onEdt(() -> p.edit("#0"));
        flush();
        XLIFFUnit first = current(p);
        // The target is set to the source pane's text with the sentence swapped for its German
        // translation.
        onEdt(() -> topui.getTargetPane().setText(topui.getSourcePane().getText().replace("The cat sleeps.", "Die Katze schl\u00e4ft.")));
        assertNull(lookUp(m, "The cat sleeps.").getPerfectTranslationUnit());

        // This one action both stores the pair in the open memory and moves on; the checks after
        // it cover the move, the earlier unit's target and the memory entry.
        choose(action(), "MenuTransActionAddSegmentToMemoryAndGoToNext");

        assertEquals("The dog barks.", source(current(p)));
        assertEquals("Die Katze schl\u00e4ft.", first.getTargetText().trim());
        TMXResult r = lookUp(m, "The cat sleeps.");
        assertNotNull(r.getPerfectTranslationUnit());
        assertEquals("Die Katze schl\u00e4ft.", r.getPerfectTranslationUnit().getSegment("de-DE").trim());
        // saved with the memory, the unit is in its file
        onEdt(() -> m.saveMemory(false));
        assertTrue(new String(Files.readAllBytes(new File(m.getPath()).toPath()), StandardCharsets.UTF_8)
                .contains("Die Katze schl\u00e4ft."));
    }

    /** Rule: moving on without "add" keeps the memory as it was. */
    @Test(timeout = 60000)
    public void plainMoveDoesNotStoreTheSegment() throws Exception {
        Project p = createProject(DOC);
        Memory m = openMemory(writeTMX("Move.tmx", "The bird sings.", "Der Vogel singt."));
        onEdt(() -> p.edit("#0"));
        flush();
        onEdt(() -> topui.getTargetPane().setText(topui.getSourcePane().getText().replace("The cat sleeps.", "Die Katze schl\u00e4ft.")));
        // Next segment moves on and keeps the typed target in the unit, yet the memory still lacks
        // the cat sentence.
        choose(action(), "MenuTransActionNextSegment");
        assertEquals("The dog barks.", source(current(p)));
        assertEquals("Die Katze schl\u00e4ft.", ((XLIFFUnit) units(p).get(0)).getTargetText().trim());
        assertNull(lookUp(m, "The cat sleeps.").getPerfectTranslationUnit());
    }

    /** Next, previous, join the next segment, split at the source caret. */
    @Test(timeout = 60000)
    public void segmentsAreMovedJoinedAndSplit() throws Exception {
        Project p = createProject(DOC);
        onEdt(() -> p.edit("#0"));
        flush();
        choose(action(), "MenuTransActionNextSegment");
        assertEquals("The dog barks.", source(current(p)));
        choose(action(), "MenuTransActionPreviousSegment");
        assertEquals("The cat sleeps.", source(current(p)));

        // Join merges the current unit with the following one: three units become two, and the
        // merged source keeps both sentences with the space between them.
        choose(action(), "MenuTransActionJoinSegments");
        assertEquals(2, units(p).size());
        assertEquals("The cat sleeps. The dog barks.", source(current(p)));
        assertEquals("The bird sings.", source(units(p).get(1)));

        // The caret goes to the start of the second sentence inside the joined source, and
        // splitting there restores the three original units.
        onEdt(() -> topui.getSourcePane().setCaretPosition(topui.getSourcePane().getText().indexOf("The dog")));
        choose(action(), "MenuTransActionSplitSegments");
        assertEquals(3, units(p).size());
        assertEquals("The cat sleeps.", source(units(p).get(0)));
        assertEquals("The dog barks.", source(units(p).get(1)));
        assertEquals("The bird sings.", source(units(p).get(2)));

        // the document is still the whole text
        File out = new File(tmp.getRoot(), "doc_de.txt");
        // preview writes the document rebuilt from the units; after the join and split it must
        // match DOC apart from surrounding white space.
        onEdt(() -> p.getTranslatable().preview(p, out.getPath()));
        assertEquals(DOC, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim());
    }

    /** A note taken from the selected source words, and a bookmark set and cleared. */
    @Test(timeout = 60000)
    public void noteAndBookmarkOnTheCurrentSegment() throws Exception {
        Project p = createProject(DOC);
        onEdt(() -> p.edit("#1"));
        flush();
        XLIFFUnit unit = current(p);
        assertEquals("The dog barks.", source(unit));
        onEdt(() -> {
            String s = topui.getSourcePane().getText();
            // Exactly the three characters of "dog" are selected, and the note created next must
            // hold that word.
            topui.getSourcePane().select(s.indexOf("dog"), s.indexOf("dog") + 3);
        });
        // The note action opens a dialog, so a helper thread waits for it and presses OK; join
        // makes the test wait for that press before it checks the note.
        Thread ok = pressWhenShown(bundle("OK"));
        choose(action(), "MenuTransAddSegmentNote");
        ok.join();
        flush();
        List notes = unit.getNotes();
        assertEquals(1, notes.size());
        assertEquals("dog", ((XMLElement) notes.get(0)).getContent(0));

        // The bookmark action toggles: the first choice sets the flag, which saving writes as the
        // property:bookmark attribute, and the second choice clears both the flag and the
        // attribute.
        choose(action(), "MenuTransBookmarkSegment");
        assertTrue(unit.bookmark);
        onEdt(() -> p.saveProject(false));
        String xlf = new String(Files.readAllBytes(new File(p.getProjectPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(xlf, xlf.contains(">dog</note>"));
        assertTrue(xlf, xlf.contains("property:bookmark=\"true\""));

        choose(action(), "MenuTransBookmarkSegment");
        assertFalse(unit.bookmark);
        assertNull(unit.getAttribute("property:bookmark"));
    }
}
