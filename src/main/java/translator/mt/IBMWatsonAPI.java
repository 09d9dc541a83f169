/*
 * Sends one text to a translation service over HTTP and returns the raw JSON reply as a string.
 * translate checks the key with validate, builds the endpoint from
 * AppPreferences.watsonTranslatorURL, and calls getResponseString, which wraps getResponse.
 * getResponse posts a JSON body with Basic authentication and reads the reply through
 * readStreamToString. The key comes only from setKey.
 */
package translator.mt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import translator.AppPreferences;

/**
* Helper API for the IBM Watson Language Translator
*/
class IBMWatsonAPI {

    /**
     * Null until setKey is called.
     */
    private String apiKey;
    /**
     * Character set used to decode the reply stream.
     */
    private String ENCODING="UTF-8";

    /**
    * To set the IBM Watson Language Translator key
    */
    public void setKey(String pKey) {
        apiKey=pKey;
    }

    /**
    * Return the defined IBM Watson Language Translator key
    */
    public String getKey() {
        return apiKey;
    }

    private String getResponse(URL url, String text, String from, String to) throws Exception {

        // Quoting turns the codes into JSON string values: from "en", to "de" and text Hello give
        // {"text": ["Hello"], "source":"en", "target":"de"}.
        from="\""+from+"\"";
        to="\""+to+"\"";
        String body = "{\"text\": [\""+text+"\"], \"source\":"+from+", \"target\":"+to+"}";
        HttpURLConnection uc = (HttpURLConnection) url.openConnection();
        uc.setRequestProperty("Content-Type", "application/json");
        uc.setRequestProperty("charset", "utf-8");
        // The Basic credentials use the literal user name apikey and the key as the password.
        String userpass = "apikey" + ":" + apiKey;
        String basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes());
        uc.setRequestProperty("Authorization", basicAuth);
        uc.setRequestMethod("POST");
        // Must be set before getOutputStream can be used to send a POST body.
        uc.setDoOutput(true);

        try {
            uc.getOutputStream().write(body.getBytes("UTF-8"));
            int responseCode = uc.getResponseCode();
            String result = readStreamToString(uc.getInputStream());

            // On any status other than 200 the reply text becomes the exception message.
            if (responseCode != 200)
                throw new Exception("Error from API: " + result);
            return result;
        }
        finally {
            if (uc != null)
                uc.disconnect();
        }
    }

    private String getResponseString(URL serviceUrl, String text, String from, String to) throws Exception {
        try {
            String response = getResponse(serviceUrl, text, from, to);
            return response;
        }
        catch (Exception ex) {
            // Wraps every failure, so a non-200 reply reaches the caller as "Connection error:
            // Error from API: " followed by the body.
            throw new Exception("Connection error: "+ex.getMessage(),ex);
        }
    }

    private String readStreamToString(InputStream inputStream) throws Exception {
        final StringBuilder outputBuilder = new StringBuilder();
        try {
            String string;
            // A null stream yields an empty string.
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, ENCODING));
                // readLine strips line breaks, so the lines are joined with no separator.
                while (null != (string = reader.readLine())) {
                    outputBuilder.append(string);
                }
            }
        }
        catch (Exception ex) {
            throw new Exception("Connection error: "+ex.getMessage(),ex);
        }
        
        String result=outputBuilder.toString();
        // Unescapes JSON slashes, so "a\/b" becomes "a/b".
        result=result.replace("\\/", "/");
        return result;
    }

    private void validate(String text) throws Exception {
        // Throws only when a key is set and is shorter than 16 characters; a null key passes.
        if (apiKey!=null && apiKey.length()<16) {
            throw new RuntimeException("Please set the IBM Watson Language Translator key");
        }
    }

    /**
    * Provides IBM Watson Language Translator interface
    * @param text - string to translate
    * @param from - source language code
    * @param to - target language code
    * @return JSON response from IBM Watson Language Translator 
    */
    public String translate(String text, String from, String to) throws Exception {
        validate(text);
        // An empty or null URL preference stops the call before any connection is opened.
        if (AppPreferences.watsonTranslatorURL!=null && AppPreferences.watsonTranslatorURL.length()>0) {
        	// Appends the translate path and version query to the configured base URL.
        	final String SERVICE_URL = AppPreferences.watsonTranslatorURL+"/v3/translate?version=2018-05-01";
            URL url = new URL(SERVICE_URL);
            String r = getResponseString(url, text, from, to);
         	return r;
        } else
        	throw new Exception("Please provide the valid URL address in MT Preferences!");
    }
}
