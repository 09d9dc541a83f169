/*
 * Stand-in for the Hunspell wrapper library (dk.dren.hunspell), which no registry serves. It
 * loads the system's native libhunspell (Debian package libhunspell-1.7-0) through JNA and the
 * project's own binding translator.hunspell.HunspellLibrary, with the members that
 * HunSpellChecker calls.
 */
package dk.dren.hunspell;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import translator.hunspell.HunspellLibrary;

public class Hunspell {

    private static Hunspell instance;
    private final HunspellLibrary library;
    private final Map<String, Dictionary> dictionaries = new HashMap<>();

    private Hunspell() {
        // This stub loads the system's shared hunspell-1.7 library through JNA, whereas the
        // published wrapper loads a native library that it ships inside its own jar.
        library = Native.load("hunspell-1.7", HunspellLibrary.class);
    }

    public static synchronized Hunspell getInstance() {
        if (instance == null) {
            instance = new Hunspell();
        }
        return instance;
    }

    /** Opens base.aff and base.dic once; later calls for the same base return the same dictionary. */
    public synchronized Dictionary getDictionary(String base) throws FileNotFoundException, UnsupportedEncodingException {
        Dictionary dictionary = dictionaries.get(base);
        if (dictionary == null) {
            dictionary = new Dictionary(base);
            dictionaries.put(base, dictionary);
        }
        return dictionary;
    }

    public synchronized void destroyDictionary(String base) {
        Dictionary dictionary = dictionaries.remove(base);
        if (dictionary != null) {
            library.Hunspell_destroy(dictionary.handle);
        }
    }

    public class Dictionary {

        private final Pointer handle;
        private final Charset charset;

        Dictionary(String base) throws FileNotFoundException, UnsupportedEncodingException {
            File aff = new File(base + ".aff");
            File dic = new File(base + ".dic");
            if (!aff.canRead()) {
                throw new FileNotFoundException(aff.getPath());
            }
            if (!dic.canRead()) {
                throw new FileNotFoundException(dic.getPath());
            }
            handle = library.Hunspell_create(aff.getPath(), dic.getPath());
            String encoding = library.Hunspell_get_dic_encoding(handle);
            try {
                charset = Charset.forName(encoding);
            } catch (IllegalArgumentException ex) {
                library.Hunspell_destroy(handle);
                throw new UnsupportedEncodingException(encoding);
            }
        }

        public boolean misspelled(String word) {
            return library.Hunspell_spell(handle, bytes(word)) == 0;
        }

        public List<String> suggest(String word) {
            PointerByReference list = new PointerByReference();
            return strings(list, library.Hunspell_suggest(handle, list, bytes(word)));
        }

        public List<String> stem(String word) {
            PointerByReference list = new PointerByReference();
            return strings(list, library.Hunspell_stem(handle, list, bytes(word)));
        }

        private byte[] bytes(String word) {
            byte[] b = word.getBytes(charset);
            byte[] z = new byte[b.length + 1];
            System.arraycopy(b, 0, z, 0, b.length);
            return z;
        }

        private List<String> strings(PointerByReference list, int n) {
            List<String> result = new ArrayList<>(n);
            if (n > 0) {
                Pointer[] items = list.getValue().getPointerArray(0, n);
                for (Pointer item : items) {
                    result.add(new String(item.getByteArray(0, (int) item.indexOf(0, (byte) 0)), charset));
                }
                library.Hunspell_free_list(handle, list, n);
            }
            return result;
        }
    }
}
