/*
 * Loads tab-separated glossary files from a temporary folder and checks term lookup in a segment,
 * the trial cap on entries and direct entries written back to the file. It also checks the
 * quality-assurance term check, Mac line ends and the merging of entries with the same source.
 * load builds the ResourceInfo from which GlossaryResource takes the path, name, encoding and
 * separators. matches runs findGlossaryMatches on a TranslateEvent and keys the fragments by
 * target. The static entry counter and the trial flag are reset around each test because they
 * outlive it.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.ttx.TTXUnit;

public class GlossaryResourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private boolean trial;

    @Before
    public void setUp() {
        trial = AppPreferences.isTrialVersion;
        GlossaryResource.totalEntriesLoaded = 0;
    }

    @After
    public void tearDown() {
        AppPreferences.isTrialVersion = trial;
        GlossaryResource.totalEntriesLoaded = 0;
    }

    private File write(String name, String content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private GlossaryResource load(File f) {
        ResourceInfo ri = new ResourceInfo();
        ri.setEntry("Path", f.getPath());
        ri.setEntry("Name", "Terms");
        ri.setEntry("Encoding", "UTF-8");
        ri.setEntry("Entry word separator", "\t");
        ri.setEntry("Entries separator", "\n");
        ri.setEntry("Type", "glossary");
        return new GlossaryResource(ri);
    }

    private String read(File f) throws Exception {
        // Any byte order mark in the file text is removed, so the content can be compared as it
        // is.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\uFEFF", "");
    }

    private Map<String, FragmentMatch> matches(GlossaryResource g, String segment) {
        TranslateEvent event = new TranslateEvent(null);
        event.setTranslateText(segment, null, null, null);
        g.findGlossaryMatches(event);
        Map<String, FragmentMatch> found = new HashMap<String, FragmentMatch>();
        for (Iterator it = event.getFragments().iterator(); it.hasNext();) {
            FragmentMatch fm = (FragmentMatch) it.next();
            // Keyed by target, so of two fragments with the same target only the last is kept.
            found.put(fm.getTarget(), fm);
        }
        return found;
    }

    @Test
    public void findsTheTermsOfASegment() throws Exception {
        // Each line is the source, a tab, the target, then extra fields. A | in the target
        // separates synonyms.
        File f = write("terms.txt", "red car\tvoiture rouge\tautomotive\nengine\tmoteur|propulseur\nsky\tciel\n");
        GlossaryResource g = load(f);

        Map<String, FragmentMatch> found = matches(g, "The Red car has an engine.");

        // The lookup ignores case ("Red car" finds "red car"), and "sky" is not in the segment, so
        // only voiture rouge, moteur and propulseur are found.
        assertEquals(3, found.size());
        FragmentMatch car = found.get("voiture rouge");
        assertNotNull(car);
        assertEquals("Red car", car.getFragment());
        assertEquals("red car", car.getSource());
        assertEquals(2, car.getResourceType());
        assertEquals("Terms", car.getResourceName());
        assertEquals(0, car.getHitsNumber());
        assertEquals("automotive", car.getFields()[0]);
        // both synonyms of the target, the first one preferred
        assertEquals(0, found.get("moteur").getAltenative());
        assertEquals(1, found.get("propulseur").getAltenative());
        assertFalse(found.containsKey("ciel"));
    }

    @Test
    public void trialVersionLoadsAtMost500Terms() throws Exception {
        StringBuilder sb = new StringBuilder();
        // i runs from 0 to 500, which makes 501 lines, one past the trial cap.
        for (int i = 0; i <= 500; i++) {
            sb.append("term").append(i).append("\tt").append(i).append('\n');
        }
        File f = write("big.txt", sb.toString());

        AppPreferences.isTrialVersion = true;
        GlossaryResource g = load(f);
        assertTrue(g.hasMatch("term499"));
        // Entries past the 500th, here term500, are not loaded, and the static counter records the
        // 500 that were kept.
        assertFalse(g.hasMatch("term500"));
        assertEquals(500, GlossaryResource.totalEntriesLoaded);
    }

    @Test
    public void directEntryIsFoundAndSaved() throws Exception {
        File f = write("direct.txt", "sky\tciel\n");
        GlossaryResource g = load(f);
        int autosave = AppPreferences.gautosave;
        // With gautosave at 1 the direct entry is expected in the file. The empty invokeAndWait
        // lets any work queued on the event thread finish before the file is read.
        AppPreferences.gautosave = 1;
        try {
            g.addDirectEntry("blue moon", "lune bleue");
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        } finally {
            AppPreferences.gautosave = autosave;
        }
        assertTrue(matches(g, "Once in a Blue moon").containsKey("lune bleue"));
        assertTrue(read(f).contains("blue moon\tlune bleue"));
    }

    @Test
    public void termCheckFlagsATargetWithoutTheGlossaryTranslation() throws Exception {
        File f = write("qa.txt", "red car\tvoiture rouge\n");
        GlossaryResource g = load(f);
        int matchType = AppPreferences.qaTermMatch;
        // Under this setting the target check ignores case, since "Voiture rouge" passes below.
        AppPreferences.qaTermMatch = 1;
        try {
            TTXUnit bad = unit("The red car.", "La voiture bleue.");
            // A unit whose target lacks the glossary translation is returned itself, carrying an
            // issue whose second message ends with the expected term. A passing unit gives null.
            assertSame(bad, g.getGlossaryEntriesQA(bad));
            String[] messages = ((translator.qa.Issue) bad.getIssues().get(0)).getMessages();
            assertTrue(messages[1].endsWith("voiture rouge"));

            TTXUnit good = unit("The red car.", "La Voiture rouge.");
            assertNull(g.getGlossaryEntriesQA(good));
        } finally {
            AppPreferences.qaTermMatch = matchType;
        }
    }

    private TTXUnit unit(String source, String target) {
        // A hand-built unit with two Tuv children, source first and target second. setIssues gives
        // it an issue list to fill.
        TTXUnit tu = new TTXUnit(0);
        DefaultXMLElement s = new DefaultXMLElement();
        s.setName("Tuv");
        s.addChild(source);
        tu.addChild(s);
        DefaultXMLElement t = new DefaultXMLElement();
        t.setName("Tuv");
        t.addChild(target);
        tu.addChild(t);
        tu.setIssues();
        return tu;
    }

    @Test
    public void macOSLineEndsSeparateTheEntries() throws Exception {
        // "Mac OS" as the entries separator makes a bare carriage return end each entry.
        File f = write("mac.txt", "sky\tciel\rsun\tsoleil\r");
        ResourceInfo ri = new ResourceInfo();
        ri.setEntry("Path", f.getPath());
        ri.setEntry("Encoding", "UTF-8");
        ri.setEntry("Entry word separator", "\t");
        ri.setEntry("Entries separator", "Mac OS");
        ri.setEntry("Type", "glossary");
        GlossaryResource g = new GlossaryResource(ri);
        assertEquals(Arrays.asList("ciel"), g.getMatch("sky", false));
        assertTrue(g.hasMatch("sun"));
    }

    @Test
    public void mergeTargetsJoinsEntriesWithTheSameSource() throws Exception {
        // car appears three times, twice with the same target.
        File f = write("merge.txt", "car\tvoiture\nsky\tciel\ncar\tauto\ncar\tvoiture\n");
        GlossaryResource g = load(f);

        g.mergeTargets();

        // The repeated target is dropped and the rest are joined with | on the first car line, in
        // the order first seen. sky keeps its place.
        assertEquals("car\tvoiture|auto\nsky\tciel\n", read(f));
        List targets = g.getMatch("car", false);
        assertEquals(Arrays.asList("voiture", "auto"), targets);
        // the old file is kept as a time-stamped backup
        assertEquals(2, tmp.getRoot().listFiles().length);
    }
}
