package translator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import translator.AppPreferences;
import translator.mt.StandInSetup;
import translator.stubs.web.StandInServer;

/**
 * The term searches of TM-Town and ProZ.com through their resource classes against the
 * web-services stand-in, and the sites' refusal of a wrong access token.
 */
public class SitesStandInTest {

    private static StandInServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = StandInSetup.start();
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Test
    public void tmTownSearchFindsSegmentOfUploadedMemory() throws Exception {
        TMTown tmTown = new TMTown();
        // the upload as FileUploadTask sends it: token as a form field, the file line by line
        FileUploadUtility upload = new FileUploadUtility(tmTown.documentsURL, null);
        upload.addFilePart(StandInSetup.TMTOWN_TOKEN, "law.tmx", "tm_file", "Law");
        upload.writeLine("<tmx version=\"1.4\"><body>");
        upload.writeLine("<tu><tuv xml:lang=\"en-US\"><seg>The small house is red.</seg></tuv><tuv xml:lang=\"de-DE\"><seg>Das kleine Haus ist rot.</seg></tuv></tu>");
        upload.writeLine("<tu><tuv xml:lang=\"en-US\"><seg>Good morning.</seg></tuv><tuv xml:lang=\"de-DE\"><seg>Guten Morgen.</seg></tuv></tu>");
        upload.writeLine("</body></tmx>");
        upload.finish();

        AppPreferences.tmTownToken = StandInSetup.TMTOWN_TOKEN;
        tmTown.loadDocuments();
        assertEquals(1, TMTownDocumentsView.getDocuments().size());
        tmTown.setLanguageCodesPair("en-GB", "de-AT");
        List<String[]> rows = tmTown.search("the small house");
        assertEquals(1, rows.size());
        assertEquals("Das kleine Haus ist rot.", rows.get(0)[1]);
        assertTrue(tmTown.resultsHTML(rows).contains("<td>law.tmx</td><td>60</td>"));
    }

    @Test
    public void tmTownRefusesWrongToken() {
        AppPreferences.tmTownToken = "wrong-token";
        TMTown tmTown = new TMTown();
        try {
            tmTown.loadDocuments();
            fail("a wrong token must be refused");
        } catch (Exception ex) {
            assertEquals("HTTP 401: The access token is invalid", ex.getMessage());
        }
    }

    @Test
    public void prozTermSearchShowsGlossaryTerms() {
        Proz.accessToken = StandInSetup.PROZ_TOKEN;
        Proz proz = new Proz();
        proz.setLanguageCodesPair("en-US", "de-DE");
        proz.tanslate("The small house");
        assertTrue(proz.info, proz.info.contains("<td>small</td><td>klein</td>"));
        assertTrue(proz.info, proz.info.contains("<td>house</td><td>Haus</td>"));
    }

    @Test
    public void prozWrongTokenShowsTheRefusal() {
        Proz.accessToken = "wrong-token";
        Proz proz = new Proz();
        proz.setLanguageCodesPair("en", "de");
        proz.tanslate("the house");
        assertTrue(proz.info, proz.info.contains("ProZ.com term search is not available!"));
        assertTrue(proz.info, proz.info.contains("HTTP 401: The access token provided is invalid"));
    }
}
