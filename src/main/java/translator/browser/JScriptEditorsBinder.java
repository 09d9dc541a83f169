package translator.browser;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.web.WebEngine;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLTextAreaElement;

import translator.AppPreferences;
import translator.MainClass;
import translator.Placeables;
import translator.XMLHelper;

/**
 * This class collects the JavaScript codes allowing the binding with other editor components and their translation transfers
 *
 */
public class JScriptEditorsBinder {
	
	/**
	 * Holds at most one running monitoring task; each bind method stops the previous one before
	 * creating its own.
	 */
	private static Timeline repeatTask;
	/**
	 * Strips every tag, including its attributes, so "<b class='x'>Hi</b>" becomes "Hi"; shared by
	 * every transfer and bind task.
	 */
	private static Pattern patternHTMLTags = Pattern.compile("<[^>]*>",Pattern.CASE_INSENSITIVE);
	
	/**
	 * Instructs the browser component to transfer the present machine translation from its web editor to the ACCB
	 * @param uri the URI representing the currently loaded URL
	 * @param engine the current web engine
	 */
	public static void executeTransferJScript(URI uri,WebEngine engine) {
		// Dispatches on the host name only; a URI with no host (such as a local file) transfers
		// nothing, and an unlisted host is silently ignored.
		String host=uri.getHost();
		if (host!=null) {
			// DeepL is matched by prefix while the other hosts must match exactly.
			if (host.startsWith("www.deepl.com")) {
				transferDeepL(engine);
			}
			else if (host.equals("translate.google.com")) {
				transferGT(engine);
			}
			else if (host.equals("www.bing.com")) {
				transferBingTranslator(engine);
			}
			else if (host.equals("fanyi.youdao.com")) {
				transferYoudaoTranslator(engine);
			}
			else if (host.equals("languagetool.org")) {
				transferLanguageTool(engine);
			}
			else if (host.equals("translate.systran.net")) {
				transferSystran(engine);
			}
			else if (host.equals("www.modernmt.com")) {
				transferModernMT(engine);
			}
		}
	}
	
	/**
	 * Instructs the browser component to start a lightweight monitoring task to fetch editor text changes
	 * and bind them in real time with the active ACCB cell (activated/desactivated via the prefs)
	 * @param uri the URI representing the currently loaded URL
	 * @param engine the current web engine
	 */
	public static void executeBindJScript(URI uri,WebEngine engine) {
		// Only DeepL, Google Translate and Bing support live binding; any other host leaves a
		// running task in place.
		String host=uri.getHost();
		if (host!=null) {
			if (host.startsWith("www.deepl.com")) {
				bindDeepL(engine);
			}
			else if (host.equals("translate.google.com")) {
				bindGoogleTranslate(engine);
			}
			else if (host.equals("www.bing.com")) {
				bindBingTranslator(engine);
			}
		}
	}
	
	/**
	 * Fetches the present machine translation from the deepl site and passes it to the target view
	 * @param engine the current web engine
	 */
	private static void transferDeepL(WebEngine engine) {
		final int index=1; //translation(s) window is second
		// The cast assumes the script returns a string; when the page layout changes and no
		// element is found, the script raises an error instead of returning null.
		final String result = (String) engine.executeScript("document.getElementsByClassName('--l --r sentence_highlight')["+index+"].innerHTML");
		if (result!=null && result.length()>0) {
			// The page is read on the JavaFX thread, but the target view is updated on the Swing
			// event thread, so the already fetched string is handed over.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Line breaks are converted before the tags are stripped; otherwise "<br>"
					// would be removed like any other tag and the lines would run together.
					String r=result.replaceAll("<br>", "\n");
					Matcher m = patternHTMLTags.matcher(r);
					r = m.replaceAll("");
					r=r.trim();
					// Placeables are unmasked only after the markup is gone, so that tag removal
					// cannot eat their markers, and entities are resolved last so that decoded "<"
					// characters are not taken for tags.
					r=Placeables.unmaskTarget(r);
					r=XMLHelper.resolveEntitiesXML(r);
					MainClass.getMainView().getTargetView().setWebMachineTranslation(r);
				}
			});
		}		
	}
	
	/**
	 * Fetches the present machine translation from the ModernMT site and passes it to the target view
	 * @param engine the current web engine
	 */
	private static void transferModernMT(WebEngine engine) {
		// This throws a NullPointerException if the page has fewer than two textareas, because
		// item returns null.
		HTMLTextAreaElement elem=(HTMLTextAreaElement)engine.getDocument().getElementsByTagName("textarea").item(1);//translation out is textarea N°1
		final String result=elem.getTextContent();
		if (result!=null && result.length()>0) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					String r=result.replaceAll("<br>", "\n");
					Matcher m = patternHTMLTags.matcher(r);
					r = m.replaceAll("");
					r=r.trim();
					r=Placeables.unmaskTarget(r);
					MainClass.getMainView().getTargetView().setWebMachineTranslation(r);
				}
			});
		}
	}
	
	/**
	 * Fetches the present machine translation from the systran site and passes it to the target view
	 * @param engine the current web engine
	 */
	private static void transferSystran(WebEngine engine) {
		final int index=0;
		final String result = (String) engine.executeScript("document.getElementsByClassName('htmlResultBox')["+index+"].innerHTML"); 
		if (result!=null && result.length()>0) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					String r=result.replaceAll("<br>", "\n");
					Matcher m = patternHTMLTags.matcher(r);
					r = m.replaceAll("");
					r=r.trim();
					r=Placeables.unmaskTarget(r);
					MainClass.getMainView().getTargetView().setWebMachineTranslation(r);
				}
			});
		}
	}
	
	/**
	 * Fetches the present machine translation from the google translate site and passes it to the target view
	 * @param engine the current web engine
	 */
	private static void transferGT(WebEngine engine) {
		final int index=0;
		final String result = (String) engine.executeScript("document.getElementsByClassName('ryNqvb')["+index+"].innerHTML"); 
		if (result!=null && result.length()>0) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					String r=result.replaceAll("<br>", "\n");
					Matcher m = patternHTMLTags.matcher(r);
					r = m.replaceAll("");
					r=r.trim();
					r=Placeables.unmaskTarget(r);
					MainClass.getMainView().getTargetView().setWebMachineTranslation(r);
				}
			});
		}
	}	
	
	/**
	 * Fetches the present machine translation from the bing site and passes it to the target view
	 * @param engine the current web engine
	 */
	private static void transferBingTranslator(WebEngine engine) {
		// The value of a textarea is plain text, yet the same tag cleanup runs for uniformity.
		final String result=(String)engine.executeScript("document.getElementById('tta_output_ta').value"); 
		if (result!=null && result.length()>0) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					String r=result.replaceAll("<br>", "\n");
					Matcher m = patternHTMLTags.matcher(r);
					r = m.replaceAll("");
					r=r.trim();
					r=Placeables.unmaskTarget(r);
					MainClass.getMainView().getTargetView().setWebMachineTranslation(r);
				}
			});
		}
	}
	
	/**
	 * Fetches the present machine translation from the youdao site and passes it to the target view
	 * @param engine the current web engine
	 */
	private static void transferYoudaoTranslator(final WebEngine engine) {
		String text=null;
		Document doc = engine.getDocument();
		Element elem = doc.getElementById("outputText");
		// Two page layouts are tried in turn; if neither element exists, nothing is transferred.
		if (elem!=null) {//standard version
			 text=(String)engine.executeScript("document.getElementById('outputText').innerHTML");
		}
		else {//mobile version
			elem = doc.getElementById("transTarget");
			if (elem!=null) {
				text=(String)engine.executeScript("document.getElementById('transTarget').innerHTML");
			}
		}
		if (text!=null && text.length()>0) {
			final String result=text;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					String r=result.replaceAll("<br>", "\n");
					Matcher m = patternHTMLTags.matcher(r);
					r = m.replaceAll("");
					r=r.trim();
					r=Placeables.unmaskTarget(r);
					MainClass.getMainView().getTargetView().setWebMachineTranslation(r);
				}
			});
		}
	}
	
	/**
	 * Transfer of grammatically corrected text from the language tool site
	 * @param engine the current web engine
	 */
	private static void transferLanguageTool(WebEngine engine) {
		Document doc = engine.getDocument();
		if (doc!=null) {
			// The editor lives inside an iframe, so its own document has to be fetched through
			// contentWindow.
			Document ifDoc = (Document) engine.executeScript("document.getElementById('checktext_ifr').contentWindow.document");
			if (ifDoc!=null) {
				Element elem = ifDoc.getElementById("tinymce");
				if (elem!=null) {
					Node node=elem.getFirstChild();
					if (node!=null) {
						final String s = node.getTextContent();
						if (s!=null) {
							// Unlike the other transfers, this one passes the text unchanged,
							// without unmasking.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									MainClass.getMainView().getTargetView().setWebMachineTranslation(s);
								}
							});
						}
					}
				}
			}
		}
	}
	
	/**
	 * Instructs the browser component to start a lightweight monitoring task fetching
	 * changes in its translation editor
	 * @param engine the current web engine
	 */
	private static void bindDeepL(WebEngine engine) {
		// Stopping first guarantees that two timers never poll at once and overwrite each other's
		// results.
		stopBinding();//in case one started
		// The page is polled every 2 seconds; a Timeline runs on the JavaFX thread, which
		// executeScript requires.
		repeatTask=new Timeline(new KeyFrame(Duration.millis(2000),new EventHandler<ActionEvent>() { //2 secs
				// Starting with an empty string means a page whose target is empty never pushes an
				// update until text appears.
				private String oldString="";
	            @Override
	            public void handle(ActionEvent event) {
	            	// The preference is checked on every tick, so switching it off ends the task
	            	// at the next poll, within 2 seconds.
	            	if (!AppPreferences.bindExternalEditor) {
	            		repeatTask.stop();
	            		repeatTask=null;
	            	}
	            	else {
		            	final int index= 0; //only one window to scan			            	
		            	String newString = (String) engine.executeScript("document.getElementsByClassName('lmt__textarea lmt__target_textarea lmt__textarea_base_style')["+index+"].value"); 
		            	// Only changes are forwarded, so an unchanged translation does not
		            	// repeatedly overwrite the cell.
		            	if (newString!=null && !oldString.equals(newString)) {
		            		oldString=newString;
		            		SwingUtilities.invokeLater(new Runnable() {
		            			public void run() {
		            				// This reads the field at the moment it runs; a later tick may
		            				// have replaced it already, in which case the newest value is
		            				// sent.
		            				String loc=Placeables.unmaskTarget(oldString);
		            				MainClass.getMainView().getTargetView().setWebMachineTranslation(loc);
		            			}
		            		});
		            	}
	            	}	            		            	 
	            }
	        }) );
        repeatTask.setCycleCount(Timeline.INDEFINITE);  //indefinite as long not stopped explicitly      
        repeatTask.play();
	}
	
	/**
	 * Instructs the browser component to start a lightweight monitoring task fetching
	 * changes in its translation editor
	 * @param engine the current web engine
	 */
	private static void bindGoogleTranslate(WebEngine engine) {
		stopBinding();//in case one started
		repeatTask=new Timeline(new KeyFrame(Duration.millis(2000),new EventHandler<ActionEvent>() { //2 secs
				private String oldString="";
	            @Override
	            public void handle(ActionEvent event) {
	            	if (!AppPreferences.bindExternalEditor) {
	            		repeatTask.stop();
	            		repeatTask=null;
	            	}
	            	else {
		            	final int index= 0; //only one window to scan			            	
		            	String newString = (String) engine.executeScript("document.getElementsByClassName('tlid-translation translation')["+index+"].innerHTML"); 
		            	if (newString!=null && !oldString.equals(newString)) {
		            		oldString=newString;
		            		SwingUtilities.invokeLater(new Runnable() {
		            			// innerHTML can carry tags and entities; entities are not resolved
		            			// here, unlike in transferDeepL.
		            			public void run() {//can be an HTML doc and contain html entities
		            				String r=oldString.replaceAll("<br>", "\n");
									Matcher m = patternHTMLTags.matcher(r);
									r = m.replaceAll("");
									r=r.trim();
									String loc=Placeables.unmaskTarget(r);
		            				MainClass.getMainView().getTargetView().setWebMachineTranslation(loc);
		            			}
		            		});
		            	}
	            	}	            		            	 
	            }
	        }) );
        repeatTask.setCycleCount(Timeline.INDEFINITE);  //indefinite as long not stopped explicitly      
        repeatTask.play();
	}
	
	/**
	 * Instructs the browser component to start a lightweight monitoring task fetching
	 * changes in its translation editor
	 * @param engine the current web engine
	 */
	private static void bindBingTranslator(WebEngine engine) {
		stopBinding();//in case one started
		repeatTask=new Timeline(new KeyFrame(Duration.millis(2000),new EventHandler<ActionEvent>() { //2 secs
				private String oldString="";
	            @Override
	            public void handle(ActionEvent event) {
	            	if (!AppPreferences.bindExternalEditor) {
	            		repeatTask.stop();
	            		repeatTask=null;
	            	}
	            	else {
		            	String newString =(String)engine.executeScript("document.getElementById('t_tv').value");
		            	if (newString!=null && !oldString.equals(newString)) {
		            		oldString=newString;
		            		SwingUtilities.invokeLater(new Runnable() {
		            			public void run() {
		            				String r=oldString.replaceAll("<br>", "\n"); //in case
									Matcher m = patternHTMLTags.matcher(r);
									r = m.replaceAll("");
									r=r.trim();
									String loc=Placeables.unmaskTarget(r);
		            				MainClass.getMainView().getTargetView().setWebMachineTranslation(loc);
		            			}
		            		});
		            	}
	            	}	            		            	 
	            }
	        }) );
        repeatTask.setCycleCount(Timeline.INDEFINITE);  //indefinite as long not stopped explicitly      
        repeatTask.play();
	}
	
	/**
	 * Allows to stop the monitoring of external editors
	 */
	public static void stopBinding() {
		// This is safe to call repeatedly; it does nothing when no task is running.
		if (repeatTask!=null) {
			repeatTask.stop();
			repeatTask=null;
		}			
	}
}
