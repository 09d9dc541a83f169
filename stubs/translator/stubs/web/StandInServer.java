/*
 * Stand-in for the web APIs the program calls: Microsoft Translator, DeepL, Google Cloud
 * Translation, Yandex Cloud Translate, MyMemory, IBM Watson Language Translator, Amazon Translate
 * (Smithy RPC v2 CBOR or awsJson 1.1, as the AWS SDK sends it) and Polly, OpenAI (chat
 * completions, audio input/output and text-to-speech), Anthropic (messages) and Google Gemini
 * (generateContent), and the sites TM-Town (OAuth sign-in page and token, documents, upload, segment search, added
 * segments) and ProZ.com (OAuth sign-in page and token, API v2: member, codes, glossary term search, KudoZ
 * questions and answers, WIWO posts). None of them can be reached from here.
 *
 * ONE local HTTPS server answers all of them on one port (443, as the program's URLs use the
 * default port) with a self-signed certificate naming every provider host. A run maps those host
 * names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/standin/hosts and trusts the certificate
 * with -Djavax.net.ssl.trustStore=... (see createKeyStores), so the program's code stays unchanged.
 *
 * Answers are computed from each request: the text is translated word by word with a small word
 * list file ("src tgt word translation...", one entry a line; unknown words pass through), for the
 * request's own language pair, and returned in the provider's answer format. Each provider's key
 * is read from a keys file (properties: google, microsoft, deepl, yandex, mymemory, watson, amazon,
 * openai, anthropic, gemini, and the access tokens tmtown and proz that the sites' OAuth token
 * endpoints hand out); a missing or wrong key gets that provider's refusal (status and error
 * body). Speech answers are silent audio whose length follows the text. What the sites store
 * (uploaded documents, added segments, questions, posts) lives in memory for the server's run.
 * The web pages that the program shows in its web resource tabs (the Bing Translator page, with
 * the elements its search and transfer scripts use, and Wikipedia's search) are built from the
 * query the same way.
 *
 * Start: java -cp ... translator.stubs.web.StandInServer WORDS_FILE KEYS_FILE KEYSTORE TRUSTSTORE [PORT]
 * (the two stores are made with keytool on the first start; see createKeyStores).
 */
package translator.stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

    public static final String PASSWORD = "changeit";

    /** Every host the stand-in answers for; the certificate names them all. */
    public static final String[] HOSTS = {
        "api.cognitive.microsofttranslator.com", "api.cognitive.microsoft.com",
        "api.deepl.com", "api-free.deepl.com",
        "translation.googleapis.com", "generativelanguage.googleapis.com",
        "translate.api.cloud.yandex.net",
        "www.bing.com", "en.wikipedia.org",
        "api.mymemory.translated.net",
        "api.eu-de.language-translator.watson.cloud.ibm.com",
        "api.us-south.language-translator.watson.cloud.ibm.com",
        "translate.eu-central-1.amazonaws.com", "translate.us-east-1.amazonaws.com",
        "polly.eu-central-1.amazonaws.com", "polly.us-east-1.amazonaws.com",
        "api.openai.com", "api.anthropic.com",
        "www.tm-town.com", "www.proz.com", "api.proz.com"
    };

    private final Map<String, String> words = new HashMap<>();
    private final Properties keys = new Properties();
    private HttpsServer server;

    public StandInServer(File wordsFile, File keysFile) throws IOException {
        for (String line : Files.readAllLines(wordsFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\s+", 4);
            if (p.length < 4) continue;
            words.put(lang(p[0]) + "-" + lang(p[1]) + ":" + p[2].toLowerCase(Locale.ROOT), p[3]);
        }
        try (InputStream in = new FileInputStream(keysFile)) {
            keys.load(in);
        }
    }

    /**
     * Writes the key store (private key and self-signed certificate naming localhost and every
     * host in HOSTS) and the trust store (that certificate only) with the JDK's keytool, unless
     * both exist. The same keytool commands are listed for the README.
     */
    public static void createKeyStores(File keyStore, File trustStore) throws Exception {
        if (keyStore.exists() && trustStore.exists()) return;
        File dir = keyStore.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        trustStore.getAbsoluteFile().getParentFile().mkdirs();
        keyStore.delete();
        trustStore.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String h : HOSTS) san.append(",dns:").append(h);
        File cer = new File(dir, "standin.cer");
        run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=stand-in", "-ext", san.toString(),
            "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(),
            "-storepass", PASSWORD, "-file", cer.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cer.getPath(),
            "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    public void start(int port, File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        File keyStore = new File(args[2]);
        createKeyStores(keyStore, new File(args[3]));
        StandInServer s = new StandInServer(new File(args[0]), new File(args[1]));
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        s.start(port, keyStore);
        System.out.println("Stand-in listening on 127.0.0.1:" + port);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "";
            int c = host.indexOf(':');
            if (c != -1) host = host.substring(0, c);
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (host.equals("api.cognitive.microsofttranslator.com")) microsoft(ex, q, body);
            else if (host.endsWith("deepl.com")) deepl(ex, q, body);
            else if (host.equals("translation.googleapis.com")) google(ex, q, body);
            else if (host.equals("translate.api.cloud.yandex.net")) yandex(ex, body);
            else if (host.equals("api.mymemory.translated.net")) mymemory(ex, q);
            else if (host.equals("www.bing.com")) bingPage(ex, path, q, body);
            else if (host.endsWith(".wikipedia.org")) wikipediaPage(ex, q);
            else if (host.endsWith("language-translator.watson.cloud.ibm.com")) watson(ex, path, body);
            else if (host.startsWith("translate.") && host.endsWith(".amazonaws.com")) amazonTranslate(ex, body);
            else if (host.startsWith("polly.") && host.endsWith(".amazonaws.com")) polly(ex, path, q, body);
            else if (host.equals("api.openai.com")) openai(ex, path, body);
            else if (host.equals("api.anthropic.com")) anthropic(ex, body);
            else if (host.equals("generativelanguage.googleapis.com")) gemini(ex, path, body);
            else if (host.equals("www.tm-town.com")) tmtown(ex, path, q, body);
            else if (host.equals("www.proz.com") || host.equals("api.proz.com")) proz(ex, host, path, q, body);
            else send(ex, 404, "text/plain", "No stand-in for " + host + path);
        } catch (Exception e) {
            // Any failure here, such as a body that is not the expected JSON or a missing field,
            // gives status 500 with the exception as plain text, whereas the real services answer
            // a bad request with a 4xx status in their own error format.
            send(ex, 500, "text/plain", e.toString());
        }
    }

    // ------------------------------------------------------------------ providers

    /** Microsoft Translator v3: POST /translate?api-version=3.0&from=&to=, body [{"Text":...}]. */
    private void microsoft(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        if (!keyOk("microsoft", ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key"))) {
            send(ex, 401, "application/json", new JSONObject().put("error", new JSONObject()
                .put("code", 401000).put("message", "The request is not authorized because credentials are missing or invalid.")).toString());
            return;
        }
        JSONArray in = new JSONArray(text(body));
        JSONArray out = new JSONArray();
        // Only one target language is read, because params keeps the last value of a repeated to
        // parameter, and no detectedLanguage is added when from is absent; Microsoft Translator
        // answers one translation for each to value and reports the language it detected.
        String to = q.getOrDefault("to", "");
        for (int i = 0; i < in.length(); i++) {
            String t = translate(in.getJSONObject(i).getString("Text"), q.getOrDefault("from", ""), to);
            out.put(new JSONObject().put("translations", new JSONArray().put(new JSONObject().put("text", t).put("to", to))));
        }
        send(ex, 200, "application/json; charset=utf-8", out.toString());
    }

    /** DeepL: /v1|v2/translate with text, source_lang, target_lang and auth_key (query or form). */
    private void deepl(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        Map<String, String> p = new HashMap<>(q);
        // Form fields override query fields of the same name, and a repeated text field keeps only
        // its last value, so one translation comes back, whereas DeepL translates every text field
        // it is given.
        p.putAll(params(text(body)));
        String auth = p.get("auth_key");
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null && header != null && header.startsWith("DeepL-Auth-Key ")) auth = header.substring(15);
        if (!keyOk("deepl", auth)) {
            send(ex, 403, "application/json", new JSONObject().put("message", "Authorization failed").toString());
            return;
        }
        if (!p.containsKey("text") || !p.containsKey("target_lang")) {
            send(ex, 400, "application/json", new JSONObject().put("message", "Parameter 'text' or 'target_lang' not specified.").toString());
            return;
        }
        String src = p.getOrDefault("source_lang", "");
        String t = translate(p.get("text"), src, p.get("target_lang"));
        // The detected language is only the given source_lang in capitals, or empty when none is
        // given, whereas DeepL detects the language and reports it.
        JSONObject tr = new JSONObject().put("detected_source_language", src.toUpperCase(Locale.ROOT)).put("text", t);
        send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("translations", new JSONArray().put(tr)).toString());
    }

    /** Google Cloud Translation v2: /language/translate/v2?key=..., JSON body {q, source, target}. */
    private void google(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        if (!keyOk("google", q.get("key"))) {
            JSONObject err = new JSONObject().put("code", 400).put("message", "API key not valid. Please pass a valid API key.")
                .put("status", "INVALID_ARGUMENT")
                .put("errors", new JSONArray().put(new JSONObject().put("message", "API key not valid. Please pass a valid API key.")
                    .put("domain", "global").put("reason", "badRequest")));
            send(ex, 400, "application/json; charset=UTF-8", new JSONObject().put("error", err).toString());
            return;
        }
        JSONObject in = body.length > 0 ? new JSONObject(text(body)) : new JSONObject(q);
        JSONArray texts = in.optJSONArray("q");
        if (texts == null) texts = new JSONArray().put(in.getString("q"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < texts.length(); i++) {
            // No detectedSourceLanguage is added when source is absent, unlike Google Cloud
            // Translation v2; with an empty body, the query's q and target are read as single
            // strings from the query map.
            out.put(new JSONObject().put("translatedText", translate(texts.getString(i), in.optString("source"), in.getString("target"))));
        }
        send(ex, 200, "application/json; charset=UTF-8",
            new JSONObject().put("data", new JSONObject().put("translations", out)).toString());
    }

    /** Yandex Cloud Translate v2: POST /translate/v2/translate, Authorization: Api-Key KEY. */
    private void yandex(HttpExchange ex, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = auth != null && auth.startsWith("Api-Key ") ? auth.substring(8) : null;
        if (!keyOk("yandex", key)) {
            send(ex, 401, "application/json", new JSONObject().put("code", 16).put("message", "Unknown api key '" + key + "'")
                .put("details", new JSONArray()).toString());
            return;
        }
        JSONObject in = new JSONObject(text(body));
        JSONArray texts = in.getJSONArray("texts");
        JSONArray out = new JSONArray();
        for (int i = 0; i < texts.length(); i++) {
            // Without sourceLanguageCode, no detectedLanguageCode is returned, unlike Yandex Cloud
            // Translate, which reports the language it detected.
            out.put(new JSONObject().put("text", translate(texts.getString(i), in.optString("sourceLanguageCode"), in.getString("targetLanguageCode"))));
        }
        send(ex, 200, "application/json", new JSONObject().put("translations", out).toString());
    }

    /** MyMemory: GET /get?q=&langpair=en|de[&key=][&de=]; the key is optional, a wrong one is refused. */
    private void mymemory(HttpExchange ex, Map<String, String> q) throws IOException {
        String key = q.get("key");
        JSONObject o = new JSONObject();
        if (key != null && !key.equals(keys.getProperty("mymemory"))) {
            o.put("responseData", new JSONObject().put("translatedText", "INVALID KEY").put("match", 0));
            o.put("responseDetails", "INVALID KEY").put("responseStatus", 403).put("matches", new JSONArray());
            send(ex, 200, "application/json; charset=utf-8", o.toString());
            return;
        }
        String[] pair = q.getOrDefault("langpair", "|").split("\\|", 2);
        if (pair.length < 2 || pair[0].isEmpty() || pair[1].isEmpty()) {
            o.put("responseData", new JSONObject().put("translatedText", "INVALID LANGUAGE PAIR SPECIFIED").put("match", 0));
            o.put("responseDetails", "INVALID LANGUAGE PAIR SPECIFIED").put("responseStatus", 403).put("matches", new JSONArray());
            send(ex, 200, "application/json; charset=utf-8", o.toString());
            return;
        }
        String src = q.getOrDefault("q", "");
        String t = translate(src, pair[0], pair[1]);
        // The match score 0.85 and quality 74 are fixed here and only one match is listed, whereas
        // MyMemory lists the matches it finds, each with its own scores.
        o.put("responseData", new JSONObject().put("translatedText", t).put("match", 0.85));
        o.put("quotaFinished", false).put("responseDetails", "").put("responseStatus", 200);
        o.put("matches", new JSONArray().put(new JSONObject().put("id", "0").put("segment", src).put("translation", t)
            .put("source", pair[0]).put("target", pair[1]).put("quality", "74").put("match", 0.85)
            .put("created-by", "MT!").put("usage-count", 1)));
        send(ex, 200, "application/json; charset=utf-8", o.toString());
    }

    /** IBM Watson Language Translator: POST {url}/v3/translate?version=..., Basic apikey:KEY. */
    private void watson(HttpExchange ex, String path, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            if (up.startsWith("apikey:")) key = up.substring(7);
        }
        if (!keyOk("watson", key)) {
            send(ex, 401, "application/json", new JSONObject().put("code", 401).put("error", "Unauthorized").toString());
            return;
        }
        if (!path.endsWith("/v3/translate")) {
            send(ex, 404, "application/json", new JSONObject().put("code", 404).put("error", "Not Found").toString());
            return;
        }
        JSONObject in = new JSONObject(text(body));
        JSONArray texts = in.getJSONArray("text");
        JSONArray out = new JSONArray();
        int wc = 0, cc = 0;
        for (int i = 0; i < texts.length(); i++) {
            String s = texts.getString(i);
            wc += s.trim().isEmpty() ? 0 : s.trim().split("\\s+").length;
            cc += s.length();
            out.put(new JSONObject().put("translation", translate(s, in.optString("source"), in.getString("target"))));
        }
        send(ex, 200, "application/json", new JSONObject().put("translations", out)
            .put("word_count", wc).put("character_count", cc).toString());
    }

    /**
     * Amazon Translate TranslateText, in the protocol the SDK speaks: Smithy RPC v2 CBOR
     * (POST /service/AWSShineFrontendService_20170701/operation/TranslateText) or the older
     * awsJson1_1 (X-Amz-Target: AWSShineFrontendService_20170701.TranslateText). The SigV4
     * access key is checked.
     */
    private void amazonTranslate(HttpExchange ex, byte[] body) throws IOException {
        boolean cbor = "rpc-v2-cbor".equals(ex.getRequestHeaders().getFirst("Smithy-Protocol"));
        if (!amazonKeyOk(ex, cbor)) return;
        Map<String, Object> in = cbor ? Cbor.decodeMap(body) : new JSONObject(text(body)).toMap();
        String src = (String) in.get("SourceLanguageCode");
        String tgt = (String) in.get("TargetLanguageCode");
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("TranslatedText", translate((String) in.get("Text"), src, tgt));
        o.put("SourceLanguageCode", src);
        o.put("TargetLanguageCode", tgt);
        ex.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        amazonSend(ex, 200, o, cbor);
    }

    private static void amazonSend(HttpExchange ex, int status, Map<String, Object> o, boolean cbor) throws IOException {
        if (cbor) {
            ex.getResponseHeaders().add("Smithy-Protocol", "rpc-v2-cbor");
            send(ex, status, "application/cbor", Cbor.encodeMap(o));
        } else {
            send(ex, status, "application/x-amz-json-1.1", new JSONObject(o).toString());
        }
    }

    /** Amazon Polly: GET /v1/voices (voices for the word list's target languages), POST /v1/speech (MP3). */
    private void polly(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws IOException {
        if (!amazonKeyOk(ex, false)) return;
        ex.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        if (path.equals("/v1/voices")) {
            JSONArray voices = new JSONArray();
            // One made-up voice is listed for each target language in the word list, with fixed
            // gender and engines, and any LanguageCode filter in the query is ignored; Polly lists
            // its actual voices and filters them by LanguageCode.
            for (String l : targetLanguages()) {
                Locale loc = Locale.forLanguageTag(l);
                voices.put(new JSONObject().put("Id", "Voice" + l.toUpperCase(Locale.ROOT)).put("Name", "Voice" + l.toUpperCase(Locale.ROOT))
                    .put("Gender", "Female").put("LanguageCode", l).put("LanguageName", loc.getDisplayLanguage(Locale.ENGLISH))
                    .put("SupportedEngines", new JSONArray().put("standard").put("neural")));
            }
            send(ex, 200, "application/json", new JSONObject().put("Voices", voices).toString());
        } else {
            JSONObject in = new JSONObject(text(body));
            // The answer is always MP3, and the request's VoiceId, OutputFormat and Engine are
            // ignored, whereas Polly returns the format named in OutputFormat.
            send(ex, 200, "audio/mpeg", silentMp3(in.optString("Text")));
        }
    }

    /** OpenAI: /v1/chat/completions (text, or audio in/out) and /v1/audio/speech (MP3). */
    private void openai(HttpExchange ex, String path, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        if (key == null || key.isEmpty()) {
            send(ex, 401, "application/json", openaiError("You didn't provide an API key. You need to provide your API key in an Authorization header using Bearer auth (i.e. Authorization: Bearer YOUR_KEY).", null).toString());
            return;
        }
        if (!keyOk("openai", key)) {
            send(ex, 401, "application/json", openaiError("Incorrect API key provided: " + mask(key) + ". You can find your API key at https://platform.openai.com/account/api-keys.", "invalid_api_key").toString());
            return;
        }
        JSONObject in = new JSONObject(text(body));
        if (path.equals("/v1/audio/speech")) {
            // The answer is always MP3, whatever response_format and voice the request names,
            // whereas OpenAI returns the format asked for in response_format.
            send(ex, 200, "audio/mpeg", silentMp3(in.optString("input")));
            return;
        }
        if (!path.equals("/v1/chat/completions")) {
            send(ex, 404, "application/json", openaiError("Invalid URL (POST " + path + ")", null).toString());
            return;
        }
        List<String> texts = new ArrayList<>();
        double seconds = 0;
        JSONArray msgs = in.getJSONArray("messages");
        String lastUser = "";
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            Object content = m.get("content");
            StringBuilder sb = new StringBuilder();
            if (content instanceof JSONArray) {
                JSONArray parts = (JSONArray) content;
                for (int k = 0; k < parts.length(); k++) {
                    JSONObject part = parts.getJSONObject(k);
                    if (part.optString("type").equals("text")) sb.append(part.getString("text"));
                    else if (part.optString("type").equals("input_audio") && "user".equals(m.optString("role"))) {
                        seconds = wavSeconds(Base64.getDecoder().decode(part.getJSONObject("input_audio").getString("data")));
                    }
                }
            } else sb.append(content.toString());
            texts.add(sb.toString());
            if ("user".equals(m.optString("role"))) lastUser = sb.toString();
        }
        String answer = aiAnswer(lastUser, texts);
        if (seconds > 0) answer = answer + (answer.isEmpty() ? "" : " ") + String.format(Locale.ROOT, "[%.1f s of audio]", seconds);
        JSONObject message = new JSONObject().put("role", "assistant");
        JSONArray modalities = in.optJSONArray("modalities");
        if (modalities != null && modalities.toList().contains("audio")) {
            message.put("content", JSONObject.NULL);
            // The audio data is raw silent 16-bit PCM, whatever audio.format the request asks for,
            // whereas OpenAI encodes the audio in the requested format.
            message.put("audio", new JSONObject().put("id", "audio_" + UUID.randomUUID()).put("transcript", answer)
                .put("data", Base64.getEncoder().encodeToString(silentPcm(answer))).put("expires_at", System.currentTimeMillis() / 1000 + 3600));
        } else {
            message.put("content", answer);
        }
        // total_tokens is fixed at 0 here, and the other two counts are whitespace word counts,
        // whereas OpenAI counts tokenizer tokens and gives their sum as total_tokens.
        JSONObject o = new JSONObject().put("id", "chatcmpl-" + UUID.randomUUID()).put("object", "chat.completion")
            .put("created", System.currentTimeMillis() / 1000).put("model", in.optString("model"))
            .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop")))
            .put("usage", usage(texts, answer, "prompt_tokens", "completion_tokens").put("total_tokens", 0));
        send(ex, 200, "application/json", o.toString());
    }

    /** Anthropic messages API: POST /v1/messages, x-api-key and anthropic-version headers. */
    private void anthropic(HttpExchange ex, byte[] body) throws IOException {
        String key = ex.getRequestHeaders().getFirst("x-api-key");
        if (!keyOk("anthropic", key)) {
            send(ex, 401, "application/json", new JSONObject().put("type", "error").put("error",
                new JSONObject().put("type", "authentication_error").put("message", "invalid x-api-key")).toString());
            return;
        }
        if (ex.getRequestHeaders().getFirst("anthropic-version") == null) {
            send(ex, 400, "application/json", new JSONObject().put("type", "error").put("error",
                new JSONObject().put("type", "invalid_request_error").put("message", "anthropic-version: header is required")).toString());
            return;
        }
        // max_tokens is not checked here, although Anthropic's messages API refuses a request
        // without it; the usage figures below count words, not tokens.
        JSONObject in = new JSONObject(text(body));
        List<String> texts = new ArrayList<>();
        if (in.has("system")) texts.add(in.get("system").toString());
        String lastUser = "";
        JSONArray msgs = in.getJSONArray("messages");
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            String c = contentText(m.get("content"));
            texts.add(c);
            if ("user".equals(m.optString("role"))) lastUser = c;
        }
        String answer = aiAnswer(lastUser, texts);
        JSONObject o = new JSONObject().put("id", "msg_" + UUID.randomUUID().toString().replace("-", "")).put("type", "message")
            .put("role", "assistant").put("model", in.optString("model"))
            .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", answer)))
            .put("stop_reason", "end_turn").put("stop_sequence", JSONObject.NULL)
            .put("usage", usage(texts, answer, "input_tokens", "output_tokens"));
        send(ex, 200, "application/json", o.toString());
    }

    /** Gemini: POST /v1/models/MODEL:generateContent, x-goog-api-key header (or key= query). */
    private void gemini(HttpExchange ex, String path, byte[] body) throws IOException {
        String key = ex.getRequestHeaders().getFirst("x-goog-api-key");
        if (key == null) key = params(ex.getRequestURI().getRawQuery()).get("key");
        if (!keyOk("gemini", key)) {
            send(ex, 400, "application/json; charset=UTF-8", new JSONObject().put("error", new JSONObject().put("code", 400)
                .put("message", "API key not valid. Please pass a valid API key.").put("status", "INVALID_ARGUMENT")).toString());
            return;
        }
        if (!path.endsWith(":generateContent")) {
            send(ex, 404, "application/json; charset=UTF-8", new JSONObject().put("error", new JSONObject().put("code", 404)
                .put("message", "Method not found.").put("status", "NOT_FOUND")).toString());
            return;
        }
        JSONObject in = new JSONObject(text(body));
        List<String> texts = new ArrayList<>();
        String lastUser = "";
        JSONArray contents = in.getJSONArray("contents");
        for (int i = 0; i < contents.length(); i++) {
            JSONObject c = contents.getJSONObject(i);
            JSONArray parts = c.getJSONArray("parts");
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < parts.length(); k++) sb.append(parts.getJSONObject(k).optString("text"));
            texts.add(sb.toString());
            if (!"model".equals(c.optString("role"))) lastUser = sb.toString();
        }
        String answer = aiAnswer(lastUser, texts);
        // No usageMetadata is returned with the candidate, unlike Gemini's generateContent answer,
        // which reports the token counts.
        JSONObject cand = new JSONObject().put("content", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", answer)))
            .put("role", "model")).put("finishReason", "STOP").put("index", 0);
        send(ex, 200, "application/json; charset=UTF-8", new JSONObject().put("candidates", new JSONArray().put(cand))
            .put("modelVersion", path.substring(path.lastIndexOf('/') + 1, path.indexOf(':', path.lastIndexOf('/')))).toString());
    }

    // ------------------------------------------------------------------ web pages

    /**
     * The Bing Translator web page: GET /translator?from=&to=[&text=] shows the two text areas
     * the program's scripts use (tta_input_ta, filled by its search; tta_output_ta, read by its
     * transfer); a click or input in the first posts the text to /ttranslatev3, whose word-by-word
     * translation the page puts into the second.
     */
    private void bingPage(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws IOException {
        Map<String, String> p = new HashMap<>(q);
        p.putAll(params(text(body)));
        if (path.equals("/ttranslatev3")) {
            String to = p.getOrDefault("to", "");
            String t = translate(p.getOrDefault("text", ""), p.getOrDefault("fromLang", ""), to);
            send(ex, 200, "application/json; charset=utf-8", new JSONArray().put(new JSONObject().put("translations",
                new JSONArray().put(new JSONObject().put("text", t).put("to", to)))).toString());
            return;
        }
        if (!path.startsWith("/translator")) {
            send(ex, 404, "text/plain", "Not found: " + path);
            return;
        }
        String from = html(p.getOrDefault("from", "en")), to = html(p.getOrDefault("to", "de"));
        String src = p.getOrDefault("text", "");
        send(ex, 200, "text/html; charset=utf-8", "<html><head><title>Translator</title></head><body>"
            + "<p>" + from + " &rarr; " + to + "</p>"
            + "<textarea id=\"tta_input_ta\" rows=\"6\" cols=\"60\" onclick=\"tr()\" oninput=\"tr()\">" + html(src) + "</textarea>"
            + "<textarea id=\"tta_output_ta\" rows=\"6\" cols=\"60\" readonly>" + html(translate(src, from, to)) + "</textarea>"
            + "<script>function tr() { var x = new XMLHttpRequest(); x.open('POST', '/ttranslatev3?fromLang=" + from + "&to=" + to + "');"
            + " x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
            + " x.onload = function() { document.getElementById('tta_output_ta').value = JSON.parse(x.responseText)[0].translations[0].text; };"
            + " x.send('text=' + encodeURIComponent(document.getElementById('tta_input_ta').value)); }</script></body></html>");
    }

    /** Wikipedia's search, GET /w/index.php?search=WORD: a page on the word with what the word list gives for it. */
    private void wikipediaPage(HttpExchange ex, Map<String, String> q) throws IOException {
        // The page lists word-list entries for the word instead of searching articles, whereas
        // Wikipedia's search goes straight to an article whose title matches the term exactly.
        String word = q.getOrDefault("search", "").trim();
        StringBuilder sb = new StringBuilder("<html><head><title>" + html(word) + "</title></head><body><h1>" + html(word) + "</h1><ul>");
        for (Map.Entry<String, String> e : new TreeMap<>(words).entrySet()) {
            String k = e.getKey();
            if (k.substring(k.indexOf(':') + 1).equals(word.toLowerCase(Locale.ROOT))) {
                sb.append("<li>").append(html(k.substring(0, k.indexOf(':')))).append(": ").append(html(e.getValue())).append("</li>");
            }
        }
        sb.append("</ul><p>Search results for &quot;").append(html(word)).append("&quot;</p></body></html>");
        send(ex, 200, "text/html; charset=utf-8", sb.toString());
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ TM-Town

    private final List<Map<String, Object>> tmtownFiles = new ArrayList<>();

    /**
     * TM-Town: POST /oauth/token, GET|POST /api/v1/files, POST /api/v1/files/{id}/segments,
     * GET /api/v1/search. The access token comes as access_token (query, form, multipart or
     * JSON body) or as a Bearer header.
     */
    private synchronized void tmtown(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (path.startsWith("/oauth/authorize")) {
            signIn(ex, "TM-Town", path, q, body);
            return;
        }
        if (path.equals("/oauth/token")) {
            Map<String, String> form = params(text(body));
            // Only the code is checked here; client_id, client_secret, redirect_uri and grant_type
            // are ignored, whereas an OAuth 2.0 token endpoint checks them. The access token is
            // always the fixed tmtown key, and no refresh token is issued.
            if (!signInCodes.remove(form.getOrDefault("code", ""))) {
                send(ex, 400, "application/json", new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "The provided authorization grant is invalid, expired or revoked.").toString());
                return;
            }
            send(ex, 200, "application/json", new JSONObject().put("access_token", keys.getProperty("tmtown", ""))
                .put("token_type", "bearer").put("expires_in", 7200).put("created_at", System.currentTimeMillis() / 1000).toString());
            return;
        }
        Map<String, Multipart> parts = type != null && type.startsWith("multipart/form-data") ? Multipart.parse(type, body) : new HashMap<>();
        JSONObject json = type != null && type.startsWith("application/json") ? new JSONObject(text(body)) : new JSONObject();
        String token = q.get("access_token");
        if (token == null && parts.containsKey("access_token")) token = parts.get("access_token").text();
        if (token == null) token = json.optString("access_token", null);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null && auth != null && auth.startsWith("Bearer ")) token = auth.substring(7);
        if (!keyOk("tmtown", token)) {
            send(ex, 401, "application/json", new JSONObject().put("error", "The access token is invalid").toString());
            return;
        }
        if (path.equals("/api/v1/files") && ex.getRequestMethod().equals("POST")) {
            Multipart file = parts.get("file");
            if (file == null || file.filename == null) {
                send(ex, 422, "application/json", new JSONObject().put("error", "No file was sent").toString());
                return;
            }
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", Integer.toString(tmtownFiles.size() + 1));
            f.put("name", file.filename);
            f.put("file_type", parts.containsKey("file_type") ? parts.get("file_type").text() : "tm_file");
            f.put("fields_of_expertise", parts.containsKey("tag_list") ? parts.get("tag_list").text() : "");
            f.put("size", Integer.toString(file.data.length));
            f.put("segments", segments(file.text()));
            tmtownFiles.add(f);
            send(ex, 201, "application/json", new JSONObject().put("file", fileJson(f)).toString());
        } else if (path.equals("/api/v1/files")) {
            JSONArray files = new JSONArray();
            for (Map<String, Object> f : tmtownFiles) files.put(fileJson(f));
            send(ex, 200, "application/json", new JSONObject().put("files", files).toString());
        } else if (path.startsWith("/api/v1/files/") && path.endsWith("/segments")) {
            String id = path.substring("/api/v1/files/".length(), path.length() - "/segments".length());
            Map<String, Object> f = tmtownFile(id);
            if (f == null) {
                send(ex, 404, "application/json", new JSONObject().put("error", "File not found").toString());
                return;
            }
            segmentsOf(f).add(new String[] {json.getString("source"), json.getString("target"),
                lang(json.optString("source_language")), lang(json.optString("target_language"))});
            send(ex, 201, "application/json", new JSONObject().put("file", fileJson(f)).toString());
        } else if (path.equals("/api/v1/search")) {
            String query = q.getOrDefault("q", "");
            String src = lang(q.get("source_language")), tgt = lang(q.get("target_language"));
            List<String> ids = List.of(q.getOrDefault("files", "").split(","));
            List<String> qw = wordsOf(query);
            List<Object[]> found = new ArrayList<>();
            for (Map<String, Object> f : tmtownFiles) {
                if (!ids.contains(f.get("id"))) continue;
                for (String[] seg : segmentsOf(f)) {
                    if (!src.isEmpty() && !seg[2].isEmpty() && !seg[2].equals(src)) continue;
                    if (!tgt.isEmpty() && !seg[3].isEmpty() && !seg[3].equals(tgt)) continue;
                    List<String> sw = wordsOf(seg[0]);
                    int shared = 0;
                    for (String w : qw) if (sw.contains(w)) shared++;
                    if (shared == 0) continue;
                    int match = 100 * shared / Math.max(qw.size(), sw.size());
                    found.add(new Object[] {match, seg, f.get("name")});
                }
            }
            found.sort((a, b) -> (Integer) b[0] - (Integer) a[0]);
            JSONArray results = new JSONArray();
            for (int i = 0; i < found.size() && i < 10; i++) {
                String[] seg = (String[]) found.get(i)[1];
                results.put(new JSONObject().put("source", seg[0]).put("target", seg[1]).put("file", found.get(i)[2]).put("match", found.get(i)[0]));
            }
            send(ex, 200, "application/json", new JSONObject().put("results", results).toString());
        } else {
            send(ex, 404, "application/json", new JSONObject().put("error", "Not found").toString());
        }
    }

    private Map<String, Object> tmtownFile(String id) {
        for (Map<String, Object> f : tmtownFiles) if (f.get("id").equals(id)) return f;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<String[]> segmentsOf(Map<String, Object> f) {
        return (List<String[]>) f.get("segments");
    }

    private static JSONObject fileJson(Map<String, Object> f) {
        int words = 0;
        for (String[] seg : segmentsOf(f)) words += wordsOf(seg[0]).size();
        return new JSONObject().put("id", f.get("id")).put("name", f.get("name")).put("file_type", f.get("file_type"))
            .put("fields_of_expertise", f.get("fields_of_expertise")).put("size", f.get("size"))
            .put("tu_count", segmentsOf(f).size()).put("word_count", words);
    }

    /** The segment pairs of a TMX file (its first two variants) or of tab-separated lines. */
    private static List<String[]> segments(String content) {
        List<String[]> out = new ArrayList<>();
        Matcher tu = Pattern.compile("<tu[ >].*?</tu>", Pattern.DOTALL).matcher(content);
        boolean tmx = false;
        while (tu.find()) {
            tmx = true;
            Matcher tuv = Pattern.compile("<tuv[^>]*?lang=\"([^\"]*)\"[^>]*>.*?<seg>(.*?)</seg>", Pattern.DOTALL).matcher(tu.group());
            List<String[]> v = new ArrayList<>();
            while (tuv.find()) v.add(new String[] {lang(tuv.group(1)), unescapeXml(tuv.group(2))});
            if (v.size() >= 2) out.add(new String[] {v.get(0)[1], v.get(1)[1], v.get(0)[0], v.get(1)[0]});
        }
        if (!tmx) {
            for (String line : content.split("\r?\n")) {
                String[] p = line.split("\t");
                if (p.length >= 2) out.add(new String[] {p[0], p[1], "", ""});
            }
        }
        return out;
    }

    private static String unescapeXml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static List<String> wordsOf(String s) {
        List<String> out = new ArrayList<>();
        Matcher m = WORD.matcher(s.toLowerCase(Locale.ROOT));
        while (m.find()) out.add(m.group());
        return out;
    }

    /** One part of a multipart/form-data body. */
    static final class Multipart {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        static Map<String, Multipart> parse(String contentType, byte[] body) {
            Map<String, Multipart> out = new HashMap<>();
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!bm.find()) return out;
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String d = new String(delim, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote(d))) {
                int h = part.indexOf("\r\n\r\n");
                if (h == -1) continue;
                String headers = part.substring(0, h);
                String content = part.substring(h + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!n.find()) continue;
                Multipart mp = new Multipart();
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (fn.find()) mp.filename = fn.group(1);
                mp.data = content.getBytes(StandardCharsets.ISO_8859_1);
                out.put(n.group(1), mp);
            }
            return out;
        }
    }

    // ------------------------------------------------------------------ sign-in of the sites

    /** Codes handed out by the sign-in pages; each is taken once by a site's /oauth/token. */
    private final java.util.Set<String> signInCodes = new java.util.HashSet<>();

    /**
     * The sign-in of TM-Town and ProZ.com, which is not rebuilt: GET /oauth/authorize shows a plain
     * form; sending it (POST, same query) sends the browser on to the request's redirect_uri, or
     * for the out-of-band one to /oauth/authorize/native, with a fresh code. The page there (GET
     * /oauth/authorized or /oauth/authorize/native) shows the code.
     */
    private void signIn(HttpExchange ex, String site, String path, Map<String, String> q, byte[] body) throws IOException {
        String html;
        if (!path.equals("/oauth/authorize")) {
            html = "<h1>" + site + "</h1><p>Signed in. Authorization code: " + q.getOrDefault("code", "") + "</p>";
        } else if (ex.getRequestMethod().equals("POST") && !params(text(body)).getOrDefault("username", "").isEmpty()) {
            String code = UUID.randomUUID().toString();
            signInCodes.add(code);
            String to = q.getOrDefault("redirect_uri", "");
            if (!to.startsWith("https://")) to = "https://" + ex.getRequestHeaders().getFirst("Host") + "/oauth/authorize/native";
            ex.getResponseHeaders().set("Location", to + "?code=" + code);
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        } else {
            html = "<h1>Sign in to " + site + "</h1><form method=\"post\"><p>User name <input name=\"username\" id=\"username\"></p>"
                + "<p>Password <input type=\"password\" name=\"password\"></p><p><input type=\"submit\" id=\"signin\" value=\"Sign in\"></p></form>";
        }
        send(ex, 200, "text/html; charset=utf-8", "<html><body>" + html + "</body></html>");
    }

    // ------------------------------------------------------------------ ProZ.com

    private final List<JSONObject> prozQuestions = new ArrayList<>();
    private final List<JSONObject> prozWiwos = new ArrayList<>();
    private int prozIds = 0;

    private static final String[] GENERAL_DISCIPLINES = {"Art/Literary", "Bus/Financial", "Law/Patents", "Marketing", "Medical", "Other", "Science", "Social Sciences", "Tech/Engineering"};
    private static final String[] SPECIFIC_DISCIPLINES = {"Accounting", "Agriculture", "Automotive / Cars & Trucks", "Computers: Software", "Economics", "Finance (general)", "General / Conversation / Greetings / Letters", "Law (general)", "Medical (general)", "Poetry & Literature"};

    /**
     * ProZ.com: POST www.proz.com/oauth/token, and the API v2 on api.proz.com with a Bearer
     * token.
     */
    private synchronized void proz(HttpExchange ex, String host, String path, Map<String, String> q, byte[] body) throws IOException {
        if (host.equals("www.proz.com")) {
            if (path.startsWith("/oauth/authorize")) {
                signIn(ex, "ProZ.com", path, q, body);
                return;
            }
            if (!path.equals("/oauth/token")) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            Map<String, String> form = params(text(body));
            // As with TM-Town, only the code is checked, and client credentials, redirect_uri and
            // grant_type are ignored.
            if (!signInCodes.remove(form.getOrDefault("code", ""))) {
                send(ex, 400, "application/json", new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "Authorization code doesn't exist or is invalid for the client").toString());
                return;
            }
            send(ex, 200, "application/json", new JSONObject().put("access_token", keys.getProperty("proz", ""))
                .put("token_type", "Bearer").put("expires_in", 3600).put("scope", form.getOrDefault("scope", "public")).toString());
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        if (!keyOk("proz", token)) {
            send(ex, 401, "application/json", new JSONObject().put("error", "invalid_token")
                .put("error_description", "The access token provided is invalid").toString());
            return;
        }
        String method = ex.getRequestMethod();
        JSONObject in = body.length > 0 ? new JSONObject(text(body)) : new JSONObject();
        JSONObject out = new JSONObject();
        int status = 200;
        if (path.equals("/v2/user")) {
            out.put("data", new JSONObject().put("uuid", UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString())
                .put("site_name", "Stand-in member").put("membership", "plus").put("benefits", new JSONArray()));
        } else if (path.equals("/v2/codes/languages")) {
            JSONArray langs = new JSONArray();
            for (String iso : Locale.getISOLanguages()) {
                Locale l = Locale.forLanguageTag(iso);
                langs.put(new JSONObject().put("code", l.getISO3Language()).put("name", l.getDisplayLanguage(Locale.ENGLISH)));
            }
            out.put("data", langs);
        } else if (path.startsWith("/v2/codes/disciplines/")) {
            String[] names = path.endsWith("/general") ? GENERAL_DISCIPLINES : SPECIFIC_DISCIPLINES;
            JSONArray arr = new JSONArray();
            for (int i = 0; i < names.length; i++) arr.put(new JSONObject().put("id", i + 1).put("name", names[i]));
            out.put("data", arr);
        } else if (path.equals("/v2/glossary/search")) {
            String src = iso2(q.get("source_lang")), tgt = iso2(q.get("target_lang"));
            JSONArray arr = new JSONArray();
            List<String> seen = new ArrayList<>();
            for (String w : wordsOf(q.getOrDefault("q", ""))) {
                String t = words.get(src + "-" + tgt + ":" + w);
                if (t != null && !seen.contains(w)) {
                    seen.add(w);
                    arr.put(new JSONObject().put("source_term", w).put("target_term", t).put("source", "glossary"));
                }
            }
            for (JSONObject question : prozQuestions) {
                JSONArray answers = question.getJSONArray("answers");
                if (answers.length() > 0 && q.getOrDefault("q", "").toLowerCase(Locale.ROOT).contains(question.getString("source_term").toLowerCase(Locale.ROOT))) {
                    arr.put(new JSONObject().put("source_term", question.getString("source_term"))
                        .put("target_term", answers.getJSONObject(0).optString("answer", "")).put("source", "KudoZ")
                        .put("url", "https://www.proz.com/kudoz/" + question.get("id")));
                }
            }
            out.put("data", arr);
        } else if (path.equals("/v2/kudoz/questions") && method.equals("POST")) {
            in.put("id", ++prozIds).put("answers", new JSONArray());
            prozQuestions.add(in);
            out.put("data", new JSONObject().put("id", in.get("id")));
            status = 201;
        } else if (path.equals("/v2/kudoz/questions")) {
            String pair = q.getOrDefault("language_pair", "");
            JSONArray arr = new JSONArray();
            for (JSONObject question : prozQuestions) {
                if (pair.isEmpty() || pair.equals(question.optString("language_pair"))) arr.put(question);
            }
            out.put("data", arr);
        } else if (path.matches("/v2/kudoz/questions/\\d+/answers")) {
            JSONObject question = byId(prozQuestions, path.split("/")[4]);
            if (question == null) status = 404;
            else {
                question.getJSONArray("answers").put(in);
                status = 201;
                out.put("data", new JSONObject().put("question_id", question.get("id")));
            }
        } else if (path.equals("/v2/wiwo") && method.equals("POST")) {
            in.put("id", ++prozIds).put("mine", true).put("date_created", java.time.Instant.now().toString())
              .put("user", new JSONObject().put("site_name", "Stand-in member")).put("replies", new JSONArray());
            if (in.has("media")) {
                in.put("media", new JSONArray().put(new JSONObject().put("type", "image").put("url", "https://www.proz.com/wiwo/media/" + in.get("id"))));
            }
            prozWiwos.add(0, in);
            out.put("data", new JSONObject().put("id", in.get("id")));
            status = 201;
        } else if (path.equals("/v2/wiwo")) {
            String search = q.get("q");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject w : prozWiwos) {
                if (search != null && !w.optString("message").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
                if ("mine".equals(q.get("filter")) && !w.optBoolean("mine")) continue;
                list.add(w);
            }
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            JSONArray arr = new JSONArray();
            for (int i = (page - 1) * 10; i < list.size() && i < page * 10; i++) arr.put(list.get(i));
            String base = "https://api.proz.com/v2/wiwo?filter=" + java.net.URLEncoder.encode(q.getOrDefault("filter", ""), StandardCharsets.UTF_8)
                + (search != null ? "&q=" + java.net.URLEncoder.encode(search, StandardCharsets.UTF_8) : "") + "&page=";
            out.put("data", arr).put("links", new JSONObject().put("next", page * 10 < list.size() ? base + (page + 1) : JSONObject.NULL)
                .put("prev", page > 1 ? base + (page - 1) : JSONObject.NULL));
        } else if (path.matches("/v2/wiwo/\\d+(/replies)?")) {
            JSONObject w = byId(prozWiwos, path.split("/")[3]);
            if (w == null) status = 404;
            else if (path.endsWith("/replies")) {
                w.getJSONArray("replies").put(in.put("id", ++prozIds).put("mine", true).put("date_created", java.time.Instant.now().toString())
                    .put("user", new JSONObject().put("site_name", "Stand-in member")));
                status = 201;
            } else if (method.equals("DELETE")) {
                prozWiwos.remove(w);
                status = 204;
            } else if (method.equals("PATCH")) {
                for (String k : in.keySet()) w.put(k, in.get(k));
                out.put("data", w);
            }
        } else {
            status = 404;
        }
        if (status == 404) out.put("error", "not_found").put("message", "Not found");
        if (status == 204) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else {
            send(ex, status, "application/json", out.toString());
        }
    }

    private static JSONObject byId(List<JSONObject> list, String id) {
        for (JSONObject o : list) if (o.get("id").toString().equals(id)) return o;
        return null;
    }

    /** The two-letter code of a three-letter one ("deu" gives "de"). */
    private static String iso2(String iso3) {
        if (iso3 == null) return "";
        for (String iso : Locale.getISOLanguages()) {
            if (Locale.forLanguageTag(iso).getISO3Language().equals(iso3)) return iso;
        }
        return iso3;
    }

    // ------------------------------------------------------------------ translation

    /** Normalises a language code: "EN-GB" and "en_GB" give "en". */
    private static String lang(String code) {
        if (code == null) return "";
        code = code.trim().toLowerCase(Locale.ROOT);
        int d = code.indexOf('-');
        if (d == -1) d = code.indexOf('_');
        return d == -1 ? code : code.substring(0, d);
    }

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}']+");

    /** Translates each word with the word list for the pair; unknown words pass through. */
    String translate(String text, String from, String to) {
        String pair = lang(from) + "-" + lang(to) + ":";
        StringBuilder sb = new StringBuilder();
        Matcher m = WORD.matcher(text);
        int e = 0;
        while (m.find()) {
            sb.append(text, e, m.start());
            String w = m.group();
            String t = words.get(pair + w.toLowerCase(Locale.ROOT));
            if (t == null) t = w;
            else if (Character.isUpperCase(w.charAt(0))) t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
            sb.append(t);
            e = m.end();
        }
        sb.append(text.substring(e));
        return sb.toString();
    }

    /**
     * The AI answer: the last line of the last user message, translated between the first two
     * language names (English names, e.g. "German") that the last user message, or else the
     * whole conversation, mentions.
     */
    String aiAnswer(String lastUser, List<String> all) {
        List<String> langs = languageNames(lastUser);
        if (langs.size() < 2) langs = languageNames(String.join("\n", all));
        String text = lastUser.trim();
        int nl = text.lastIndexOf('\n');
        if (nl != -1) text = text.substring(nl + 1).trim();
        if (langs.size() < 2) return text;
        return translate(text, langs.get(0), langs.get(1));
    }

    private static List<String> languageNames(String s) {
        TreeMap<Integer, String> found = new TreeMap<>();
        for (String iso : Locale.getISOLanguages()) {
            String name = Locale.forLanguageTag(iso).getDisplayLanguage(Locale.ENGLISH);
            if (name.isEmpty() || name.equals(iso)) continue;
            Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(s);
            while (m.find()) found.putIfAbsent(m.start(), iso);
        }
        List<String> out = new ArrayList<>();
        for (String iso : found.values()) if (!out.contains(iso)) out.add(iso);
        return out;
    }

    private List<String> targetLanguages() {
        List<String> out = new ArrayList<>();
        for (String k : words.keySet()) {
            String t = k.substring(k.indexOf('-') + 1, k.indexOf(':'));
            if (!out.contains(t)) out.add(t);
        }
        return out;
    }

    // ------------------------------------------------------------------ helpers

    private boolean keyOk(String provider, String key) {
        String good = keys.getProperty(provider);
        return key != null && !key.isEmpty() && key.equals(good);
    }

    /** Checks the access key id of an AWS SigV4 Authorization header; refuses as AWS does. */
    private boolean amazonKeyOk(HttpExchange ex, boolean cbor) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String id = null;
        if (auth != null) {
            // Only the access key id in the Credential field is compared with the keys file; the
            // SigV4 signature, date and region are not verified, as AWS does.
            Matcher m = Pattern.compile("Credential=([^/,\\s]+)/").matcher(auth);
            if (m.find()) id = m.group(1);
        }
        String type = null, message = null;
        if (id == null) {
            type = "MissingAuthenticationTokenException";
            message = "Missing Authentication Token";
        } else if (!keyOk("amazon", id)) {
            type = "UnrecognizedClientException";
            message = "The security token included in the request is invalid.";
        }
        if (type == null) return true;
        ex.getResponseHeaders().add("x-amzn-ErrorType", type);
        ex.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("__type", type);
        o.put("message", message);
        amazonSend(ex, 400, o, cbor);
        return false;
    }

    private static JSONObject openaiError(String message, String code) {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "invalid_request_error")
            .put("param", JSONObject.NULL).put("code", code == null ? JSONObject.NULL : code));
    }

    private static String mask(String key) {
        return key.length() <= 8 ? key : key.substring(0, 3) + "*".repeat(key.length() - 7) + key.substring(key.length() - 4);
    }

    private static JSONObject usage(List<String> texts, String answer, String in, String out) {
        int n = 0;
        for (String t : texts) n += t.isBlank() ? 0 : t.trim().split("\\s+").length;
        return new JSONObject().put(in, n).put(out, answer.isBlank() ? 0 : answer.trim().split("\\s+").length);
    }

    private static String contentText(Object content) {
        if (!(content instanceof JSONArray)) return content.toString();
        StringBuilder sb = new StringBuilder();
        JSONArray a = (JSONArray) content;
        for (int i = 0; i < a.length(); i++) sb.append(a.getJSONObject(i).optString("text"));
        return sb.toString();
    }

    /** Length in seconds of a PCM WAV clip (from its byte rate and data size). */
    private static double wavSeconds(byte[] wav) {
        if (wav.length < 44) return 0;
        int byteRate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
        return byteRate <= 0 ? 0 : (wav.length - 44) / (double) byteRate;
    }

    /** Silent 24 kHz 16-bit mono PCM, 0.3 s a word of the text. */
    private static byte[] silentPcm(String text) {
        int w = text.isBlank() ? 1 : text.trim().split("\\s+").length;
        return new byte[(int) (24000 * 2 * 0.3 * w)];
    }

    /** Silent MPEG-1 Layer III mono frames (128 kbit/s, 44.1 kHz), about 0.3 s a word. */
    private static byte[] silentMp3(String text) {
        int w = text.isBlank() ? 1 : text.trim().split("\\s+").length;
        int frames = (int) Math.ceil(w * 0.3 / 0.026122);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        for (int i = 0; i < frames; i++) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty() || raw.startsWith("{") || raw.startsWith("[")) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i == -1 ? kv : kv.substring(0, i);
            String v = i == -1 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
    /** The few CBOR (RFC 8949) items the AWS SDK's RPC v2 protocol sends and reads. */
    static final class Cbor {
        private final byte[] b;
        private int p;

        private Cbor(byte[] b) {
            this.b = b;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> decodeMap(byte[] data) throws IOException {
            Object o = new Cbor(data).item();
            if (!(o instanceof Map)) throw new IOException("CBOR body is not a map");
            return (Map<String, Object>) o;
        }

        private static final Object BREAK = new Object();

        private long arg(int info) {
            if (info < 24) return info;
            int n = info == 24 ? 1 : info == 25 ? 2 : info == 26 ? 4 : 8;
            long v = 0;
            for (int i = 0; i < n; i++) v = (v << 8) | (b[p++] & 0xff);
            return v;
        }

        private Object item() throws IOException {
            int ib = b[p++] & 0xff;
            int major = ib >> 5, info = ib & 0x1f;
            if (ib == 0xff) return BREAK;
            switch (major) {
                case 0: return arg(info);
                case 1: return -1 - arg(info);
                case 2:
                case 3: {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (info == 31) {
                        Object chunk;
                        while ((chunk = item()) != BREAK) {
                            out.writeBytes(chunk instanceof String ? ((String) chunk).getBytes(StandardCharsets.UTF_8) : (byte[]) chunk);
                        }
                    } else {
                        int n = (int) arg(info);
                        out.write(b, p, n);
                        p += n;
                    }
                    return major == 3 ? out.toString(StandardCharsets.UTF_8) : out.toByteArray();
                }
                case 4: {
                    List<Object> list = new ArrayList<>();
                    if (info == 31) {
                        Object o;
                        while ((o = item()) != BREAK) list.add(o);
                    } else {
                        for (long i = arg(info); i > 0; i--) list.add(item());
                    }
                    return list;
                }
                case 5: {
                    Map<String, Object> map = new LinkedHashMap<>();
                    if (info == 31) {
                        Object k;
                        while ((k = item()) != BREAK) map.put(String.valueOf(k), item());
                    } else {
                        for (long i = arg(info); i > 0; i--) map.put(String.valueOf(item()), item());
                    }
                    return map;
                }
                // The tag number is read and dropped, and only the tagged item is returned, so a
                // tag-1 timestamp, for example, comes back as its plain number.
                case 6: arg(info); return item();
                default:
                    if (info == 20) return Boolean.FALSE;
                    if (info == 21) return Boolean.TRUE;
                    if (info == 22 || info == 23) return null;
                    // A half-precision float has its two bytes skipped and is read as 0.0, whereas
                    // RFC 8949 gives it its encoded value.
                    if (info == 25) { p += 2; return 0.0; }
                    if (info == 26) return (double) Float.intBitsToFloat((int) arg(info));
                    if (info == 27) return Double.longBitsToDouble(arg(info));
                    throw new IOException("CBOR item not read: " + ib);
            }
        }

        /** Encodes a map of text keys to text or integer values. */
        static byte[] encodeMap(Map<String, Object> map) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            head(out, 5, map.size());
            for (Map.Entry<String, Object> e : map.entrySet()) {
                text(out, e.getKey());
                Object v = e.getValue();
                if (v instanceof Number) head(out, 0, ((Number) v).longValue());
                else text(out, String.valueOf(v));
            }
            return out.toByteArray();
        }

        private static void text(ByteArrayOutputStream out, String s) {
            byte[] t = s.getBytes(StandardCharsets.UTF_8);
            head(out, 3, t.length);
            out.writeBytes(t);
        }

        private static void head(ByteArrayOutputStream out, int major, long n) {
            if (n < 24) {
                out.write(major << 5 | (int) n);
            } else if (n < 256) {
                out.write(major << 5 | 24);
                out.write((int) n);
            } else if (n < 65536) {
                out.write(major << 5 | 25);
                out.write((int) (n >> 8));
                out.write((int) n);
            } else {
                out.write(major << 5 | 26);
                for (int i = 3; i >= 0; i--) out.write((int) (n >> (8 * i)));
            }
        }
    }
}
