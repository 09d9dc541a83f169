/*
 * Wraps the AWS SDK Translate client. translate first requires a non-empty access key and a
 * non-empty secret key from AppPreferences, and fills in a default region. It builds the client on
 * first use and reuses it, then sends one text request and returns the translated text. A
 * TranslateException closes and drops the client, so the next call builds a new one from the
 * current key and preferences. close releases the client the same way.
 */
package translator.mt;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.translate.TranslateClient;
import software.amazon.awssdk.services.translate.model.TranslateException;
import software.amazon.awssdk.services.translate.model.TranslateTextRequest;
import software.amazon.awssdk.services.translate.model.TranslateTextResponse;

import translator.AppPreferences;

/* a wrapper class to the Amazon Translate API 
 */
class AmazonTranslateAPI {

    /**
     * Starts empty, and translate throws until setAccessKey supplies a non-empty value.
     */
    private String accessKey = "";
    private TranslateClient translateClient;

    public void setAccessKey(String key) {
        accessKey = key;
    }

    public String getAccessKey() {
        return accessKey;
    }

    private void validate(String text) throws Exception {
    }

    public String translate(String text, String from, String to) throws Exception {

        if (accessKey.length() == 0) {
            throw new RuntimeException("Please set the Amazon Translate API access key");
        }
        if (AppPreferences.amazonAPISecretKey.length() == 0) {
            throw new RuntimeException("Please set the Amazon Translate API secret key");
        }
        if (AppPreferences.amazonAPIRegion.length() == 0) {
            // The default is written into AppPreferences itself, so later calls and the options
            // dialog see eu-central-1 as the stored region.
            AppPreferences.amazonAPIRegion = "eu-central-1";
        }
        // Keys and region are read only here, while building the client. Later changes to them
        // take effect only after close or a failed request has dropped the client.
        if (translateClient == null) {
            AwsBasicCredentials awsBasicCreds = AwsBasicCredentials.create(accessKey, AppPreferences.amazonAPISecretKey);
            StaticCredentialsProvider staticCreds = StaticCredentialsProvider.create(awsBasicCreds);
            Region region = Region.of(AppPreferences.amazonAPIRegion);
            translateClient = TranslateClient.builder()
                    .credentialsProvider(staticCreds)
                    .region(region)
                    .build();
        }
        String r = null;
        try {
            TranslateTextRequest textRequest = TranslateTextRequest.builder()
                    .sourceLanguageCode(from)
                    .targetLanguageCode(to)
                    .text(text)
                    .build();
            TranslateTextResponse textResponse = translateClient.translateText(textRequest);
            r = textResponse.translatedText();
        }
        catch (TranslateException e) {
            if (translateClient != null) {
                translateClient.close();
                translateClient = null;
            }
            // Only the service message is carried over, so callers catch a plain checked Exception
            // rather than the SDK exception type.
            throw new Exception(e.getMessage());
        }
        return r;
    }

    public void close() {
        if (translateClient != null) {
            translateClient.close();
            translateClient = null;
        }
    }
}
