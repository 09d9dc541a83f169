package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.reflect.ReflectionFactory;

/**
 * Segmentation with the SRX rules shipped in the install folder, run through the segmentation of
 * Workflow as the document import uses it, and the save path of the segmentation editor.
 */
public class SegmentationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final File SHIPPED = new File("resources/resources/segmentation/default.srx");

    /** An instance made without running its constructor, which would build the whole window. */
    private static <T> T bare(Class<T> c) throws Exception {
        Constructor<?> k = ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(c, Object.class.getDeclaredConstructor());
        return c.cast(k.newInstance());
    }

    /** Segments text the way the import does: segmentText, then the selectSegment loop. */
    private static List segment(Segmentation seg, String text) throws Exception {
        MainView mv = bare(MainView.class);
        mv.setSegmentation(seg);
        Workflow flow = bare(Workflow.class);
        Field f = Workflow.class.getDeclaredField("topui");
        f.setAccessible(true);
        f.set(flow, mv);
        // A plain text document that has no segmentation rule of its own.
        Translatable doc = (Translatable) Proxy.newProxyInstance(Translatable.class.getClassLoader(),
                new Class[]{Translatable.class}, (p, m, a) -> m.getReturnType() == int.class ? 0
                        : m.getReturnType() == boolean.class ? false : null);
        flow.setTranslatable(doc);
        flow.setTranslatableText(text);
        Method m = Workflow.class.getDeclaredMethod("segmentText", String.class, String.class);
        m.setAccessible(true);
        m.invoke(flow, text, "");
        f = Workflow.class.getDeclaredField("currentPosition");
        f.setAccessible(true);
        f.setInt(flow, 0);
        return flow.getSegmentsList();
    }

    @Test
    public void shippedRulesSplitSentencesAndKeepAbbreviations() throws Exception {
        Segmentation.path = SHIPPED.getParentFile().getAbsolutePath();
        AppPreferences.segmentation = "default.srx";
        AppPreferences.fileSLang = "en-US";
        Segmentation seg = new Segmentation(null, "default.srx");
        assertEquals("English", seg.getLanguageName());

        List segments = segment(seg, "Mr. Smith came at 5 p.m. today. Did he pay?  Yes! See the list.");
        assertEquals(Arrays.asList("Mr. Smith came at 5 p.m. today.", "Did he pay?", "Yes!", "See the list."), segments);
    }

    @Test
    public void ruleAddedInEditorIsSavedAndUsed() throws Exception {
        File dir = tmp.newFolder("segmentation");
        File file = new File(dir, "rules.srx");
        Files.copy(SHIPPED.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Segmentation.path = dir.getAbsolutePath();
        AppPreferences.segmentation = "rules.srx";
        AppPreferences.fileSLang = "en";
        Segmentation seg = new Segmentation(null, "rules.srx");

        // As the segmentation editor adds an exception to the English rules, and Options saves.
        XMLElement body = (XMLElement) ((XMLElement) seg.getChildren("srx").get(0)).getChildren("body").get(0);
        XMLElement english = (XMLElement) ((XMLElement) body.getChildren("languagerules").get(0)).getChildren("languagerule").get(0);
        XMLElement rule = new DefaultXMLElement();
        rule.setName("rule");
        rule.setAttribute("break", "no");
        XMLElement before = new DefaultXMLElement();
        before.setName("beforebreak");
        before.setContent(0, "\\bApprox\\.");
        XMLElement after = new DefaultXMLElement();
        after.setName("afterbreak");
        after.setContent(0, "\\s");
        rule.addChild(before);
        rule.addChild(after);
        english.getChildren().add(0, rule);
        seg.setLanguagePattern(AppPreferences.fileSLang);
        seg.saveRules();
        assertFalse(seg.segmenationChanged());

        Segmentation reloaded = new Segmentation(null, "rules.srx");
        assertEquals(Arrays.asList("Approx. Ten men came.", "They left."), segment(reloaded, "Approx. Ten men came. They left."));

        file.setLastModified(file.lastModified() - 60000);
        assertTrue(reloaded.segmenationChanged());
    }
}
