/*
 * Wraps the AWS SDK Polly client: getVoices lists voice labels for the engine held in preferences,
 * and talk synthesizes MP3 speech for a voice chosen by index and plays it through JLayer's
 * AdvancedPlayer. Both methods require non-empty access and secret keys, default an empty region
 * to eu-central-1, and build the client lazily from preferences. The client is kept across calls
 * and is closed and dropped after service errors, so the next call builds a new one from the
 * current preferences. The index passed to talk refers to the describeVoices list for the same
 * engine, the order getVoices also uses.
 */
package translator.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.FactoryRegistry;
import javazoom.jl.player.advanced.AdvancedPlayer;
import javazoom.jl.player.advanced.PlaybackEvent;
import javazoom.jl.player.advanced.PlaybackListener;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.polly.PollyClient;
import software.amazon.awssdk.services.polly.model.DescribeVoicesRequest;
import software.amazon.awssdk.services.polly.model.DescribeVoicesResponse;
import software.amazon.awssdk.services.polly.model.OutputFormat;
import software.amazon.awssdk.services.polly.model.PollyException;
import software.amazon.awssdk.services.polly.model.SynthesizeSpeechRequest;
import software.amazon.awssdk.services.polly.model.SynthesizeSpeechResponse;
import software.amazon.awssdk.services.polly.model.Voice;

import translator.AppPreferences;

class AmazonTTSAPI {

    /**
     * Built once from the keys and region current at that time; later preference changes take
     * effect only after close() or an error drops it.
     */
    private PollyClient pollyClient;
    /**
     * Most recent player; talk closes it before starting a new one, so speech still playing from
     * an earlier call is stopped.
     */
    private AdvancedPlayer player;

    private void validate(String text) throws Exception {

    }

    public void talk(String text, int voiceID) throws Exception {

        if (AppPreferences.amazonAPIAccessKey.length() == 0) throw new RuntimeException("Please set the Amazon API access key");
        if (AppPreferences.amazonAPISecretKey.length() == 0) throw new RuntimeException("Please set the Amazon API secret key");
        // The default region is written back into preferences, not just used for this call.
        if (AppPreferences.amazonAPIRegion.length() == 0) AppPreferences.amazonAPIRegion = "eu-central-1";

        String engine;


        if (player != null) {
            player.close();
        }

        if (pollyClient == null) {

            AwsBasicCredentials awsBasicCreds = AwsBasicCredentials.create(AppPreferences.amazonAPIAccessKey, AppPreferences.amazonAPISecretKey);
            StaticCredentialsProvider staticCreds = StaticCredentialsProvider.create(awsBasicCreds);
            Region region = Region.of(AppPreferences.amazonAPIRegion);

            pollyClient = PollyClient.builder().credentialsProvider(staticCreds).region(region).build();

        }

        if (AppPreferences.amazonPollyEngine == 1) {
            engine = "neural";
        } else {
            engine = "standard";
        }

        try {

            // Voices are listed again on each call to turn the index into a Voice; an index past
            // the end throws IndexOutOfBoundsException, which the catch below does not handle.
            DescribeVoicesRequest describeVoiceRequest = DescribeVoicesRequest.builder().engine(engine).build();
            DescribeVoicesResponse describeVoicesResult = pollyClient.describeVoices(describeVoiceRequest);

            Voice voice = describeVoicesResult.voices().get(voiceID);

            InputStream stream = this.synthesize(text, voice, engine, OutputFormat.MP3);
            player = new AdvancedPlayer(stream,
                    FactoryRegistry.systemRegistry().createAudioDevice());

            player.setPlayBackListener(new PlaybackListener() {

                @Override
                public void playbackFinished(PlaybackEvent evt) {

                }

                @Override
                public void playbackStarted(PlaybackEvent evt) {

                }
            });

            // play() blocks until the stream ends or the player is closed.
            player.play();

        } catch (PollyException | JavaLayerException | IOException e) {
            System.err.println(e.getMessage());
            if (pollyClient != null) {
                pollyClient.close();
                pollyClient = null;
            }
            throw new Exception(e.getMessage());
        }

    }

    /**
     * Returns the response stream itself; the player reads the MP3 bytes from it as it plays.
     */
    public InputStream synthesize(String text, Voice voice, String engine, OutputFormat format) throws IOException {
        SynthesizeSpeechRequest synthReq = SynthesizeSpeechRequest.builder().text(text).voiceId(voice.id()).outputFormat(format).engine(engine).build();
        ResponseInputStream<SynthesizeSpeechResponse> synthRes = pollyClient.synthesizeSpeech(synthReq);

        return synthRes;
    }

    /**
     * Builds one label per voice as "language: name, gender", in the order the service lists them
     * for the current engine.
     */
    public String[] getVoices() throws Exception {

        if (AppPreferences.amazonAPIAccessKey.length() == 0) throw new RuntimeException("Please set the Amazon API access key");
        if (AppPreferences.amazonAPISecretKey.length() == 0) throw new RuntimeException("Please set the Amazon API secret key");
        if (AppPreferences.amazonAPIRegion.length() == 0) AppPreferences.amazonAPIRegion = "eu-central-1";

        if (pollyClient == null) {
            AwsBasicCredentials awsBasicCreds = AwsBasicCredentials.create(AppPreferences.amazonAPIAccessKey, AppPreferences.amazonAPISecretKey);
            StaticCredentialsProvider staticCreds = StaticCredentialsProvider.create(awsBasicCreds);
            Region region = Region.of(AppPreferences.amazonAPIRegion);

            pollyClient = PollyClient.builder().credentialsProvider(staticCreds).region(region).build();
        }

        String[] voiceNames = null;
        String engine;

        if (AppPreferences.amazonPollyEngine == 1) {
            engine = "neural";
        } else {
            engine = "standard";
        }

        try {
            DescribeVoicesRequest describeVoiceRequest = DescribeVoicesRequest.builder().engine(engine).build();

            DescribeVoicesResponse enUsVoicesResult = pollyClient.describeVoices(describeVoiceRequest);

            Collection<Voice> voices = enUsVoicesResult.voices();
            Iterator<Voice> iterator = voices.iterator();

            // The array is sized and filled in collection order, so array positions match the
            // indexes talk uses.
            voiceNames = new String[voices.size()];
            int i = 0;

            while (iterator.hasNext()) {
                Voice voice = iterator.next();

                String lang = voice.languageName();
                String name = voice.name();
                String gender = voice.genderAsString();

                voiceNames[i] = lang + ": " + name + ", " + gender;
                i++;
            }

        } catch (PollyException e) {
            System.err.println(e.getMessage());
            pollyClient.close();
            pollyClient = null;
            throw new Exception("Problem with the connection to Amazon Polly web service");
        }

        return voiceNames;
    }

    /**
     * Does nothing when no client exists; otherwise the next call builds a fresh client.
     */
    public void close() {
        if (pollyClient != null) {
            pollyClient.close();
            pollyClient = null;
        }
    }

}
