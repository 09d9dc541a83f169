/*
 * Checks that a trial setup refuses both kinds of update: a zip whose entry would land in the
 * install's lib folder, and a jar that would sit in the install folder. Before each test a
 * temporary install folder with a lib subfolder becomes the package path, and the changed
 * preferences are put back afterwards. DialogCloser collects the messages of the dialogs shown,
 * and the target files are then checked to be absent.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An update zip or jar installed from the About dialog or dropped on the Dashboard. */
public class UpdateInstallTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String packagePath;
    private boolean trial;
    private File install;

    @Before
    public void installFolder() throws Exception {
        // Both values are static preferences that other tests also read, so they are saved here
        // and restored in restore().
        packagePath = AppPreferences.packagePath;
        trial = AppPreferences.isTrialVersion;
        install = tmp.newFolder("install");
        new File(install, "lib").mkdirs();
        AppPreferences.packagePath = install.getPath() + File.separator;
    }

    @After
    public void restore() {
        AppPreferences.packagePath = packagePath;
        AppPreferences.isTrialVersion = trial;
    }

    private File zip(String name, String... entries) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                // Each entry's content is only a short text naming it; the test checks only where
                // files appear.
                out.write(("content of " + e).getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void trialVersionInstallsNoUpdate() throws Exception {
        AppPreferences.isTrialVersion = true;
        File update = zip("update.zip", "App/lib/tool.jar");
        File jar = zip("extra.jar", "x.class");
        try (DialogCloser closer = new DialogCloser()) {
            new AboutDialog(null).installZip(update);
            new AboutDialog(null).installJar(jar);
            // There is one message per install attempt, and the first one is the trial refusal.
            assertEquals(2, closer.messages.size());
            assertEquals("Free updates are for the unlimited version only!", closer.messages.get(0));
        }
        assertFalse(new File(install, "lib/tool.jar").exists());
        assertFalse(new File(install, "extra.jar").exists());
    }
}
