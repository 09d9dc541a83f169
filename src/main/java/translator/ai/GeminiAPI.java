/*
 * Sends one text request to the Gemini generateContent endpoint and returns the model's reply
 * text. chat builds a JSON body from the global prompt preferences, an optional phrase list and,
 * in chat mode, earlier user/model turns. It posts the body with the API key header and parses the
 * reply. It keeps the HTTP status and any server error message in instance fields, so getError
 * gives a meaningful result only after chat has run on the same instance. Each chat call resets
 * those fields first.
 */
package translator.ai;

import java.io.BufferedReader;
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
 * Gemini AI support
 */
class GeminiAPI {
    /**
     * Base of the endpoint; the model name from preferences and ":generateContent" are appended on
     * each call.
     */
    private String SERVICE_URL = "https://generativelanguage.googleapis.com/v1/models/";
    private BufferedReader input;
    private String APIKey = "";
	private StringBuilder logBuilder;
	/**
	 * -1 means no response was received in the current call; otherwise it holds the HTTP status of
	 * the last response.
	 */
	private int statusCode;
	/**
	 * Message from the response's "error" object, or null when the last response had none.
	 */
	private String errorMessage;



	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Connect to Gemini
	 * 
	 * @param text Source text
	 * @param terms phrases the answer should use
	 * @param chatMode true to send the previous conversation instead of the prompts
	 * @param contexts previous user questions mapped to model answers
	 * @throws Exception 
	 */
	public String chat(String text, String terms, boolean chatMode, LinkedHashMap<String,String> contexts) throws Exception{

		// For a model preference "m" this gives ".../v1/models/m:generateContent".
		String geminiURL = SERVICE_URL + AppPreferences.geminiGPTModel + ":generateContent";
		this.statusCode = -1;
		this.errorMessage = null;


		// Read on each call, so a changed key takes effect without a new instance; an empty key
		// fails before any network traffic.
		APIKey = AppPreferences.geminiGPTAPIKey;
		if( APIKey == null || APIKey.length() == 0)
		{
			throw new RuntimeException("Please set Gemini API key");
		}

		
		StringBuilder context = new StringBuilder();
		String systemContext = "";
		String assistantContext = "";


		// The "{source}" and "{target}" placeholders are replaced with the current language names
		// before use.
		if(AppPreferences.chatGPTPromptSystem.length()>0)
		{
			systemContext = AppPreferences.chatGPTPromptSystem.replace("{source}",LanguageCodes.sourceLanguage);
			systemContext 	  = systemContext         .replace("{target}",LanguageCodes.targetLanguage);
			context.append(systemContext);
		}
		
		// The assistant prompt and the phrase list are added only in single-shot mode.
		if(AppPreferences.chatGPTPromptAssistant.length()>0 && chatMode == false)
		{
			assistantContext = AppPreferences.chatGPTPromptAssistant.replace("{source}",LanguageCodes.sourceLanguage);
			assistantContext 	  = assistantContext         .replace("{target}",LanguageCodes.targetLanguage);

			if( context.length() > 0)
			{
				context.append("\n");
			}
			
			context.append(assistantContext);

			if( terms != null && terms.length() > 0)
			{
				String t = "\n- Use the following phrases: " + terms;
				context.append(t);
			}
		}

		/* build previous conversation for chat mode */
		
		StringBuilder sb = new StringBuilder();
		sb.append("{ \"contents\": [");
		

		
		// Each entry becomes a user turn followed by a model turn, in the map's insertion order.
		// Each turn ends with a comma because the final user turn is always appended after them.
		if (contexts != null && chatMode) 
		{
			for (Map.Entry<String, String> entry : contexts.entrySet()) 
			{
				String userText  = entry.getKey();
				String modelText = entry.getValue();
				
				// quote escapes the text and wraps it in double quotes, so quotes or newlines in
				// the text cannot break the JSON.
				userText = JSONObject.quote(userText);
				modelText = JSONObject.quote(modelText);

				sb.append("{\"role\":\"user\", \"parts\":[{\"text\": "+userText+"}]},\n");
				sb.append("{\"role\":\"model\", \"parts\":[{\"text\": "+modelText+"}]},\n");
			}			
		}
		

		
		

		StringBuffer q = new StringBuffer();
		// In chat mode the assembled context, including the system prompt, is dropped, so only the
		// history and the new text are sent.
		if(!context.isEmpty() && chatMode == false)
		{
			q.append(context.toString());
			q.append("\n");
		}
		
		q.append(text);
		
		String message = JSONObject.quote(q.toString());
		
		// Adds the final user turn and closes both the contents array and the outer object.
		sb.append("{\"role\":\"user\", \"parts\":[{\"text\": "+message+"}]}]}");

		
		String requestBody = sb.toString();


        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(geminiURL))
            .header("x-goog-api-key", APIKey)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
            .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

		// The status is stored before parsing, so getError can still report it if parsing or the
		// error branch throws.
		statusCode = response.statusCode();

		String outputString = response.body();
		

		String content = "";
		// A body that is not a JSON object makes this constructor throw.
		JSONObject jResponse = new JSONObject(outputString);

		// The message is saved before throwing so that getError can return it after the caller
		// catches the exception.
		if(jResponse.has("error"))
		{
			JSONObject errorObject = jResponse.getJSONObject("error");
			String m = errorObject.getString("message"); 
			this.errorMessage = m;
			
			throw new Exception(m);
		}
		else
		{ 
			JSONArray jarr = jResponse.getJSONArray("candidates");
			
			/* use the first candidate that has content */
			for(int j=0; j<jarr.length();j++)
			{
				// Candidates without content are skipped. The parts of the first candidate that
				// has content are concatenated, and later candidates are ignored.
				JSONObject candidateObject =	jarr.getJSONObject(j);
				
				if(candidateObject.has("content") == false)
				{
					continue;
				}
				
				JSONObject contentObject = candidateObject.getJSONObject("content");
				JSONArray parts = contentObject.getJSONArray("parts");
				
				for (int k=0; k<parts.length();k++)
				{
					JSONObject partObject = parts.getJSONObject(k);
					String str = partObject.getString("text");
					content = content + str;
				}
				break;
			}
		}


		// Reached when no candidate had content or all their text parts were empty.
		if(content.length() == 0)
		{
			throw new Exception("Gemini has no content for this prompt.");
		}


		
		//get rid of trailing whitespace at the end
		content = content.stripTrailing();
		
		return content;
	}

	public String getCallLog()
	{
		if(this.logBuilder != null && this.logBuilder.length() > 0)
		{
			return this.logBuilder.toString();
		}
		else
		{
			return null;
		}
	}


	/**
	 * Returns null for status 200. Otherwise a server error message takes precedence, then a fixed
	 * phrase for known codes, then "Gemini API error N" for other codes. It returns null for -1
	 * when there is no message.
	 */
	public String getError() 
	{
		String e = null;
		if(this.statusCode == 200) return e;


		// The prefix set here lets the phrases below append to it; for example, 429 yields "Gemini
		// API message: a rate limit has been hit."
		if(this.statusCode != -1) e = "Gemini API message: ";

		if(this.errorMessage != null)
		{
			e = "Gemini API message: " + this.errorMessage;
		}
		else
		{

			/* 400 bad request*/
			if(this.statusCode == 400)
			{
				e = e + "there was an issue with the format or content of your request.";
			}
			/* 401 unauthorized*/
			else if(this.statusCode == 401)
			{
				e = e + "there’s an issue with your API key.";
			}
			/* 403 forbidden*/
			else if(this.statusCode == 403)
			{
				e = e + "your API key does not have permission to use the specified resource.";
			}
			/* 404 not found*/
			else if(this.statusCode == 404)
			{
				e = e + "the requested resource was not found.";
			}
			/* 413 Request Entity Too Large*/
			else if(this.statusCode == 413)
			{
				e = e + "request exceeds the maximum allowed number of bytes";
			}
			/* 429 too many requests*/
			else if(this.statusCode == 429)
			{
				e = e + "a rate limit has been hit.";
			}
			/* 500 internal server error*/
			else if(this.statusCode == 500)
			{
				e = e + "an unexpected error has occurred internal to Google's systems.";
			}
			/* 529 overloaded*/
			else if(this.statusCode == 529)
			{
				e = e + "Google API is temporarily overloaded.";
			}
			else if(this.statusCode != -1)
			{
				e = "Gemini API error " + Integer.toString(statusCode);
			}
		}

		return e;
	}

	void closeConnection()
	{
		try{
			if( input != null )
			{
				input.close();
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}
