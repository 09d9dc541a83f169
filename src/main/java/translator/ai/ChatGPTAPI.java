package translator.ai;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javazoom.jl.player.FactoryRegistry;
import javazoom.jl.player.advanced.AdvancedPlayer;

import translator.AppPreferences;
import translator.LanguageCodes;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ChatGPT (OpenAI) support: chat completions for text prompts and recorded speech, and text to
 * speech.
 */
class ChatGPTAPI {
    private String SERVICE_URL = "https://api.openai.com/v1/chat/completions";
    private String SPEECH_URL = "https://api.openai.com/v1/audio/speech";
    /** The chat model that takes recorded audio and can answer with audio. */
    private String AUDIO_MODEL = "gpt-4o-audio-preview";
    /**
     * These are kept in fields so closeConnection and closeAudioConnection can close them.
     */
    private BufferedReader input;
    private InputStream audioInput;
    private AdvancedPlayer player;
    private String APIKey = "";
	/**
	 * -1 means no HTTP response was received.
	 */
	private int statusCode;
	private String errorMessage;
	private String audioData;

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Connect to ChatGPT
	 * 
	 * @param text Source text
	 * @param terms phrases the answer should use
	 * @param chatMode true to send the previous conversation instead of the assistant prompt
	 * @param contexts previous user questions mapped to assistant answers
	 * @throws Exception 
	 */
	public String chat(String text, String terms, boolean chatMode, LinkedHashMap<String,String> contexts) throws Exception {
		// Reset before anything can fail, so getError() after an early throw reports nothing
		// stale; -1 means no HTTP response was received.
		this.statusCode = -1;
		this.errorMessage = null;

		// The key is read on every call, so a changed preference applies to the next request.
		APIKey = AppPreferences.chatGPTAPIKey;
		if (APIKey == null || APIKey.length() == 0) {
			throw new RuntimeException("Please set ChatGPT API key");
		}

		JSONArray messages = new JSONArray();
		// {source} and {target} in the prompts are replaced with the current language names.
		if (AppPreferences.chatGPTPromptSystem.length() > 0) {
			String systemContext = AppPreferences.chatGPTPromptSystem.replace("{source}", LanguageCodes.sourceLanguage);
			systemContext = systemContext.replace("{target}", LanguageCodes.targetLanguage);
			messages.put(message("system", systemContext));
		}
		// In chat mode the assistant prompt and the terms are left out, and the history alone
		// gives the context.
		if (AppPreferences.chatGPTPromptAssistant.length() > 0 && chatMode == false) {
			String assistantContext = AppPreferences.chatGPTPromptAssistant.replace("{source}", LanguageCodes.sourceLanguage);
			assistantContext = assistantContext.replace("{target}", LanguageCodes.targetLanguage);
			if (terms != null && terms.length() > 0) {
				// With terms "a, b" the prompt ends with the line "- Use the following phrases: a,
				// b".
				assistantContext = assistantContext + "\n- Use the following phrases: " + terms;
			}
			messages.put(message("assistant", assistantContext));
		}
		/* previous conversation for chat mode, oldest first */
		if (contexts != null && chatMode) {
			addContexts(messages, contexts);
		}
		// The user text always goes last, after the prompts and the history.
		messages.put(message("user", text));

		JSONObject body = new JSONObject();
		body.put("model", AppPreferences.chatGPTModel);
		body.put("messages", messages);

		JSONObject jResponse = post(SERVICE_URL, body);
		// Only the first choice is read. A body without choices throws a JSONException.
		JSONObject msg = jResponse.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
		// A null content counts as empty.
		String content = msg.isNull("content") ? "" : msg.getString("content");
		// An empty answer is reported as an exception and never returned as an empty string.
		if (content.length() == 0) {
			throw new Exception("ChatGPT has no content for this prompt.");
		}
		//get rid of trailing whitespace at the end
		return content.stripTrailing();
	}

	/**
	 * Sends recorded speech (base64 WAV) with an optional instruction to the audio chat model.
	 * In free chat (mode 3) the previous conversation goes first. With audioOut the model also
	 * answers with speech (24 kHz 16-bit PCM), kept for getAudioData().
	 *
	 * @return the text answer, or the transcript of the spoken answer
	 */
	public String speak(String audio, String prompt, int mode, LinkedHashMap<String,String> contexts, boolean audioOut) throws Exception {
		this.statusCode = -1;
		this.errorMessage = null;
		// Clearing here keeps getAudioData from returning the previous answer's audio after a
		// failed call.
		this.audioData = null;

		APIKey = AppPreferences.chatGPTAPIKey;
		if (APIKey == null || APIKey.length() == 0) {
			throw new RuntimeException("Please set ChatGPT API key");
		}

		JSONArray messages = new JSONArray();
		if (contexts != null && mode == 3) {
			addContexts(messages, contexts);
		}
		JSONArray content = new JSONArray();
		if (prompt != null) {
			// A null prompt sends the recording alone. Otherwise the instruction goes before the
			// audio.
			content.put(new JSONObject().put("type", "text").put("text", prompt));
		}
		content.put(new JSONObject().put("type", "input_audio")
				.put("input_audio", new JSONObject().put("data", audio).put("format", "wav")));
		messages.put(new JSONObject().put("role", "user").put("content", content));

		JSONObject body = new JSONObject();
		body.put("model", AUDIO_MODEL);
		if (audioOut) {
			body.put("modalities", new JSONArray().put("text").put("audio"));
			body.put("audio", new JSONObject().put("voice", getAudioVoice()).put("format", "pcm16"));
		} else {
			body.put("modalities", new JSONArray().put("text"));
		}
		body.put("messages", messages);

		JSONObject jResponse = post(SERVICE_URL, body);
		JSONObject msg = jResponse.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
		String result = "";
		// A spoken answer carries its text as the transcript and has no content.
		if (msg.has("audio") && !msg.isNull("audio")) {
			JSONObject a = msg.getJSONObject("audio");
			// This stays null when the answer has an audio object without data.
			audioData = a.optString("data", null);
			result = a.optString("transcript", "");
		} else if (!msg.isNull("content")) {
			result = msg.getString("content");
		}
		if (result.length() == 0) {
			throw new Exception("ChatGPT has no content for this recording.");
		}
		return result.stripTrailing();
	}

	/**
	 * Speaks a text with the text-to-speech model (tts-1 or tts-1-hd) and voice given; the MP3
	 * answer is played as it arrives and this returns when playback ends.
	 */
	public void speak(String text, String voice, String model) throws Exception {
		this.statusCode = -1;
		this.errorMessage = null;
		APIKey = AppPreferences.chatGPTAPIKey;
		if (APIKey == null || APIKey.length() == 0) {
			throw new RuntimeException("Please set ChatGPT API key");
		}
		JSONObject body = new JSONObject();
		body.put("model", model);
		body.put("input", text);
		body.put("voice", voice);
		body.put("response_format", "mp3");

		HttpClient client = HttpClient.newHttpClient();
		HttpRequest request = HttpRequest.newBuilder()
			.uri(URI.create(SPEECH_URL))
			.header("Authorization", "Bearer " + APIKey)
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
			.build();
		HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
		statusCode = response.statusCode();
		// The stream is kept in a field so closeAudioConnection can close it during playback.
		audioInput = response.body();
		if (statusCode != 200) {
			// On an error the whole body is read for its message, and nothing is played.
			String answer = new String(audioInput.readAllBytes(), StandardCharsets.UTF_8);
			throw new Exception(readError(answer));
		}
		// Any earlier playback is stopped first, so only one clip plays at a time.
		if (player != null) {
			player.close();
		}
		// The player reads the HTTP stream directly, so playback starts before the clip has fully
		// arrived.
		player = new AdvancedPlayer(audioInput, FactoryRegistry.systemRegistry().createAudioDevice());
		// play() blocks until the stream ends or closeAudioConnection() closes the player.
		player.play();
	}

	/**
	 * Returns the base64 audio (24 kHz 16-bit mono PCM) of the last spoken answer, or null.
	 */
	public String getAudioData() {
		return audioData;
	}

	private JSONObject post(String url, JSONObject body) throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		HttpRequest request = HttpRequest.newBuilder()
			.uri(URI.create(url))
			.header("Authorization", "Bearer " + APIKey)
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
			.build();
		HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
		// Stored before parsing, so getError() can use the status even if parsing throws.
		statusCode = response.statusCode();
		input = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = input.readLine()) != null) {
			sb.append(line);
			// The line breaks are put back so an error body keeps its shape. JSON parsing ignores
			// them.
			sb.append("\n");
		}
		String outputString = sb.toString();
		if (statusCode != 200) {
			throw new Exception(readError(outputString));
		}
		JSONObject jResponse = new JSONObject(outputString);
		// When the body has an error object, its message is kept for getError() and is also
		// thrown.
		if (jResponse.has("error") && !jResponse.isNull("error")) {
			this.errorMessage = jResponse.getJSONObject("error").getString("message");
			throw new Exception(this.errorMessage);
		}
		return jResponse;
	}

	/**
	 * Reads the message of an error answer, {"error":{"message":...}}, and keeps it for
	 * getError(); a body that is not in that shape gives the status code.
	 */
	private String readError(String answer) {
		try {
			// Any failure, such as a body that is not JSON or lacks a message, falls back to the
			// status code.
			this.errorMessage = new JSONObject(answer).getJSONObject("error").getString("message");
			return this.errorMessage;
		} catch (Exception ex) {
			return "ChatGPT API error " + statusCode;
		}
	}

	/**
	 * Adds the stored conversation: each question as a user turn followed by its answer as an
	 * assistant turn. Answers to recorded questions ("#0", "#1"...) have no text question, so
	 * only the answer is added.
	 */
	private void addContexts(JSONArray messages, LinkedHashMap<String,String> contexts) {
		for (Map.Entry<String, String> entry : contexts.entrySet()) {
			if (!entry.getKey().startsWith("#")) {
				messages.put(message("user", entry.getKey()));
			}
			messages.put(message("assistant", entry.getValue()));
		}
	}

	private JSONObject message(String role, String content) {
		return new JSONObject().put("role", role).put("content", content);
	}

	/**
	 * The voice for spoken chat answers. The audio chat model has no Fable, Onyx or Nova voice,
	 * so those choices take its Ash, Sage and Coral voices.
	 */
	private String getAudioVoice() {
		String[] voices = {"alloy", "echo", "ash", "sage", "coral", "shimmer"};
		// Each position follows the voice choice index, with ash, sage and coral at 2 to 4 as
		// substitutes. An index out of range gives coral.
		if (AppPreferences.chatGPTVoiceTTS >= 0 && AppPreferences.chatGPTVoiceTTS < voices.length) {
			return voices[AppPreferences.chatGPTVoiceTTS];
		}
		return "coral";
	}

	public String getError() {
		String e = null;
		// A 200 status means success, so the result is null.
		if (this.statusCode == 200) return e;

		// Status -1 with no stored message gives null, the same as success.
		if (this.statusCode != -1) e = "ChatGPT API message: ";

		if (this.errorMessage != null) {
			// A message from the server takes precedence over the text for the status code.
			e = "ChatGPT API message: " + this.errorMessage;
		} else if (this.statusCode == 400) {
			e = e + "there was an issue with the format or content of your request.";
		} else if (this.statusCode == 401) {
			e = e + "invalid authentication or incorrect API key provided.";
		} else if (this.statusCode == 403) {
			e = e + "country, region, or territory not supported.";
		} else if (this.statusCode == 404) {
			e = e + "the requested model or resource was not found.";
		} else if (this.statusCode == 429) {
			e = e + "a rate limit or your quota has been hit.";
		} else if (this.statusCode == 500) {
			e = e + "an unexpected error has occurred on OpenAI's servers.";
		} else if (this.statusCode == 503) {
			e = e + "the engine is currently overloaded, please try again later.";
		} else if (this.statusCode != -1) {
			// For other codes only the number is reported.
			e = "ChatGPT API error " + Integer.toString(statusCode);
		}
		return e;
	}

	void closeConnection() {
		// This may be called when nothing is open. The field is cleared so a second call does
		// nothing.
		try {
			if (input != null) {
				input.close();
				input = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void closeAudioConnection() {
		try {
			// The player is closed before its source stream, which also ends a blocking play() in
			// speak.
			if (player != null) {
				player.close();
				player = null;
			}
			if (audioInput != null) {
				audioInput.close();
				audioInput = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
