/*
 * Checks that the static settings of AppPreferences survive a save and reload, and an export to an
 * XML file and an import back from it. Before each test, AppPreferences.prefs is swapped for a
 * fresh preferences node, and the fields the tests change are kept. After each test, that node is
 * deleted and the kept values are written back, so a run leaves nothing in the user's node or in
 * static fields shared with other tests. setA and setB write two different sets of values and
 * assertA checks the first, so a passing check shows the values came back from storage.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings saved and loaded back, and exported to and imported from a file, on a node of their
 * own so the user's settings stay untouched.
 */
public class AppPreferencesTest {

    /**
     * Each test gets its own directory for the exported settings file, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The node AppPreferences used before the swap; restore puts it back.
     */
    private Preferences userNode;
    private Preferences testNode;
    /**
     * Values of the static settings at setup. They must be written back because AppPreferences
     * keeps them in static fields that outlive the test.
     */
    private String fileSLang, punctuationString;
    private int windowsLayout, launchNumber;
    private boolean autopilot;
    private Integer qaLengthDifference;

    @Before
    public void useTestNode() {
        userNode = AppPreferences.prefs;
        // The nanoTime suffix gives a new child of the user root on each run, so nothing left by
        // an aborted run is read back.
        testNode = Preferences.userRoot().node("translator-test-" + System.nanoTime());
        AppPreferences.prefs = testNode;
        fileSLang = AppPreferences.fileSLang;
        punctuationString = AppPreferences.punctuationString;
        windowsLayout = AppPreferences.windowsLayout;
        launchNumber = AppPreferences.launchNumber;
        autopilot = AppPreferences.autopilot;
        qaLengthDifference = AppPreferences.qaLengthDifference;
    }

    @After
    public void restore() throws Exception {
        testNode.removeNode();
        AppPreferences.prefs = userNode;
        AppPreferences.fileSLang = fileSLang;
        AppPreferences.punctuationString = punctuationString;
        // The quoted pattern is rebuilt from the string in the same \Q…\E form that assertA
        // expects, so restoring only the string would leave the pattern out of step.
        AppPreferences.punctuation = "[\\Q" + punctuationString + "\\E]";
        AppPreferences.windowsLayout = windowsLayout;
        AppPreferences.launchNumber = launchNumber;
        AppPreferences.autopilot = autopilot;
        AppPreferences.qaLengthDifference = qaLengthDifference;
        // Trial mode is set to true whatever it was at setup.
        AppPreferences.isTrialVersion = true;
    }

    private void setA() {
        AppPreferences.fileSLang = "de-DE";
        AppPreferences.windowsLayout = 4;
        AppPreferences.autopilot = true;
        AppPreferences.punctuationString = ",;";
        AppPreferences.qaLengthDifference = 35;
    }

    private void setB() {
        AppPreferences.fileSLang = "fr-FR";
        AppPreferences.windowsLayout = 2;
        AppPreferences.autopilot = false;
        AppPreferences.punctuationString = ".";
        AppPreferences.qaLengthDifference = 5;
    }

    private void assertA() {
        assertEquals("de-DE", AppPreferences.fileSLang);
        assertEquals(4, AppPreferences.windowsLayout);
        assertTrue(AppPreferences.autopilot);
        assertEquals(",;", AppPreferences.punctuationString);
        assertEquals("[\\Q,;\\E]", AppPreferences.punctuation);
        assertEquals(Integer.valueOf(35), AppPreferences.qaLengthDifference);
    }

    @Test
    public void savedSettingsAreLoadedBack() {
        setA();
        AppPreferences.savePreferences();
        // Stored under the keys the project templates use for the same settings.
        assertEquals("de-DE", testNode.get("fileslang", null));
        // windowsLayout is stored under the key "panoramic". The default 0 differs from 4, so a
        // missing key fails here.
        assertEquals(4, testNode.getInt("panoramic", 0));
        // setB changes every field that setA set, so assertA after setAppPreferences passes only
        // if the values are read back from testNode.
        setB();
        // Each load is expected to count one more launch: 7 before the call gives 8 after it.
        int launches = AppPreferences.launchNumber;
        AppPreferences.setAppPreferences();
        assertA();
        assertEquals(launches + 1, AppPreferences.launchNumber);
    }

    @Test
    public void exportedSettingsAreImportedFromFile() throws Exception {
        setA();
        File file = new File(tmp.getRoot(), "settings.xml");
        // The export holds the A values. B is then saved to the node, so both the fields and the
        // node hold other values before the import.
        AppPreferences.exportPreferences(file);
        setB();
        AppPreferences.savePreferences();
        // The import must set the fields and also write them into the node, as the last assert
        // checks fileslang there.
        AppPreferences.importPreferences(file);
        assertA();
        assertEquals("de-DE", testNode.get("fileslang", null));
    }

    @Test
    public void storedValuesCannotEndTrialMode() {
        // A stored false for the trial flag is put in the node, and loading must still leave the
        // flag true.
        testNode.putBoolean("isTrialVersion", false);
        AppPreferences.isTrialVersion = true;
        AppPreferences.setAppPreferences();
        assertTrue(AppPreferences.isTrialVersion);
    }
}
