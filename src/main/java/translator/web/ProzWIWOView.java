/*
 * Shows a Swing frame hosting a JavaFX web page where the user types a message and a word count,
 * then sends them as a JSON string through the proz object. The constructor reads the language map
 * and the message's word count and languages and builds the HTML page. setMainView must be called
 * next: it creates the frame, places it over the main view and loads the page. Each time a
 * document finishes loading, a click handler is attached to the submit button and the language
 * codes are stored in AppPreferences. A click reads the form, builds the JSON, sends it on the
 * Swing thread and closes the frame, and closing copies the "do not show" checkbox into
 * AppPreferences.prozWiwoAutoPopup.
 */
package translator.web;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

import translator.AppPreferences;
import translator.MainView;
import translator.browser.Browser;
import translator.browser.WebPane;
import org.json.JSONObject;

public class ProzWIWOView extends JFrame
{
    private MainView topui;
    private WebPane webPane;    
    /**
     * Page text built once in the constructor and loaded by showAskForm.
     */
    private String html;
	private String sourceLang;
	private String targetLang;
	/**
	 * Keys are the names used as option labels and values are the codes; setOKAction looks up
	 * sourceLang and targetLang here to get the codes it sends.
	 */
	private Map languageCodes;
	private Proz proz;
    
    public ProzWIWOView(Proz _proz, ProzWIWOMessage _message)
	{
    	proz = _proz;

		languageCodes = proz.getLanguageCodesMap();

		// Each entry becomes an option whose value is the map value and whose label is the key.
		// For example, an entry ("English", "eng") yields <option value="eng">English</option>.
		// The raw casts throw ClassCastException if the map holds anything other than strings.
		StringBuilder htmlLangs = new StringBuilder();
		Set langEntries = languageCodes.entrySet();

		Iterator langIterator = langEntries.iterator();
		while (langIterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) langIterator.next();
			String key = (String) entry.getKey();
			String val = (String) entry.getValue();

			htmlLangs.append("<option value=\"");
			htmlLangs.append(val);
			htmlLangs.append("\">");
			htmlLangs.append(key);
			htmlLangs.append("</option>");
		}
		
		StringBuilder htmlGenDisc = new StringBuilder();		
		Map genDiscMap = proz.getGeneralDisciplinesMap();
		Set genDiscEntries = genDiscMap.entrySet();
		
		Iterator genDiscIterator = genDiscEntries.iterator();
		while (genDiscIterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) genDiscIterator.next();
			// Discipline keys must be Integer objects; a null key fails while being unboxed to
			// int.
			int key = (Integer) entry.getKey();
			String val = (String) entry.getValue();

			htmlGenDisc.append("<option value=\"");
			htmlGenDisc.append(key);
			htmlGenDisc.append("\">");
			htmlGenDisc.append(val);
			htmlGenDisc.append("</option>");
		}		
		
		
		StringBuilder htmlSpecDisc = new StringBuilder();		
		Map specDiscMap = proz.getSpecificDisciplinesMap();
		Set specDiscEntries = specDiscMap.entrySet();
		
		Iterator specDiscIterator = specDiscEntries.iterator();
		while (specDiscIterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) specDiscIterator.next();
			int key = (Integer) entry.getKey();
			String val = (String) entry.getValue();

			htmlSpecDisc.append("<option value=\"");
			htmlSpecDisc.append(key);
			htmlSpecDisc.append("\">");
			htmlSpecDisc.append(val);
			htmlSpecDisc.append("</option>");
		}		 	    
		
		
		// Two fixed choices: an empty value means translation and "review" means review.
		StringBuilder htmlTypeOfService = new StringBuilder( );
		htmlTypeOfService.append("<option value=\"");
		htmlTypeOfService.append("");
		htmlTypeOfService.append("\">");
		htmlTypeOfService.append("Translation");
		htmlTypeOfService.append("</option>");

		htmlTypeOfService.append("<option value=\"");
		htmlTypeOfService.append("review");
		htmlTypeOfService.append("\">");
		htmlTypeOfService.append("Review");
		htmlTypeOfService.append("</option>");		
		
 
        String publicBox, privateBox;
	    // The preference decides which of the two radio buttons starts checked.
	    if (AppPreferences.prozKudozAskQuestionLevel)
	    {
		    publicBox = "<input type=radio name=\"view\" value=\"public\">"; 
		    privateBox = "<input type=radio name=\"view\" value=\"private\" checked=\"checked\">";
	    }
	    else
	    {
		    publicBox = "<input type=radio name=\"view\" value=\"public\" checked=\"checked\">"; 
		    privateBox = "<input type=radio name=\"view\" value=\"private\">";
	    }
        
        // Concatenation turns a null word count into the text "null", and that text then appears
        // in the field.
        String wc = _message.getWordCount(); 
        
        sourceLang = _message.getSourceLanguage();         
        targetLang = _message.getTargetLanguage();         
        
	    // The ids comment, number_of_words and send_message and the checkbox name do_not_show are
	    // the keys that setOKAction and the closing listener search for, so renaming them here
	    // breaks those lookups.
	    html = "<html><head></head><body bgcolor=\"#EEEEEE\">" +    		
	    		
				"<table align=\"center\" class=\"standard\" id=\"answer_form\" cellpadding=\"5\" cellspacing=\"1\" width=\"98%\">" + 
			    
                " <tbody><tr> <td width=10% align=\"right\">Message: </td> <td align=\"left\"> <textarea autofocus name=\"fields[comment]\" style=\"width:100%;height:80px;font-size:12pt;\" wrap=\"virtual\" id=\"comment\"></textarea></td></tr>" +  
                 
                " <tr> <td align=\"right\">Number of words</td> <td align=\"left\"><input type=\"text\" name=\"number_of_words\" size=\"10\" maxlength=\"255\" id=\"number_of_words\" value=\""  + 
                wc + "\"></td> </tr><tr><td bgcolor=\"#00BCD4\" align=\"center\" colspan=2> <input type=\"submit\" name=\"send_message\" id=\"send_message\" value=\"Submit message\"> </td> </tr><tr><td align=\"center\"></td><td align=\"right\"><input type=\"checkbox\" name=\"do_not_show\" value=\"y\">Do not show this dialog automatically</td></tr></tbody></table>" + "</body></html>"; 
	}

    /**
     * Must run after construction and while ui is showing, because createView reads topui's screen
     * location and AWT throws if the component is not on screen.
     */
    public void setMainView(MainView ui)
	{
		this.topui = ui;
        
        createView();
        showAskForm();
	}
    
    
    private void showAskForm()
    {
		// Loading replaces the engine's document, which fires the listener added in createView and
		// so wires up the submit button.
		webPane.getBrowser().loadHTML(html);
    }
    
    
	/**
	 * A failure while closing is printed and swallowed, so callers never see an exception from
	 * here.
	 */
	private void closeConnection(BufferedReader in)
	{
		try
		{
			if (in != null)
			{
				in.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}    


	
	private void createView()
	{
		webPane = new WebPane(new Browser(true));

		// Runs on every document change, so each new page gets its own click handler and a fresh
		// copy of the language codes. A null document, which occurs while a load is starting, is
		// skipped.
		webPane.getBrowser().getEngine().documentProperty().addListener(new ChangeListener<Document>() {
            @Override
            public void changed(ObservableValue<? extends Document> ov, Document oldValue, Document newValue) 
            {
                if (null != newValue) {
                    setOKAction();
                }
            }
        });
		
		setTitle("ProZ.com - What are you working on right now?");
		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(webPane, BorderLayout.CENTER);
		
		addWindowListener(new WindowAdapter()
		{
		    // The DOM may only be read on the JavaFX thread, so the work is queued with
		    // Platform.runLater and the window goes on closing without waiting for it. Index i in
		    // the DOM node list and in the script's getElementsByTagName('input')[i] refer to the
		    // same element, because both list inputs in document order. Only a checked box changes
		    // the preference, and an unchecked box leaves it as it was.
		    public void windowClosing(WindowEvent evt)
		    {
		    	Platform.runLater(new Runnable() {
	                @Override
	                public void run() 
	                {
	                	Document doc = webPane.getBrowser().getEngine().getDocument();			
	                	org.w3c.dom.NodeList els = doc.getElementsByTagName("input");
	                	for (int i = 0; i < els.getLength(); i++) 
	                	{
	                		Element elem = (Element) els.item(i);
	                        String s = elem.getAttribute("type");	                        
	                        
	                        if (s.equals("checkbox"))
	                        {
                        		Boolean c = (Boolean) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].checked");	                        		
                        		String name = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].name");
	                        		                        	                        
                        		if (name.equals("do_not_show"))
                        		{
                        			if (c)
                        			{	 	                        			
    	                        		String v = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].value");
    	
    	                        		if (v.equals("y"))
    	                        		{
    		                        		AppPreferences.prozWiwoAutoPopup = false;
    	                        		}
    	                        		else
    	                        		{
    		                        		AppPreferences.prozWiwoAutoPopup = true;                    			
    	                        		}  
                        			}
                        		}                          		
	                        	
	                        }
	                	}	  
	                } 
		    	});    			
		    	
		    }
		});		
		
		addWindowFocusListener(new WindowFocusListener()
		{
			public void windowGainedFocus(WindowEvent e)
			{
			}

			public void windowLostFocus(WindowEvent e)
			{
			}
			});

		
		// The frame is centred on the screen and then shifted by the main view's on-screen origin.
		// For example, with a 1920x1080 screen, an 850x310 frame and the main view at (100, 50),
		// the frame goes to x = (1920-850)/2+100 = 635 and y = (1080-310)/2+50 = 435.
		Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();

		setSize(850, 310);

		Dimension dlgSize = getSize();

        Point loc = topui.getLocationOnScreen();
        
        setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);

		setVisible(true);	 
	}

	
	/**
	 * Opens a connection to page, writes post as the request body when it is non-null, and returns
	 * a reader over the response. The caller owns the reader and must close it, for example
	 * through closeConnection.
	 */
	protected BufferedReader getBufferedReader(URL page, String post) throws IOException
	{
		URLConnection conn = null;
		
		conn = page.openConnection();
		
		// Request properties have to be set before getOutputStream or getResponseCode connects,
		// because they cannot be changed after the connection is made.
		conn.setRequestProperty("User-Agent","Mozilla 5.0");		
		conn.setDoOutput(true);

		if (post != null)
		{
			OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
			out.write(post);
			out.close();
		}

		if (conn instanceof HttpURLConnection)
		{
			HttpURLConnection hconn = (HttpURLConnection) conn;
			// Automatic redirects are turned off so that any 3xx response is followed by the code
			// below, which sends the same post body again to the new location.
			hconn.setInstanceFollowRedirects(false);

			int response = hconn.getResponseCode();
			boolean redirect = (response >= 300 && response <= 399);

			// follow redirects manually, resolving relative locations against the current page
			if (redirect)
			{
				String loc = conn.getHeaderField("Location");

				// The "http" prefix also matches https locations; any other location is taken as
				// relative to the current page.
				if (loc.startsWith("http", 0))
				{
					page = new URL(loc);
				}
				else
				{
					page = new URL(page, loc);
				}

				// Each redirect recurses with the new URL, so a chain of redirects is followed
				// until a non-3xx response arrives.
				return getBufferedReader(page, post);
			}
		}

		// The Content-Encoding header is used as the charset name, falling back to UTF-8 when it
		// is absent. A name that Java does not support makes the InputStreamReader constructor
		// throw UnsupportedEncodingException.
		String enc = conn.getContentEncoding();

		if (enc == null)
		{
			enc = "UTF-8";
		}

		InputStream in = conn.getInputStream();
        

		BufferedReader r = new BufferedReader(new InputStreamReader(in, enc));

		return r;		
		
	}	
	
    
	/**
	 * Queued on the JavaFX thread because it reads the DOM and registers DOM listeners. It builds
	 * the click handler, attaches it to send_message and stores the language codes that the
	 * handler later sends.
	 */
	private void setOKAction()
	{
    	Platform.runLater(new Runnable() {
            @Override
            public void run()
            {
        		EventListener listener = new EventListener() 
        		{
        			public void handleEvent(Event evt) 
        			{
        	    		// Stays null if no text input named number_of_words is found, and in that
        	    		// case the wordcount field is left out of the request.
        	    		String wc = null;
        				boolean visibility = true; 
        				Document doc = webPane.getBrowser().getEngine().getDocument();				
            		
        				org.w3c.dom.NodeList els = doc.getElementsByTagName("select");    	

        				els = doc.getElementsByTagName("input");    	
                	    // Values are read through script calls using the same index i, because the
                	    // live properties checked and value are read from the page rather than
                	    // from DOM attributes.
                	    for (int i = 0; i < els.getLength(); i++)
                	    {
                	    	Element elem = (Element) els.item(i);        	    	
                	    	String s = elem.getAttribute("type");      
                	    	
                	    	if (s.equals("radio"))
                	    	{
                        		Boolean v = (Boolean) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].checked");
                        		
                        		if (v)
                        		{
                            		String n = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].value");
                            		
                            		if (n.equals("public"))
                            		{
                            			visibility = true;
                            		}
                            		else
                            		{
                            			visibility = false; 
                            		}
                        		}                      		
                	    	}
                	    	else if (s.equals("text"))
                	    	{
                        		String v = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].value");
                        		String n = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].name");

                        		if (n.equals("fields[comment]"))
                        		{
                        			String comment = v;
                        		}
                        		else if (n.equals("number_of_words"))
                        		{
                        			wc = v;
                        		}
                	    	}
                	    	else if (s.equals("checkbox"))                    	    	
                	    	{
                        		Boolean c = (Boolean) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].checked");	                        		
                        		String name = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].name");
	                        		                        	                        
                        		if (name.equals("do_not_show"))
                        		{
                        			if (c)
                        			{	 	                        			
    	                        		String v = (String) webPane.getBrowser().getEngine().executeScript("document.getElementsByTagName('input')[" + i + "].value");
    	
    	                        		if (v.equals("y"))
    	                        		{
    		                        		AppPreferences.prozWiwoAutoPopup = false;
    	                        		}
    	                        		else
    	                        		{
    		                        		AppPreferences.prozWiwoAutoPopup = true;                    			
    	                        		}  
                        			}
                        		}                        		
                	    	}
                		} 

                	    // The textarea is not an input element, so the loop above never sees it
                	    // and its value is read here by id.
                	    String comment = (String) webPane.getBrowser().getEngine().executeScript("document.getElementById('comment').value");
                	    
                	    // A message that is empty or only whitespace shows an alert and returns
                	    // without sending, leaving the frame open.
                	    if (comment.trim().length() == 0)
                	    {
                	        Alert alert = new Alert(Alert.AlertType.INFORMATION, "Please provide the required information.");
                	        alert.showAndWait();
                	    	return;
                	    }

            			// The JSON is built by hand. Every field before message ends with ", ", so
            			// message has to stay last to close the object. The discipline and the
            			// message go through JSONObject.quote, which adds the surrounding quotes
            			// and escapes their contents. The language codes are placed between
            			// literal quotes, and the word count is written without quotes as a JSON
            			// number.
            			StringBuilder request = new StringBuilder();

            	    	request.append("{");  
            	    	request.append("\"source_language\": ");
            	    	request.append("\"");
            	    	request.append(AppPreferences.prozKudozAskQuestionSourceLanguage);
            	    	request.append("\", ");

            	    	request.append("\"target_language\": ");
            	    	request.append("\"");
            	    	request.append(AppPreferences.prozKudozAskQuestionTargetLanguage);
            	    	request.append("\", ");            	    	

            	    	request.append("\"public\": ");
            	    	request.append("false");
            	    	request.append(", ");	            	    	            	    	

            	        if (AppPreferences.dbField != null && AppPreferences.dbField.length() > 0)
            	        {
                	    	request.append("\"discipline\": ");
                	    	String s = JSONObject.quote(AppPreferences.dbField);
                	    	request.append(s);
                	    	request.append(", ");
            	        }
            	    	
            	        if (wc != null && wc.length() > 0)
            	        {
                	    	request.append("\"wordcount\": ");
                	    	request.append(wc);
                	    	request.append(", ");	            	    	            	    	
            	        }            	    	

            	        
            	    	request.append("\"cat_tool\": ");
            	    	request.append("\"");
            	    	request.append("CafeTran Espresso");
            	    	request.append("\", ");

            	    	request.append("\"message\": ");
            	    	comment = JSONObject.quote(comment);
            	    	request.append(comment);
            	    	request.append("}"); 
            	    	
            	    	final String s = request.toString();
            	    	
            	        // Sending and closing are handed to the Swing event thread, because the
            	        // frame is a Swing component and this handler runs on the JavaFX thread.
            	        SwingUtilities.invokeLater(new Runnable() 
            			{
            	        	public void run() 
            				{
            	        		proz.sendWIWOMessage(s);
            	            	closeFrame();
            				}
            			});                        	    		            	    	
            		}  
        		}; 
                        
        		Document doc = webPane.getBrowser().getEngine().getDocument();		
        		Element el2 = doc.getElementById("send_message");
        		((org.w3c.dom.events.EventTarget) el2).addEventListener("click", listener, false);        		        		

        		// These run at page load, not at click time. A language name with no entry in the
        		// map is stored as an empty code.
        		String sl = (String) languageCodes.get(sourceLang);
        		if (sl == null) sl = "";
        		AppPreferences.prozKudozAskQuestionSourceLanguage = sl;

        		String tl = (String) languageCodes.get(targetLang);
        		if (tl == null) tl = "";
        		AppPreferences.prozKudozAskQuestionTargetLanguage = tl;        		
            }
    	});
    }		
	
	/**
	 * Dispatching WINDOW_CLOSING, rather than disposing the frame directly, makes the closing
	 * listener run and save the checkbox. What happens to the frame afterwards depends on its
	 * default close operation.
	 */
	private void closeFrame()
	{
		dispatchEvent(new java.awt.event.WindowEvent(this, java.awt.event.WindowEvent.WINDOW_CLOSING));
	}	
}
