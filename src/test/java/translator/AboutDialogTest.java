/*
 * Builds the About dialog without showing it and checks, through the labels DialogCloser finds,
 * the trial notice, the system ID, the product line and the OS line. It then checks that copying
 * the system ID puts it on the system clipboard. The two AppPreferences fields the test overwrites
 * are saved before each test and restored after it, so later tests see the original licence state.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sun.reflect.ReflectionFactory;

/** Help › About: what it tells the trial user, and the system ID it copies for the licence. */
public class AboutDialogTest {

    private boolean trial;
    private String lastCheck;

    @Before
    public void keep() {
        trial = AppPreferences.isTrialVersion;
        lastCheck = AppPreferences.lastLicenseCheckResult;
    }

    @After
    public void restore() {
        AppPreferences.isTrialVersion = trial;
        AppPreferences.lastLicenseCheckResult = lastCheck;
    }

    @Test
    public void showsTheTrialVersionAndCopiesTheSystemId() throws Exception {
        // Trial mode is set from the real licence check, so it is true only when no valid licence
        // is found on this machine.
        AppPreferences.isTrialVersion = !License.validateLicense();
        AppPreferences.lastLicenseCheckResult = "trial";
        AboutDialog about = new AboutDialog(null, "About", false);
        List<String> texts = new ArrayList<>();
        for (JLabel l : DialogCloser.all(about.getContentPane(), JLabel.class)) {
            texts.add(l.getText());
        }
        assertTrue(texts.contains("Trial version"));
        assertTrue(texts.contains(AppPreferences.systemID));
        assertTrue(texts.contains(AppPreferences.productName + " " + AppPreferences.productVersion));
        assertTrue(texts.contains(System.getProperty("os.name") + " version " + System.getProperty("os.version")));
        // the trial user imports a first licence file and is pointed at the purchase
        DialogCloser.button(about.getContentPane(), DialogCloser.bundle("IMPORT LICENSE FILE"));
        // Buttons are found by their localized bundle text. The purchase button is bold for a
        // trial user.
        assertTrue(DialogCloser.button(about.getContentPane(), DialogCloser.bundle("PURCHASE LICENSE")).getFont().isBold());

        // A serialization constructor creates a ResourceView while running only Object's
        // constructor, so the clipboard method can be called without building the whole view. This
        // needs a desktop clipboard.
        Constructor<?> k = ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(ResourceView.class, Object.class.getDeclaredConstructor());
        ((ResourceView) k.newInstance()).copySystemIDToClipboard(AppPreferences.systemID);
        assertEquals(AppPreferences.systemID,
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
