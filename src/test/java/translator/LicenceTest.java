/*
 * Before each test, three static AppPreferences fields that the tests overwrite are saved, and
 * they are restored afterwards. The first test checks that License.validateLicense refuses
 * whatever result the earlier check left cached. The second test builds a ResourceView without
 * running its constructor, sets its trial limit to two, and plugs in a proxy engine that records
 * each text it is sent. It then sends four requests and checks what reached the engine and which
 * messages were shown.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sun.reflect.ReflectionFactory;

/**
 * Without a licence the program runs as the trial version: the licence check refuses, and the
 * trial limit on machine translation requests holds.
 */
public class LicenceTest {

    private boolean trial, autoMT;
    private String lastCheck;

    @Before
    public void keep() {
        trial = AppPreferences.isTrialVersion;
        lastCheck = AppPreferences.lastLicenseCheckResult;
        autoMT = AppPreferences.autoMT;
    }

    @After
    public void restore() {
        AppPreferences.isTrialVersion = trial;
        AppPreferences.lastLicenseCheckResult = lastCheck;
        AppPreferences.autoMT = autoMT;
    }

    @Test
    public void noLicenceMeansTrialVersion() {
        AppPreferences.lastLicenseCheckResult = "trial";
        // Refused, and the cached result is left at "trial" rather than overwritten.
        assertFalse(License.validateLicense());
        assertEquals("trial", AppPreferences.lastLicenseCheckResult);

        // a licence that verified on an earlier start is not taken on trust either
        AppPreferences.lastLicenseCheckResult = "full";
        assertFalse(License.validateLicense());
        assertFalse(License.isPerpetual());
    }

    @Test
    public void machineTranslationStopsAtTheTrialLimit() throws Exception {
        // A serialization constructor runs only Object's constructor, so the view is built without
        // its own constructor, initializers or any UI; only the fields set below carry values.
        Constructor<?> k = ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(ResourceView.class, Object.class.getDeclaredConstructor());
        ResourceView view = (ResourceView) k.newInstance();
        Field limit = ResourceView.class.getDeclaredField("MTLimit");
        limit.setAccessible(true);
        // With a limit of 2, the four requests below should produce two calls to the engine and a
        // single limit message.
        limit.setInt(view, 2);
        List<String> sent = new ArrayList<>();
        // The proxy records the first argument of each translate call and returns null for every
        // method.
        MT engine = (MT) Proxy.newProxyInstance(MT.class.getClassLoader(), new Class[]{MT.class}, (p, m, a) -> {
            if (m.getName().equals("translate")) {
                sent.add((String) a[0]);
            }
            return null;
        });
        Field mt = ResourceView.class.getDeclaredField("mt");
        mt.setAccessible(true);
        mt.set(view, engine);
        AppPreferences.autoMT = true;
        AppPreferences.isTrialVersion = true;

        try (DialogCloser closer = new DialogCloser()) {
            view.translateMT("one");
            view.translateMT("two");
            view.translateMT("three");
            view.translateMT("four");
            assertEquals(1, closer.messages.size());
            assertTrue(closer.messages.get(0).contains("limited number of times in one session"));
        }
        // Only the first two texts reached the engine, in the order they were sent.
        assertEquals(List.of("one", "two"), sent);
    }
}
