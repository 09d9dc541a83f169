/*
 * Builds a resources folder of .res infos plus a stray text file, fills a menu through
 * ResourceView's private setResources, and checks the top entries and the Web submenu. A second
 * test writes a web info whose Style line names a shell script, runs a search, and reads back the
 * address the script received. That test polls for the script's output file because it is checked
 * only after search returns.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.reflect.ReflectionFactory;

/**
 * The Resources menu built from the web resource infos (infos/resources/*.res), and a web
 * resource search sent to the browser command its info names.
 */
public class WebResourcesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent folders are created first so that nested category paths such as Internet/Law can be
     * written.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Each menu component becomes its text, and anything that is not a menu item, such as a
     * separator, becomes "-".
     */
    private static List<String> texts(JMenu menu) {
        List<String> out = new ArrayList<>();
        for (java.awt.Component c : menu.getMenuComponents()) {
            out.add(c instanceof JMenuItem ? ((JMenuItem) c).getText() : "-");
        }
        return out;
    }

    @Test
    public void resourcesMenuListsTheResourceInfos() throws Exception {
        File root = tmp.newFolder("resources");
        write(new File(root, "Glossaries/Terms.res"), "Type=glossary\n");
        write(new File(root, "Internet/Wikipedia.res"), "Type=web\nAddress start=https://wiki.example/?q=\n");
        write(new File(root, "Internet/Dict.de.res"), "Type=web\n");
        write(new File(root, "Internet/readme.txt"), "not a resource");
        write(new File(root, "Internet/Law/Statutes.res"), "Type=web\n");
        write(new File(root, "Images/Images.res"), "Type=image\n");

        // The view is created without running any ResourceView constructor, so only the work of
        // setResources shows in the menu.
        Constructor<?> k = ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(ResourceView.class, Object.class.getDeclaredConstructor());
        ResourceView view = (ResourceView) k.newInstance();
        Method setResources = ResourceView.class.getDeclaredMethod("setResources", File.class, JMenu.class, int.class);
        setResources.setAccessible(true);
        JMenu menu = new JMenu("Resources");
        setResources.invoke(view, root, menu, 0);

        List<String> top = texts(menu);
        // The first item is a check box carrying the SWS text, followed by a separator; Glossaries
        // gets no top entry, unlike Images.
        assertTrue(menu.getMenuComponent(0) instanceof JCheckBoxMenuItem);
        assertEquals(DialogCloser.bundle("SWS"), top.get(0));
        assertEquals("-", top.get(1));
        assertFalse(top.contains("Glossaries"));
        JMenu web = null;
        for (java.awt.Component c : menu.getMenuComponents()) {
            if ("MenuToolsWeb".equals(c.getName())) {
                web = (JMenu) c;
            }
        }
        assertEquals(DialogCloser.bundle("WEB"), web.getText());
        // The Law folder comes before the infos, which appear here in name order; Dict.de keeps
        // its inner dot since only the .res ending goes, and readme.txt is left out.
        assertEquals(List.of("Law", "Dict.de", "Wikipedia"), texts(web));
        assertEquals(List.of("Statutes"), texts((JMenu) web.getMenuComponent(0)));
        assertTrue(top.contains(DialogCloser.bundle("IMAGES")));
        assertTrue(top.contains(DialogCloser.bundle("ADD WEB RESOURCE") + "..."));
    }

    @Test
    public void searchGoesToTheBrowserCommandOfTheInfo() throws Exception {
        File out = new File(tmp.getRoot(), "request.txt");
        File browser = new File(tmp.getRoot(), "browser.sh");
        // The script writes its first argument, the address, to request.txt without a newline, so
        // the file holds exactly the requested address.
        write(browser, "#!/bin/sh\nprintf '%s' \"$1\" > '" + out.getPath() + "'\n");
        browser.setExecutable(true);
        File info = new File(tmp.getRoot(), "Dictionary.res");
        // Style names the browser command, which hasExternalBrowser then reports; Encoding sets
        // ISO-8859-1 for encoding the search words.
        write(info, "Type=web\nAddress start=https://dict.example/search?q=\nAddress end=&from=de|en\n"
                + "Encoding=ISO-8859-1\nPOST method=no\nStyle=" + browser.getPath() + "\n");

        WebResource resource = new WebResource(new ResourceInfo(info.getPath()));
        assertTrue(resource.hasExternalBrowser());
        resource.search("Grüße & Co/Haus", null);
        // Polls up to 100 times at 100 ms, about ten seconds, for the script's file, then waits
        // 200 ms more so the write has finished before the file is read.
        for (int i = 0; i < 100 && !out.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        // Worked example: ü and ß become %FC and %DF in ISO-8859-1, spaces become +, and & becomes
        // %26 while / stays; the address end keeps its & but its | becomes %7C.
        assertEquals("https://dict.example/search?q=Gr%FC%DFe+%26+Co/Haus&from=de%7Cen",
                new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }
}
