package translator.browser;

import java.net.URI;

import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.html.HTMLTextAreaElement;

/**
 * This class contains statements and functions that will be executed in the context of the Web engine
 * and filling-in the input fields with needed values (such as the term to translate, etc).
 *
 */
public class JScriptSearchExecutor {
	
	/**
	 * Runs the Javascript needed to focus to the textarea where we can copy the input term (the source or a decomposition)
	 * @param engine the current web engine
	 */
	public static void executeFocusJScript(WebEngine engine) {
		// This focuses the first textarea of the page; a page without a document would throw here.
		HTMLTextAreaElement elem=(HTMLTextAreaElement)engine.getDocument().getElementsByTagName("textarea").item(0);
		if (elem!=null) {
			elem.focus(); 
		}
	}

	/**
	 * Runs the Javascript needed for filling the input fields with the current source term
	 * @param uri the URI representing the currently loaded URL
	 * @param word the source word/phrase to be queried on the website
	 * @param engine the current web engine
	 */
	public static void executeSearchJScript(URI uri,String word, WebEngine engine) {
		String host=uri.getHost();
		if (host!=null) {
			// On proz.com the path decides the form: term search or KudoZ questions; other proz
			// pages get no input.
			if (host.equals("www.proz.com")) {
				String mes=uri.toString();
				if (mes.startsWith("https://www.proz.com/search/")) {
					searchProzTerms(word,engine);
				}
				else if (mes.startsWith("https://www.proz.com/kudoz/")) {
					searchProzQuestions(word,engine);
				}
			}
			else if (host.startsWith("www.linguee.")) {
				searchLinguee(word,engine);
			}
			else if (host.equals("www.bing.com")) {
				searchBingTranslator(word,engine);
			}
			else if (host.equals("fanyi.youdao.com")) {
				searchYoudaoTranslator(word,engine);
			}
			else if (host.equals("www.tm-town.com")) {
				searchTMTown(word,engine);
			}
			else if (host.startsWith("www.euroglotonline.nl")) {
				searchEuroglot(word,engine);
			}
			else if (host.startsWith("languagetool.org")) {
				searchLanguageTool(word,engine);
			}
			else if (host.startsWith("mymemory.translated.net")) {
				searchMyMemory(word,engine);
			}
			else if (host.startsWith("www.modernmt.com")) {
				searchModernMT(word,engine);
			}
			else if (host.startsWith("translate.systran.net")) {
				searchSystran(word,engine);
			}
			else {
				// Any host not listed falls back to inserting the text at the current caret.
				searchDefault(word,engine);
			}
		}
	}
	
	/**
	 * Loads the search word in the ModernMT web translator
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchModernMT(String word,WebEngine engine) {
		final int index=0; //the first textarea is the input textarea...
		HTMLTextAreaElement elem=(HTMLTextAreaElement)engine.getDocument().getElementsByTagName("textarea").item(index);
		// This throws if the page has no textarea.
		elem.focus();
		elem.setValue(word);//Possible with this elem...
	}
	
	/**
	 * Loads the search word in the systran web translator
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchSystran(String word,WebEngine engine) {
		final int index=0; //the first textarea is the input textarea...
		HTMLTextAreaElement elem=(HTMLTextAreaElement)engine.getDocument().getElementsByTagName("textarea").item(index);
		elem.focus();
		elem.setValue(word);//Possible with this elem...
	}
	
	/**
	 * Loads the search word in the myMemory web translator
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchMyMemory(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			Element elem=doc.getElementById("text");
			if (elem!=null) {
				// setAttribute only changes the default value; the click on the button then
				// submits whatever the field holds.
				elem.setAttribute("value", word);
				JSObject wnd = (JSObject)engine.executeScript("document.getElementById('search-button')");
				if (wnd!=null) {
					wnd.call("click");
				}
			}
		}
	}
	
	/**
	 * Loads the search word in the Language Tool web spellchecker
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchLanguageTool(String word,WebEngine engine) {
		// Backslashes are escaped first; doing it after the quote escaping would double the
		// backslashes that were just added. "a'b" becomes "a\'b" inside the single-quoted script
		// literal.
		word=word.replace("\\", "\\\\");
		word=word.replace("'", "\\'");
		word=word.replace("\n", "\\n");
		final int index=0; //the first textarea is good
		// The text is set as innerHTML, so any markup in the word is parsed as HTML.
		engine.executeScript("document.getElementsByClassName('lt-textarea__textarea welcome-editor__textarea')["+index+"].innerHTML='"+word+"'");   
	}
	
	/**
	 * Loads the term/phrase to query in its proz.com term input field
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchProzTerms(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			Element elem=doc.getElementById("term");
			if (elem!=null) {
				elem.setAttribute("value", word);
				JSObject wnd = (JSObject)engine.executeScript("document.getElementById('ksearch_submit')");
				if (wnd!=null) {
					wnd.call("click");
				}
			}
		}
	}
	
	/**
	 * Loads the question to answer in its proz.com question input field
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchProzQuestions(String word,WebEngine engine) {
		word=word.replace("\\", "\\\\");
		word=word.replace("'", "\\'");
		word=word.replace("\n", "\\n");
		// The third element named "submit" is taken to be the KudoZ search button.
		final int index=0, buttonIndex=2;
		engine.executeScript("document.getElementsByName('keyword_kudoz')["+index+"].value='"+word+"'");   
		JSObject wnd = (JSObject)engine.executeScript("document.getElementsByName('submit')["+buttonIndex+"]");
		if (wnd!=null) {
			wnd.call("click");
		}
	}
	
	/**
	 * Searching in the tm-town.com site
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchTMTown(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			Element elem=doc.getElementById("main_search_input");
			if (elem!=null) {
				elem.setAttribute("value", word);
				JSObject wnd = (JSObject)engine.executeScript("document.getElementById('search')");
				if (wnd!=null) {
					// Unlike the other sites, this one submits the form element rather than
					// clicking a button.
					wnd.call("submit");
				}
			}
		}
	}
	
	//Not called at present
	@SuppressWarnings("unused")
	/**
	 * Loads the search text in the Google Translate web translator
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchGoogleTranslate(String word,WebEngine engine) {
		word=word.replace("\\", "\\\\");
		word=word.replace("'", "\\'");
		word=word.replace("\n", "\\n");
		int index=0; 
			final HTMLTextAreaElement elem=(HTMLTextAreaElement)engine.getDocument().getElementsByTagName("textarea").item(index);
			if (elem!=null) {
				elem.focus();
				elem.setValue(word);//Possible with this elem...
				//an event needs to be generated for the translation to fire
				engine.executeScript("document.getElementsByTagName('textarea')["+index+"].dispatchEvent(new Event('keypress'))");
				engine.executeScript("document.getElementsByTagName('textarea')["+index+"].dispatchEvent(new Event('change'))");
			}
			else { //try the script route
				engine.executeScript("document.execCommand('insertText', false, '" + word + "');");
			}
	}
	
	/**
	 * Loads the search text in the Bing Translator web translator
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchBingTranslator(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			// setTextContent takes the text as it is; the searchDefault fallback escapes it for
			// its script itself.
			Element elem=doc.getElementById("tta_input_ta");
			if (elem!=null) {
				elem.setTextContent(word);
				JSObject wnd = (JSObject)engine.executeScript("document.getElementById('tta_input_ta')");
				if (wnd!=null) {
					wnd.call("click");
				}
			}
			else {
				searchDefault(word, engine);
			}
		}
	}
	
	/**
	 * Loads the search text in the DeepL web translator
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchDeepL(String word,WebEngine engine) {
		word=word.replace("\\", "\\\\");
		word=word.replace("'", "\\'");
		word=word.replace("\n", "\\n");
		engine.executeScript("document.execCommand('insertText', false, '" + word + "');");
	}
	
	/**
	 * Loads the search word in the Linguee web translator
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchLinguee(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			Element elem=doc.getElementById("queryinput");
			if (elem!=null) {
				elem.setAttribute("value", word);
				// The third button on the page is assumed to be the search button.
				JSObject wnd = (JSObject)engine.executeScript("document.getElementsByTagName('button')[2]");
				if (wnd!=null) {
					wnd.call("click");
				}
			}
		}
	}
	
	/**
	 * Loads the search word in the Euroglot web translator
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchEuroglot(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			Element elem=doc.getElementById("searchword");
			if (elem!=null) {
				elem.setAttribute("value", word);
				JSObject wnd = (JSObject)engine.executeScript("document.getElementById('searchbutton')");
				if (wnd!=null) {
					wnd.call("click");
				}
			}
		}
	}
	
	/**
	 * Loads the search word for translation in the Youdao.com web translator
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchYoudaoTranslator(String word,WebEngine engine) {
		Document doc=engine.getDocument();
		if (doc!=null) {
			Element elem=doc.getElementById("inputText");
			if (elem!=null) {//standard version
				elem.setTextContent(word);
				JSObject wnd = (JSObject)engine.executeScript("document.getElementById('translateBtn')");
				if (wnd!=null) {
					wnd.call("click");
				}
			}
			else {//mobile version
				elem=doc.getElementById("inputOriginal");
				if (elem!=null) {
					elem.setTextContent(word);
					JSObject wnd = (JSObject)engine.executeScript("document.getElementById('transMachine')");
					if (wnd!=null) {
						wnd.call("click");
					}
				}
			}
		}
	}

	/**
	 * Setting the given word in the current document position
	 * (needed for some other sites)
	 * @param word the source content to search upon
	 * @param engine the current web engine
	 */
	private static void searchDefault(String word,WebEngine engine) {
		word=word.replace("\\", "\\\\");
		word=word.replace("'", "\\'");
		word=word.replace("\n", "\\n");
		engine.executeScript("document.execCommand('insertText', false, '" + word + "');");
		// Selecting everything after insertion lets the next paste or typing replace the inserted
		// text.
		engine.executeScript("document.execCommand('selectAll');");
	}
}
