package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Typing aids: text shortcuts, abbreviations and placeables, read from and written to their
 * files in the resources folders (here a temporary folder).
 */
public class TypingAidsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String shortcutsPath, abbreviationsPath, placeablesPath, shortcutsFile;
    private boolean nbsp, guillemets, mask;

    @Before
    public void setUp() {
        shortcutsPath = TextShortcuts.path;
        abbreviationsPath = Abbreviations.path;
        placeablesPath = Placeables.path;
        shortcutsFile = AppPreferences.textShortcutsFile;
        nbsp = AppPreferences.addNonBreakingSpaceFrench;
        guillemets = AppPreferences.changeQuotesToGuillemetsFrench;
        mask = AppPreferences.maskNontranslatables;
    }

    @After
    public void tearDown() {
        TextShortcuts.path = shortcutsPath;
        Abbreviations.path = abbreviationsPath;
        Placeables.path = placeablesPath;
        AppPreferences.textShortcutsFile = shortcutsFile;
        AppPreferences.addNonBreakingSpaceFrench = nbsp;
        AppPreferences.changeQuotesToGuillemetsFrench = guillemets;
        AppPreferences.maskNontranslatables = mask;
        Abbreviations.resetAbbrievations();
        Placeables.clearPlaceables();
        Placeables.resetMasking();
    }

    private File write(File dir, String name, String content) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // Text shortcuts: key=value lines up to the first blank line; a removed shortcut is gone
    // from the file once saved (the shortcuts dialog), and the file is read again next time.
    @Test
    public void shortcutsAreLoadedAndSavedBack() throws IOException {
        File dir = tmp.newFolder("shortcuts");
        TextShortcuts.path = dir.getPath();
        AppPreferences.textShortcutsFile = "mine.txt";
        write(dir, "mine.txt", "brb=be right back\nafaik=as far as I know\neq=a=b\nnovalue=\n\nlate=after the blank line\n");

        TextShortcuts ts = new TextShortcuts(null);
        ts.loadShortcuts();
        Map expected = new HashMap();
        expected.put("brb", "be right back");
        expected.put("afaik", "as far as I know");
        expected.put("eq", "a=b");
        assertEquals(expected, ts.getShortcutsMap());

        ts.getShortcutsMap().remove("afaik");
        ts.saveShortcuts();
        TextShortcuts again = new TextShortcuts(null);
        again.loadShortcuts();
        expected.remove("afaik");
        assertEquals(expected, again.getShortcutsMap());
        assertEquals(1, dir.listFiles().length);
    }

    // Adding a shortcut for selected text with a backslash before a "u", as in a Windows path:
    // the text is stored as it is, under the suggested shortcut (OK in the shortcut dialog).
    @Test(timeout = 20000)
    public void addedShortcutKeepsABackslashUThatIsNoEscape() throws Exception {
        org.junit.Assume.assumeFalse("needs a display", java.awt.GraphicsEnvironment.isHeadless());
        EditorTestBase.pressWhenShown(javax.swing.UIManager.getString("OptionPane.okButtonText"));
        TextShortcuts ts = new TextShortcuts(null);
        ts.addShortcut("C:\\users\\docs");
        assertEquals("C:\\users\\docs", ts.getShortcutsMap().get("C"));
    }

    // French typing: guillemets for quotes, and a no-break space before ':' in Canada but before
    // ': ; ! ?' elsewhere; other languages get none.
    @Test
    public void frenchPunctuationShortcutsDependOnTheCountry() {
        AppPreferences.addNonBreakingSpaceFrench = true;
        AppPreferences.changeQuotesToGuillemetsFrench = true;
        TextShortcuts ts = new TextShortcuts(null);

        ts.setDefaultShortcuts(Locale.FRANCE);
        assertEquals("\u00A0!", ts.getShortcutsMap2().get("!"));
        assertEquals("\u00AB", ts.getShortcutsMap2().get("\""));
        assertEquals(5, ts.getShortcutsMap2().size());

        ts.setDefaultShortcuts(Locale.CANADA_FRENCH);
        assertEquals("\u00A0:", ts.getShortcutsMap2().get(":"));
        assertEquals(2, ts.getShortcutsMap2().size());

        ts.setDefaultShortcuts(Locale.GERMANY);
        assertTrue(ts.getShortcutsMap2().isEmpty());
    }

    // Abbreviations: the language file is read without comments; an added abbreviation is
    // appended to it and marks a segment ending in it unless a letter comes just before it.
    @Test
    public void addedAbbreviationIsAppendedAndEndsSegments() throws IOException {
        File dir = tmp.newFolder("abbreviations");
        Abbreviations.path = dir.getPath();
        File f = write(dir, "abbreviations-en_US.txt", "# English\ne.g.\netc. # et cetera\n");
        Abbreviations.resetAbbrievations();
        Abbreviations.loadAbbreviations("en_US");
        assertEquals(2, Abbreviations.getAbbreviationsSet().size());
        assertTrue(Abbreviations.getAbbreviationsSet().contains("etc. "));

        Abbreviations.addAbbreviation("P.M.");
        assertTrue(Abbreviations.endsWithAbbreviation("We meet at 5 P.M."));
        assertFalse(Abbreviations.endsWithAbbreviation("We meet at 5 aP.M."));
        assertFalse(Abbreviations.endsWithAbbreviation("P.M."));

        Abbreviations.resetAbbrievations();
        Abbreviations.loadAbbreviations("en_US");
        assertTrue(Abbreviations.getAbbreviationsSet().contains("P.M."));
        assertTrue(read(f).endsWith("# et cetera\n" + AppPreferences.ls + "P.M."));
    }

    // A language without a file gets an empty set, and the folder and file are made when the
    // folder is missing.
    @Test
    public void missingAbbreviationsFolderIsCreated() {
        File dir = new File(tmp.getRoot(), "none");
        Abbreviations.path = dir.getPath();
        Abbreviations.resetAbbrievations();
        Abbreviations.loadAbbreviations("fr_FR");
        assertTrue(Abbreviations.getAbbreviationsSet().isEmpty());
        assertTrue(new File(dir, "abbreviations-fr_FR.txt").isFile());
    }

    // Placeables: comments are dropped, "^" marks hidden ones, "regex=template" keeps a
    // conversion template whose (n) take the groups of the match; white space runs and numbers
    // are always placeables. An added placeable is appended to the file.
    @Test
    public void placeablesAreLoadedConvertedAndSaved() throws IOException {
        File dir = tmp.newFolder("placeables");
        Placeables.path = dir.getPath();
        File f = write(dir, AppPreferences.placeablesFile, "# products\nACME Cloud # the product\nINTERNAL^\n|(\\d+) ?km=(1) kilometres\n");
        Placeables.loadPlaceables();
        assertTrue(Placeables.getPlaceablesSet().contains("ACME Cloud "));
        assertTrue(Placeables.getPlaceablesSetHidden().contains("INTERNAL"));
        assertTrue(Placeables.getPlaceablesSet().contains("|(\\d+) ?km"));
        assertTrue(Placeables.getPlaceablesSet().contains("|" + Placeables.numberExpressions));
        assertEquals(4, Placeables.getPlaceablesSet().size());

        Matcher m = Pattern.compile("(\\d+) ?km").matcher("a 42 km walk");
        assertTrue(m.find());
        Placeables.addPlaceableToConversionMap(m.group(), m);
        assertEquals("42 kilometres", Placeables.getConvertedPlaceable("42 km"));
        // MT output: the converted run is followed by more words.
        boolean correct = AppPreferences.correctAA;
        AppPreferences.correctAA = true;
        try {
            assertEquals("a 42 kilometres b c", translator.mt.MTRefinement.refineMT("a 42 km b c"));
        } finally {
            AppPreferences.correctAA = correct;
        }

        Placeables.addPlaceable("Version 2");
        Placeables.savePlaceables("Version 2");
        Placeables.loadPlaceables();
        assertTrue(Placeables.getPlaceablesSet().contains("Version 2"));
        assertTrue(read(f).endsWith("kilometres\n" + AppPreferences.ls + "Version 2"));
    }

    // Masking: a placeable of four or more characters is replaced by a number in the source
    // sent out and restored in the target that comes back.
    @Test
    public void maskedPlaceablesAreRestoredInTheTarget() {
        AppPreferences.maskNontranslatables = true;
        Placeables.resetMasking();
        Placeables.maskPlaceable(" ACME Cloud ");
        Placeables.maskPlaceable("OK");
        String masked = Placeables.maskSource("Install ACME Cloud now. OK?");
        assertFalse(masked.contains("ACME"));
        assertTrue(masked.endsWith(" now. OK?"));
        String target = masked.replace("Install", "Installieren Sie").replace(" now. OK?", " jetzt. OK?");
        assertEquals("Installieren Sie ACME Cloud jetzt. OK?", Placeables.unmaskTarget(target));
    }
}
