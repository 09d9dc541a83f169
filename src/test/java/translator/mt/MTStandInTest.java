package translator.mt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import translator.AppPreferences;
import translator.stubs.web.StandInServer;

/**
 * Each MT engine sends a segment through its own class to the web-services stand-in and gets
 * the stand-in's word-by-word translation back; wrong keys take the engines' error paths.
 */
public class MTStandInTest {

    private static StandInServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = StandInSetup.start();
        AppPreferences.stopMT = false;
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Test
    public void googleTranslatesSegment() throws Exception {
        Google g = new Google();
        g.setAPIKey(StandInSetup.GOOGLE_KEY);
        g.setLanguageCodesPair("en-US", "de-DE");
        assertEquals("Das Haus ist klein", g.getTranslations("The house is small")[0]);
    }

    @Test
    public void yandexTranslatesSegment() throws Exception {
        Yandex y = new Yandex();
        y.setAPIKey(StandInSetup.YANDEX_KEY);
        y.setLanguageCodesPair("en", "de");
        assertEquals("das Haus", y.getTranslations("the house")[0]);
    }

    @Test
    public void myMemoryTranslatesSegmentWithItsParameters() throws Exception {
        AppPreferences.mymemoryParameters = "key=" + StandInSetup.MYMEMORY_KEY;
        MyMemory m = new MyMemory();
        m.setLanguageCodesPair("en-GB", "de");
        assertEquals("das klein Haus", m.getTranslations("the small house")[0]);
    }

    @Test
    public void watsonTranslatesSegmentWithQuotes() throws Exception {
        AppPreferences.watsonTranslatorURL = "https://api.eu-de.language-translator.watson.cloud.ibm.com/instances/test";
        IBMWatson w = new IBMWatson();
        w.setAPIKey(StandInSetup.WATSON_KEY);
        w.setLanguageCodesPair("en", "de");
        assertEquals("\"das Haus\"", w.getTranslations("\"the house\"")[0]);
    }

    @Test
    public void amazonTranslatesSegmentThroughTheSDK() throws Exception {
        AppPreferences.amazonAPISecretKey = "test-secret";
        AppPreferences.amazonAPIRegion = "eu-central-1";
        AmazonTranslate a = new AmazonTranslate();
        a.setAPIKey(StandInSetup.AMAZON_KEY);
        a.setLanguageCodesPair("en", "de");
        assertEquals("das Haus", a.getTranslations("the house")[0]);
    }

    @Test
    public void bingAPIReturnsTheServiceAnswer() throws Exception {
        BingAPI api = new BingAPI();
        api.setKey(StandInSetup.MICROSOFT_KEY);
        JSONArray answer = new JSONArray(api.translate("the house", "en", "de"));
        assertEquals("das Haus", answer.getJSONObject(0).getJSONArray("translations").getJSONObject(0).getString("text"));
    }

    @Test
    public void googleWrongKeyShowsTheServiceError() throws Exception {
        Google g = new Google();
        g.setAPIKey("wrong-key");
        g.setLanguageCodesPair("en", "de");
        g.translate("the house");
        for (int i = 0; i < 100 && g.info.indexOf("not available") == -1; i++) {
            Thread.sleep(100);
        }
        assertTrue(g.info, g.info.contains("Google Translate web service is not available!"));
        assertTrue(g.info, g.info.contains("API key not valid."));
    }

    @Test
    public void amazonWrongKeyIsRefused() {
        AppPreferences.amazonAPISecretKey = "test-secret";
        AppPreferences.amazonAPIRegion = "eu-central-1";
        AmazonTranslate a = new AmazonTranslate();
        a.setAPIKey("AKIAWRONG");
        a.setLanguageCodesPair("en", "de");
        try {
            a.getTranslations("the house");
            fail("a wrong access key must be refused");
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("The security token included in the request is invalid."));
        }
    }
}
