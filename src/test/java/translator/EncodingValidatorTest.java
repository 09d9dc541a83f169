/*
 * Writes the same .strings line as UTF-8 and as UTF-16 and checks that a validator for UTF-8
 * accepts only the first. Java's UTF-16 encoder starts the bytes with a byte order mark that is
 * not valid UTF-8. A file that does not exist is rejected with false.
 */
package translator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The .strings import keeps UTF-8 only when the file decodes cleanly, else it reads UTF-16. */
public class EncodingValidatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void utf16StringsFileIsNotTakenForUtf8() throws Exception {
        // The umlaut and ß make the UTF-8 file hold multi-byte sequences, not only ASCII.
        String text = "\"greeting\" = \"Grüße\";\n";
        File utf8 = folder.newFile("a.strings");
        Files.write(utf8.toPath(), text.getBytes(StandardCharsets.UTF_8));
        File utf16 = folder.newFile("b.strings");
        Files.write(utf16.toPath(), text.getBytes(StandardCharsets.UTF_16));

        EncodingValidator validator = new EncodingValidator("UTF-8");
        assertTrue(validator.validateFile(utf8));
        assertFalse(validator.validateFile(utf16));
        assertFalse(validator.validateFile(new File(folder.getRoot(), "missing.strings")));
    }
}
