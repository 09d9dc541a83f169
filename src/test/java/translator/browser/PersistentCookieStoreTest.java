package translator.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Test;

import translator.AppPreferences;

/**
 * Lasting cookies survive into a new store (the next run); session cookies do not, and removeAll
 * deletes the file.
 */
public class PersistentCookieStoreTest {

    @Test
    public void lastingCookiesAreKeptBetweenRunsAndRemoveAllClearsThem() throws Exception {
        File dir = Files.createTempDirectory("cookies").toFile();
        AppPreferences.packagePath = dir.getPath() + File.separator;
        URI site = new URI("https://www.example.org/");

        PersistentCookieStore first = new PersistentCookieStore();
        HttpCookie lasting = new HttpCookie("session_id", "abc123");
        lasting.setDomain("www.example.org");
        lasting.setPath("/");
        lasting.setMaxAge(3600);
        first.add(site, lasting);
        HttpCookie session = new HttpCookie("tmp", "x");
        session.setDomain("www.example.org");
        session.setPath("/");
        first.add(site, session);

        PersistentCookieStore second = new PersistentCookieStore();
        assertEquals(1, second.get(site).size());
        assertEquals("abc123", second.get(site).get(0).getValue());

        second.removeAll();
        assertFalse(new File(dir, "cookies.txt").exists());
        assertTrue(new PersistentCookieStore().getCookies().isEmpty());
    }
}
