package translator.browser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import translator.AppPreferences;

/**
 * A CookieStore kept in a file between runs: the cookies live in the JDK's in-memory store and
 * every change is written to packagePath + "cookies.txt", one cookie a line (URI, name, value,
 * domain, path, expiry time in ms or -1 for a session cookie, secure, HTTP only, version, tab
 * separated). Session cookies are not written; expired cookies are not read back.
 */
public class PersistentCookieStore implements CookieStore {

    private final CookieStore store;
    private final File file;

    public PersistentCookieStore() {
        store = new CookieManager().getCookieStore();
        file = new File(AppPreferences.packagePath + "cookies.txt");
        load();
    }

    private void load() {
        // With no file, the store starts empty.
        if (!file.exists()) return;
        long now = System.currentTimeMillis();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a cookie with an empty path still
                // has all 9 fields.
                String[] f = line.split("\t", -1);
                // Lines with fewer fields are skipped. A line whose numbers do not parse ends the
                // loading, and the cookies read before it stay.
                if (f.length < 9) continue;
                long expiry = Long.parseLong(f[5]);
                // A cookie that expired while the program was closed is dropped here.
                if (expiry <= now) continue;
                HttpCookie cookie = new HttpCookie(f[1], f[2]);
                if (f[3].length() > 0) cookie.setDomain(f[3]);
                if (f[4].length() > 0) cookie.setPath(f[4]);
                // The absolute expiry becomes a remaining age again, e.g. expiry = now + 3,600,000
                // ms gives a max age of 3600 s.
                cookie.setMaxAge((expiry - now) / 1000);
                cookie.setSecure(Boolean.parseBoolean(f[6]));
                cookie.setHttpOnly(Boolean.parseBoolean(f[7]));
                cookie.setVersion(Integer.parseInt(f[8]));
                // An empty URI field, written for a cookie without a domain, is added under a null
                // URI.
                store.add(f[0].length() > 0 ? new URI(f[0]) : null, cookie);
            }
        } catch (Exception ex) {
            Logger.getLogger(PersistentCookieStore.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Writes every lasting cookie once, under an address made of its domain and path (the JDK
     * store keeps no exact origin per cookie).
     */
    private synchronized void save() {
        long now = System.currentTimeMillis();
        // The whole file is rewritten on every change, so it always mirrors the store.
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            for (HttpCookie c : store.getCookies()) {
                // Session cookies (max age -1) are never written.
                if (c.getMaxAge() < 0 || c.hasExpired()) continue;
                String domain = nz(c.getDomain());
                String host = domain.startsWith(".") ? domain.substring(1) : domain;
                String uri = host.length() > 0 ? "https://" + host + (c.getPath() != null ? c.getPath() : "/") : "";
                out.println(uri + "\t" + c.getName() + "\t" + c.getValue() + "\t" + domain + "\t" + nz(c.getPath())
                        + "\t" + (now + c.getMaxAge() * 1000) + "\t" + c.getSecure() + "\t" + c.isHttpOnly() + "\t" + c.getVersion());
            }
        } catch (Exception ex) {
            Logger.getLogger(PersistentCookieStore.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        save();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        if (removed) save();
        return removed;
    }

    /**
     * Clears the cookies in memory and deletes the file.
     */
    @Override
    public boolean removeAll() {
        boolean removed = store.removeAll();
        // The file is deleted even when the memory store held nothing.
        if (file.exists()) file.delete();
        return removed;
    }
}
