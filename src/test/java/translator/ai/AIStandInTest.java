package translator.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import translator.AppPreferences;
import translator.LanguageCodes;
import translator.mt.StandInSetup;
import translator.stubs.web.StandInServer;

/**
 * The AI classes send CT-Linguist's translate prompt to the web-services stand-in and get its
 * translation of the segment back; a wrong key gives the service's refusal through getError().
 */
public class AIStandInTest {

    private static StandInServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = StandInSetup.start();
        LanguageCodes.sourceLanguage = "English";
        LanguageCodes.targetLanguage = "German";
        AppPreferences.chatGPTPromptSystem = "You are a translator from {source} into {target}.";
        AppPreferences.chatGPTPromptAssistant = "";
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    private static String prompt(String segment) {
        return "Translate this English text into German:\n" + segment;
    }

    @Test
    public void chatGPTTranslatesPrompt() throws Exception {
        AppPreferences.chatGPTAPIKey = StandInSetup.OPENAI_KEY;
        AppPreferences.chatGPTModel = "gpt-4o";
        ChatGPTAPI api = new ChatGPTAPI();
        assertEquals("das Haus ist klein", api.chat(prompt("the house is small"), null, false, new LinkedHashMap<>()));
        assertEquals(null, api.getError());
    }

    @Test
    public void chatGPTAnswersRecordedPromptWithSpeech() throws Exception {
        AppPreferences.chatGPTAPIKey = StandInSetup.OPENAI_KEY;
        // one second of 16 kHz 16-bit mono silence as a WAV clip
        byte[] wav = translator.audio.VoiceCapture.convertPcmToWav(new byte[32000], 16000, 16, 1);
        ChatGPTAPI api = new ChatGPTAPI();
        String answer = api.speak(java.util.Base64.getEncoder().encodeToString(wav),
                prompt("the house"), 0, new LinkedHashMap<>(), true);
        assertEquals("das Haus [1.0 s of audio]", answer);
        assertNotNull(api.getAudioData());
    }

    @Test
    public void claudeTranslatesPrompt() throws Exception {
        AppPreferences.claudeGPTAPIKey = StandInSetup.ANTHROPIC_KEY;
        AppPreferences.claudeGPTModel = "claude-3-5-sonnet-latest";
        ClaudeAPI api = new ClaudeAPI();
        assertEquals("das Haus", api.chat(prompt("the house"), null, false, new LinkedHashMap<>()));
    }

    @Test
    public void geminiTranslatesPrompt() throws Exception {
        AppPreferences.geminiGPTAPIKey = StandInSetup.GEMINI_KEY;
        AppPreferences.geminiGPTModel = "gemini-2.0-flash";
        GeminiAPI api = new GeminiAPI();
        String answer = api.chat(prompt("the house"), null, false, new LinkedHashMap<>());
        assertTrue(answer, answer.contains("Haus"));
    }

    @Test
    public void claudeWrongKeyIsReportedByGetError() {
        AppPreferences.claudeGPTAPIKey = "sk-ant-wrong";
        ClaudeAPI api = new ClaudeAPI();
        try {
            api.chat(prompt("the house"), null, false, new LinkedHashMap<>());
            fail("a wrong key must be refused");
        } catch (Exception ex) {
            assertEquals("Claude API message: invalid x-api-key", api.getError());
        }
    }

    @Test
    public void chatGPTWrongKeyIsReportedByGetError() {
        AppPreferences.chatGPTAPIKey = "sk-wrong-key-0000";
        ChatGPTAPI api = new ChatGPTAPI();
        try {
            api.chat(prompt("the house"), null, false, new LinkedHashMap<>());
            fail("a wrong key must be refused");
        } catch (Exception ex) {
            assertTrue(api.getError(), api.getError().startsWith("ChatGPT API message: Incorrect API key provided"));
        }
    }
}
