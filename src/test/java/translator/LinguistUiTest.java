package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javax.swing.JButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.ai.CTLinguist;
import translator.stubs.web.StandInServer;
import translator.ui.kodo.KodoButton;

/**
 * CT-Linguist switched on in Preferences › Web services (ChatGPT, its key as the API dialog
 * stores it) on a project: TRANSLATE and CHECK send the segment to the web-services stand-in,
 * Translate › Transfer CT-L1 translation inserts the answer, and the source view's speak button
 * has the text spoken with OpenAI text-to-speech; Amazon Polly speaks from its own tab; Translate ›
 * Talk to AI sends a recording. The stand-in takes the keys of stubs/standin/keys.properties; the
 * stand-in sound device (stubs/translator/stubs/sound) is the microphone and the speaker.
 */
public class LinguistUiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ProjectUi ui;
    private static StandInServer server;
    private static Properties keys = new Properties();

    @BeforeClass
    public static void start() throws Exception {
        File dir = new File("stubs/standin");
        try (java.io.InputStream in = Files.newInputStream(new File(dir, "keys.properties").toPath())) {
            keys.load(in);
        }
        File trust = new File(System.getProperty("javax.net.ssl.trustStore", "build/standin/standin-truststore.p12"));
        File keyStore = new File(trust.getAbsoluteFile().getParentFile(), "standin-keystore.p12");
        StandInServer.createKeyStores(keyStore, trust);
        server = new StandInServer(new File(dir, "words.txt"), new File(dir, "keys.properties"));
        server.start(443, keyStore);
        ui = ProjectUi.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (ui != null) {
            ui.close();
        }
        if (server != null) {
            server.stop();
        }
        AppPreferences.chatGPTAPIKey = "";
        AppPreferences.chatGPTSpeak = -1;
        AppPreferences.ttsSpeak = 2;
        AppPreferences.amazonAPIAccessKey = "";
        AppPreferences.amazonAPISecretKey = "";
        AppPreferences.amazonAPIRegion = "";
    }

    @After
    public void closeProject() throws Exception {
        ProjectUi.onEdt(ui::closeProject);
        AppPreferences.aiServices = -1;
        AppPreferences.aiServiceChatGPT = false;
        AppPreferences.autoTransferMT = "";
        AppPreferences.ttsSpeak = 2;
    }

    /** The stand-in speaker keeps what it plays in this file. */
    private File speaker() throws Exception {
        File f = new File(tmp.getRoot(), "speaker.wav");
        System.setProperty("standin.speaker", f.getPath());
        return f;
    }

    /** Seconds of sound in the speaker's file at this sample rate (0 while there is none). */
    private static double played(File f, float rate) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(f)) {
            return in.getFormat().getSampleRate() == rate ? in.getFrameLength() / rate : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static List<KodoButton> linguistButtons(String text) {
        List<KodoButton> out = new ArrayList<>();
        for (KodoButton b : DialogCloser.all(ui.topui.getContentPane(), KodoButton.class)) {
            if (text.equals(b.getText())) {
                out.add(b);
            }
        }
        return out;
    }

    /** A project (en-US to de-DE) on its first segment, then ChatGPT ticked in Preferences › Web services. */
    private CTLinguist linguistOn(String text) throws Exception {
        File doc = ProjectUi.write(new File(tmp.newFolder("in"), "doc.txt"), text);
        Project p = ui.createProject(doc, "Text (*.txt)", tmp.newFolder("project"));
        ProjectUi.onEdt(() -> p.edit("#0"));
        ProjectUi.flush();
        AppPreferences.chatGPTAPIKey = keys.getProperty("openai");
        tick(11, "ChatGPT powered by OpenAI");
        return ui.topui.getResourceView().getCTLinguist();
    }

    /** Preferences: the box with this text on the tab is ticked and the preferences confirmed. */
    private static void tick(int tab, String box) throws Exception {
        SwingUtilities.invokeLater(() -> ui.topui.showOptions(ui.topui, tab));
        JDialog prefs = ui.dialog(ProjectUi.bundle("PREFERENCES"));
        ProjectUi.onEdt(() -> {
            for (JCheckBox b : DialogCloser.all(prefs.getContentPane(), JCheckBox.class)) {
                if (b.getText().equals(box)) {
                    b.setSelected(true);
                }
            }
        });
        SwingUtilities.invokeLater(() -> DialogCloser.button(prefs.getContentPane(), ProjectUi.bundle("OK")).doClick());
        ProjectUi.waitFor("the preferences to close", () -> !prefs.isShowing());
    }

    /** TRANSLATE, Transfer CT-L1 translation, then CHECK of the inserted translation. */
    @Test(timeout = 90000)
    public void linguistTranslatesAndChecksTheSegment() throws Exception {
        CTLinguist linguist = linguistOn("The house is small.");
        ProjectUi.onEdt(() -> linguistButtons(ProjectUi.bundle("TRANSLATE")).get(0).doClick());
        ProjectUi.waitFor("the AI translation", () -> linguist.getChatPane().getText().contains("Das Haus ist klein."));
        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().transferAIItem.doClick());
        assertEquals("Das Haus ist klein.", ui.topui.getTargetPane().getText());

        ProjectUi.onEdt(() -> linguistButtons(ProjectUi.bundle("CHECK")).get(0).doClick());
        // the stand-in answers a check with the translation put back into the source language
        ProjectUi.waitFor("the AI check", () -> linguist.getChatPane().getText().toLowerCase().contains("the house is small."));
    }

    /**
     * A second TRANSLATE while the service has not answered the first (here for a second) sends
     * nothing: one prompt is counted and the first answer is shown.
     */
    @Test(timeout = 90000)
    public void secondTranslateWhileTheFirstIsAnsweredSendsNothing() throws Exception {
        CTLinguist linguist = linguistOn("The house is small.");
        int prompts = AppPreferences.countAIPrompts;
        // a connection that has sent only the first byte of its greeting keeps the stand-in busy
        try (java.net.Socket busy = new java.net.Socket("127.0.0.1", 443)) {
            busy.getOutputStream().write(22);
            busy.getOutputStream().flush();
            Thread.sleep(200);
            ProjectUi.onEdt(() -> linguistButtons(ProjectUi.bundle("TRANSLATE")).get(0).doClick());
            Thread.sleep(600);
            ProjectUi.onEdt(() -> linguistButtons(ProjectUi.bundle("TRANSLATE")).get(0).doClick());
            Thread.sleep(400);
        }
        ProjectUi.waitFor("the AI translation", () -> linguist.getChatPane().getText().contains("Das Haus ist klein."));
        Thread.sleep(1000);
        ProjectUi.flush();
        assertEquals(prompts + 1, AppPreferences.countAIPrompts);
        assertEquals("Das Haus ist klein.", linguist.getChatPane().getText().trim());
    }

    /** The speak button of the source view (added when CT-Linguist is switched on), pressed. */
    private static void speak() throws Exception {
        AppPreferences.chatGPTSpeak = 1;
        JButton speak = null;
        for (JButton b : DialogCloser.all(ui.topui.getSourceView(), JButton.class)) {
            if (b.getIcon() instanceof FontIcon && ((FontIcon) b.getIcon()).getIkon() == MaterialDesign.MDI_TEXT_TO_SPEECH) {
                speak = b;
            }
        }
        ProjectUi.onEdt(speak::doClick);
    }

    private static String spokenOutcome(CTLinguist linguist) throws Exception {
        for (int i = 0; i < 100 && linguist.getChatPane().getText().trim().isEmpty(); i++) {
            Thread.sleep(100);
            ProjectUi.flush();
        }
        return linguist.getChatPane().getText().trim();
    }

    /**
     * The speak button has the segment spoken with OpenAI text-to-speech; the MP3 answer
     * (0.3 s a word from the stand-in) is played to its end and the chat pane stays empty.
     */
    @Test(timeout = 90000)
    public void speakButtonGetsTheSpeechOfTheSegment() throws Exception {
        CTLinguist linguist = linguistOn("The house is small.");
        File speaker = speaker();
        speak();
        ProjectUi.waitFor("the speech played to its end", () -> played(speaker, 44100) > 1.15);
        assertEquals("", linguist.getChatPane().getText().trim());
    }

    /**
     * Translate › Talk to AI records from the microphone until 3 s of silence, sends the
     * recording with the translate instruction, and the answer reaches the chat pane and (with
     * automatic transfer) the target; the spoken answer is played to its end.
     */
    @Test(timeout = 90000)
    public void talkToAiSendsTheRecordingAndTheAnswerReachesTheTarget() throws Exception {
        File wav = new File(tmp.getRoot(), "spoken.wav");
        byte[] tone = new byte[16000 * 2];
        for (int i = 0; i < tone.length / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            tone[2 * i] = (byte) v;
            tone[2 * i + 1] = (byte) (v >> 8);
        }
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(tone), format, tone.length / 2),
            AudioFileFormat.Type.WAVE, wav);
        System.setProperty("standin.microphone", wav.getPath());
        CTLinguist linguist = linguistOn("The house is small.");
        File speaker = speaker();
        AppPreferences.autoTransferMT = "ChatGPT";
        AppPreferences.ttsSpeak = 3;
        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().talkToAIItem.doClick());
        ProjectUi.waitFor("the answer to the recording", () -> ui.topui.getTargetPane().getText().contains("s of audio]"));
        // 1 s of tone, then more than 3 s of silence before the recording ends
        String target = ui.topui.getTargetPane().getText();
        double seconds = Double.parseDouble(target.substring(target.lastIndexOf('[') + 1, target.lastIndexOf(" s of audio]")));
        assertTrue(target, seconds > 4 && seconds < 5);
        assertTrue(linguist.getChatPane().getText(), linguist.getChatPane().getText().contains(target));
        ProjectUi.waitFor("the spoken answer played to its end", () -> played(speaker, 24000) > 1);
    }

    /** Error path: a refused key shows the service's message in the chat pane. */
    @Test(timeout = 90000)
    public void speechWithWrongKeyShowsTheRefusal() throws Exception {
        CTLinguist linguist = linguistOn("The house is small.");
        AppPreferences.chatGPTAPIKey = "sk-wrong-key-0000";
        speak();
        String outcome = spokenOutcome(linguist);
        assertTrue(outcome, outcome.startsWith("Incorrect API key provided"));
    }

    /**
     * With Amazon Polly: ticked in Preferences › Web services (keys and region as its API
     * dialog stores them), its tab lists the service's voices; its speak button sends the segment
     * and the MP3 is played to its end.
     */
    @Test(timeout = 90000)
    public void pollyListsVoicesAndSpeaksTheSegment() throws Exception {
        File doc = ProjectUi.write(new File(tmp.newFolder("in"), "doc.txt"), "The house is small.");
        Project p = ui.createProject(doc, "Text (*.txt)", tmp.newFolder("project"));
        ProjectUi.onEdt(() -> p.edit("#0"));
        ProjectUi.flush();
        AppPreferences.amazonAPIAccessKey = keys.getProperty("amazon");
        AppPreferences.amazonAPISecretKey = "standin-secret";
        AppPreferences.amazonAPIRegion = "eu-central-1";
        AppPreferences.ttsSpeak = 0;
        tick(11, "Amazon Polly (Text To Speech)");
        ProjectUi.waitFor("the voices", () -> {
            for (JComboBox b : DialogCloser.all(ui.topui.getTabView(), JComboBox.class)) {
                if (((DefaultComboBoxModel) b.getModel()).getIndexOf("German: VoiceDE, Female") != -1) {
                    return true;
                }
            }
            return false;
        });

        JButton speak = null;
        for (JButton b : DialogCloser.all(ui.topui.getTabView(), JButton.class)) {
            if (b.getIcon() instanceof FontIcon && ((FontIcon) b.getIcon()).getIkon() == MaterialDesign.MDI_TEXT_TO_SPEECH) {
                speak = b;
            }
        }
        File speaker = speaker();
        ProjectUi.onEdt(speak::doClick);
        ProjectUi.waitFor("the speech played to its end", () -> played(speaker, 44100) > 1.15);
        ProjectUi.flush();
        String status = "";
        for (JLabel l : DialogCloser.all(ui.topui.getTabView(), JLabel.class)) {
            if (l.getHorizontalAlignment() == SwingConstants.RIGHT && l.getText() != null) {
                status = l.getText();
            }
        }
        assertEquals("", status);
        ProjectUi.onEdt(() -> ui.topui.getResourceView().getAmazonTTSService().closeResource());
        AppPreferences.webServiceAmazonPolly = -1;
    }
}
