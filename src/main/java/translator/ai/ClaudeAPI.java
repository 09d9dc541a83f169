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

import translator.AppPreferences;
import translator.LanguageCodes;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Claude (Anthropic) AI support through the Messages API.
 */
class ClaudeAPI {
    /**
     * The endpoint and the anthropic-version header value sent with every request.
     */
    private String SERVICE_URL = "https://api.anthropic.com/v1/messages";
    private String API_VERSION = "2023-06-01";
    /** The Messages API needs an upper limit for the answer length. */
    private int MAX_TOKENS = 4096;
    /**
     * Kept as a field so closeConnection() can close the answer stream while chat() is still
     * reading it.
     */
    private BufferedReader input;
    private String APIKey = "";
	private int statusCode;
	private String errorMessage;

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Connect to Claude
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

		// Read on every call, so a key changed in the preferences applies to the next request
		// without a new instance.
		APIKey = AppPreferences.claudeGPTAPIKey;
		if (APIKey == null || APIKey.length() == 0) {
			throw new RuntimeException("Please set Claude API key");
		}

		// Claude takes its instructions in the top-level "system" field. The prompts are the
		// ChatGPT preference strings; {source} and {target} become the current language names.
		StringBuilder context = new StringBuilder();
		if (AppPreferences.chatGPTPromptSystem.length() > 0) {
			String systemContext = AppPreferences.chatGPTPromptSystem.replace("{source}", LanguageCodes.sourceLanguage);
			systemContext = systemContext.replace("{target}", LanguageCodes.targetLanguage);
			context.append(systemContext);
		}
		// In chat mode the assistant prompt and the terms are left out, and the history alone
		// gives the context.
		if (AppPreferences.chatGPTPromptAssistant.length() > 0 && chatMode == false) {
			String assistantContext = AppPreferences.chatGPTPromptAssistant.replace("{source}", LanguageCodes.sourceLanguage);
			assistantContext = assistantContext.replace("{target}", LanguageCodes.targetLanguage);
			if (context.length() > 0) {
				context.append("\n");
			}
			context.append(assistantContext);
			if (terms != null && terms.length() > 0) {
				context.append("\n- Use the following phrases: " + terms);
			}
		}

		// The messages must alternate user and assistant turns and end with a user turn.
		JSONArray messages = new JSONArray();
		// Pairs are sent in the map's insertion order, so the history keeps the order in which it
		// was recorded.
		if (contexts != null && chatMode) {
			for (Map.Entry<String, String> entry : contexts.entrySet()) {
				// Answers to recorded questions ("#0", "#1"...) have no text question.
				if (entry.getKey().startsWith("#")) continue;
				messages.put(message("user", entry.getKey()));
				messages.put(message("assistant", entry.getValue()));
			}
		}
		// The new text is always the last turn, so the list ends with a user turn even when there
		// is no history.
		messages.put(message("user", text));

		JSONObject body = new JSONObject();
		body.put("model", AppPreferences.claudeGPTModel);
		body.put("max_tokens", MAX_TOKENS);
		if (context.length() > 0) {
			body.put("system", context.toString());
		}
		body.put("messages", messages);

		HttpClient client = HttpClient.newHttpClient();
		HttpRequest request = HttpRequest.newBuilder()
			.uri(URI.create(SERVICE_URL))
			.header("x-api-key", APIKey)
			.header("anthropic-version", API_VERSION)
			.header("content-type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
			.build();
		// Blocks until the status and headers arrive; the body is read from the stream below.
		HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
		// Stored before parsing, so getError() can use the status even if parsing throws.
		statusCode = response.statusCode();
		input = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine drops the original line endings and each line gets "\n" back; the JSON parse
		// below does not depend on them.
		while ((line = input.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}

		// A body that is not JSON makes this constructor throw, and errorMessage stays null.
		JSONObject jResponse = new JSONObject(sb.toString());
		// An error answer is {"type":"error","error":{"type":...,"message":...}}; its message is
		// kept for getError() and is also thrown.
		if (jResponse.has("error")) {
			this.errorMessage = jResponse.getJSONObject("error").getString("message");
			throw new Exception(this.errorMessage);
		}
		// The text blocks of the answer are joined; other block types are skipped.
		String content = "";
		JSONArray blocks = jResponse.getJSONArray("content");
		for (int i = 0; i < blocks.length(); i++) {
			JSONObject block = blocks.getJSONObject(i);
			// optString gives "" for a block without a type, so such a block is skipped and does
			// not throw.
			if ("text".equals(block.optString("type"))) {
				content = content + block.getString("text");
			}
		}
		if (content.length() == 0) {
			throw new Exception("Claude has no content for this prompt.");
		}
		//get rid of trailing whitespace at the end
		return content.stripTrailing();
	}

	private JSONObject message(String role, String content) {
		return new JSONObject().put("role", role).put("content", content);
	}

	public String getError() {
		String e = null;
		// A 200 status means success, so the result is null.
		if (this.statusCode == 200) return e;

		// Only a received status gets the prefix; with -1, e stays null and none of the status
		// branches below applies.
		if (this.statusCode != -1) e = "Claude API message: ";

		if (this.errorMessage != null) {
			e = "Claude API message: " + this.errorMessage;
		} else if (this.statusCode == 400) {
			e = e + "there was an issue with the format or content of your request.";
		} else if (this.statusCode == 401) {
			e = e + "there’s an issue with your API key.";
		} else if (this.statusCode == 403) {
			e = e + "your API key does not have permission to use the specified resource.";
		} else if (this.statusCode == 404) {
			e = e + "the requested resource was not found.";
		} else if (this.statusCode == 413) {
			e = e + "request exceeds the maximum allowed number of bytes.";
		} else if (this.statusCode == 429) {
			e = e + "your account has hit a rate limit.";
		} else if (this.statusCode == 500) {
			e = e + "an unexpected error has occurred internal to Anthropic's systems.";
		} else if (this.statusCode == 529) {
			e = e + "Anthropic's API is temporarily overloaded.";
		} else if (this.statusCode != -1) {
			// Any other status reports just its number, e.g. 502 gives "Claude API error 502".
			e = "Claude API error " + Integer.toString(statusCode);
		}
		return e;
	}

	void closeConnection() {
		try {
			if (input != null) {
				input.close();
				input = null;
			}
		} catch (Exception ex) {
			// A failure while closing is only printed; the stream is then not set to null.
			ex.printStackTrace();
		}
	}
}
