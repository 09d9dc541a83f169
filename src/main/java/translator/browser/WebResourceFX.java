/*
 * Wraps a web page or online search service as a program resource, shown either in a built-in
 * browser pane (a tab or a floating frame) or handed to the desktop or an external browser. One of
 * the two constructors sets the address, query prefix and suffix, charset and the browser mode in
 * command. setMainView must come next, because it stores the main view, tab view and status bar
 * and creates the pane or placeholder tab that later calls use. search either builds a query URL
 * and loads it on a worker thread through find or loadPageInSystemBrowser, or runs the loaded
 * page's own search script. closeResource unregisters the resource and disposes of its pane, and
 * the static browsers counter is shared by every instance.
 */
package translator.browser;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.MainView;
import translator.MySwingWorker;
import translator.ResourceInfo;
import translator.ResourceView;
import translator.TabView;
import translator.TransparentBackground;
import translator.TransparentBackgroundListener;
import translator.javafx.FX;
import translator.ui.HTMLFormat;

public class WebResourceFX extends DefaultResource
{
	private MainView topui;
	private TabView tview;
	private ResourceView rview;
	
	/**
	 * prefix and suffix wrap the encoded search key to form a query URL; charset encodes the key
	 * and is the fallback for decoding fetched pages; command is "System" for the desktop browser
	 * and the built-in value otherwise.
	 */
	private String prefix, suffix, charset, infopath, path, service, command;
	/**
	 * When this is non-empty, its last element is overwritten with each request and the whole
	 * array is run as a process.
	 */
	private String[] extCommand; //if need to start browser other than default
	private URL url;
	private JLabel statusBar;
	private TransparentBackground tbg;
	/**
	 * transparentTab decides whether closeResource removes a tab; start chooses in find between a
	 * direct load and a manual fetch.
	 */
	private boolean transparentTab = true, inFrame = false, start = false;
	/**
	 * Cleared by stopSearch and closeResource so that the read loop in find stops early.
	 */
	private boolean running;

	private String resourceName;

	private MySwingWorker worker;
	private Desktop desktop;
	
	private boolean postMethod = false, blockJavaScript = false;
	
	private WebPane webPane;
	
	/**
	 * Closing markup appended after fetched HTML when it is wrapped with a base tag.
	 */
	private String tableEnd = "</body></html>";

	public static int browsers = 0;
	private static boolean cookieManagerReset = false;
	/**
	 * -1 means no preview; any other value makes search return at once, and 0 also makes
	 * closeResource drop the reference stored under path.
	 */
	private int realTimePreview = -1;
	private boolean canSearchOnline = true, isMT = false, isQA = false;
	
	/**
	 * Post-increments a shared counter, so each instance gets a distinct string; it names the pane
	 * so that the tab can be found again on removal.
	 */
	private String uid = Integer.toString(ResourceView.uniqueResourceID++);

	/* Use this constructor for a web page opened directly by the program */
	public WebResourceFX(String path, String name, boolean externalBrowser, boolean inFrame, int realTimePreview)
	{
		this.path = path;
		infopath = null;
		charset = System.getProperty("file.encoding");
		// A page opened in the built-in browser cannot run online searches, so search falls
		// through to the page's own search script.
		if(!externalBrowser)
			canSearchOnline = false;
		this.inFrame = inFrame;
		this.realTimePreview = realTimePreview;

		service = null;
		transparentTab = false; //dont add to the transparent background
		
		if(name != null)
			resourceName = name;
		else
			resourceName = "Web Page";
				
		if(externalBrowser)
			command = "System";
		else
		{
			command = "CafeTran";
			transparentTab = true;
		}			
			
		// Without desktop browse support the mode falls back to the built-in browser and the user
		// is told why.
		if(command.equals("System"))
		{
			//check to see if the OS supports browsing through the desktop
			if(!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				command = "CafeTran";
				JOptionPane.showMessageDialog(topui,  ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM BROWSER IS NOT SUPPORTED ON YOUR SYSTEM."), 
						ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/* Use this constructor to load the information stored in the info path file */
	public WebResourceFX(ResourceInfo ri)
	{
		path = ri.getResourceAddress();
		infopath = ri.getInfoPath();
		charset = ri.getEncoding();
		prefix = ri.getPrefix();
		// A leading "@" forces POST whatever the stored method says, e.g. prefix "@a?q=" becomes
		// POST with prefix "a?q=".
		if(prefix.startsWith("@"))
		{
			postMethod = true;
			prefix = prefix.substring(1);
		}
		else
			postMethod = ri.getMethod();
		
		suffix = ri.getSuffix();
		if(path != null)
		{
			canSearchOnline = false;
			if(prefix.length() == 0)
				canSearchOnline = false;
			
			if(path.equals("https://languagetool.org"))
				isQA = true;
		}
		
		// The address is checked first and the prefix only when the address is null or empty.
		String mtPath = null;
		if(path != null && path.length() > 0)
			mtPath = path;
		else
		{
			if(prefix != null && prefix.length() > 0)
				mtPath = prefix;
			else
				mtPath = null;
		}
		
		// Any of these host substrings marks the resource as machine translation, which search
		// excludes from online search.
		if(mtPath != null && (
					mtPath.indexOf("www.deepl.com") != -1                        ||
					mtPath.indexOf("://translate.google") != -1                  ||
					mtPath.indexOf("www.bing.com/translator") != -1              ||
					mtPath.indexOf("mymemory.translated.net") != -1 			 || 
					mtPath.indexOf("translate.systran.net") != -1         		 ||
					mtPath.indexOf("www.modernmt.com/translate") != -1   		 ||
					mtPath.indexOf("fanyi.youdao.com") != -1))
		{
			isMT = true;
			if(path == null)
				path = prefix + "Hello" + suffix; //test
		}

		command = AppPreferences.browser;
		
		service = ri.getService();

		// Expects a non-null infopath; the name is the file name without its last four characters,
		// e.g. ".../Dict.xml" gives "Dict".
		int i = infopath.lastIndexOf(AppPreferences.fs);
		if(i == -1)
			i = infopath.lastIndexOf('/');
		
		if(i != -1)
			resourceName = infopath.substring(i+1, infopath.length()-4);
		else
			resourceName = path;

		// The service name is lowercased first, so "System Browser" matches anywhere in it, while
		// "translation" must match exactly.
		if(service != null)
		{
			service = service.toLowerCase();
			if(service.indexOf("system browser") != -1)
				command = "System";
			else if(service.equals("translation"))
			{
				isMT = true;				
				command = "CafeTran";
			}		
		}
		else
			command = AppPreferences.browser;
		
		if(command.equals("System"))
		{
			if(!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				command = "CafeTran";
				JOptionPane.showMessageDialog(topui,  ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM BROWSER IS NOT SUPPORTED ON YOUR SYSTEM."), 
						ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	@Override
	public void setMainView(MainView topui)
	{
		this.topui = topui;
		tview = this.topui.getTabView();
		rview = this.topui.getResourceView();
		statusBar = topui.getMainStatusBar();

		// Built-in mode opens a floating frame when inFrame is set or the name is "Cloud Jobs",
		// and a tab otherwise.
		if(command.equalsIgnoreCase("CafeTran"))
		{
			// show the page in a floating frame
			if(resourceName != null && inFrame)
				createFrame(resourceName);
			else if(resourceName != null && resourceName.equals("Cloud Jobs"))
				createFrame(resourceName); //create a frame for cloud jobs
			else
				createHTMLTab();
		}
		else if(command.startsWith("System"))
		{
			// In system mode a screen-sized background inside a scroll pane takes the tab's place,
			// since the page itself opens outside the program.
			if(transparentTab)
			{
				tbg = new TransparentBackground(topui);
				Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
				tbg.setPreferredSize(dim);
				JScrollPane pane = new JScrollPane();
				pane.getVerticalScrollBar().setUnitIncrement(10);
				pane.getViewport().add(tbg);
				pane.setName(uid);
				tview.addTab(this, resourceName, pane);
			}
			
			if(path != null)
			{
				if(path.startsWith("www"))
					path = "http://"+path;

				if(path.startsWith("http") || path.startsWith("file:"))
				{
					search(path, null);
					this.topui.repaint();
				}
			}
		}
	}
	
	public boolean isMTWebResurces()
	{
		return isMT;
	}
	
	public boolean isQAWebResurces()
	{
		return isQA;
	}
	
	public int getRealTimePreview()
	{
		return realTimePreview;
	}

	public void setTransparentTab(boolean ttab)
	{
		transparentTab = ttab;
	}
	
	public boolean hasTransparentTab()
	{
		return transparentTab;
	}
	
	/**
	 * True only when command starts with "System".
	 */
	public boolean hasExternalBrowser()
	{
		if(command != null)
		{
			if(command.startsWith("System"))
				return true;
		}

		return false;
	}

	public void transferToTargetSegment()
	{
		// Each script call runs in the loaded page and does nothing while no pane exists.
		if(webPane != null)
			webPane.getBrowser().executeTransferScript();
	}
	
	public void bindWebpageEditor()
	{
		if(webPane != null)
			webPane.getBrowser().executeBindScript();
	}

	public void focusTextBox()
	{
		if(webPane != null)
		{
			// The Swing host panel takes focus first so that the field focused by the script can
			// receive keys.
			webPane.getJFXPanel().requestFocusInWindow();
			webPane.getBrowser().executeFocusScript();
		}
	}

	/* Search for the key online, or run the search script of the loaded page */
	@Override
	public void search(String okey, String rep)
	{
		// Any preview mode skips searching entirely.
		if(realTimePreview != -1)
			return; //return so that no search is carried out for real time preview
			
		// Online searches run on a MySwingWorker so that building the request and loading the page
		// happen off the calling thread.
		if(canSearchOnline && !isMT)
		{
			String key = okey;
			worker = new MySwingWorker()
			{
				@Override
				public Object construct()
				{
					if(command.startsWith("System"))
						loadPageInSystemBrowser(key);
					else
					{
						/* Restore the window if it is iconified */
						JFrame jf =topui.getExtendedFrame();
						if(jf != null)
						{
							if(jf.getExtendedState() == JFrame.ICONIFIED)
							{
								// The iconified frame is restored only when a tab with this
								// resource's name exists.
								if(topui.getTabView().tabExists(resourceName))
									jf.setExtendedState(JFrame.NORMAL);
							}
						}

						find(key);

					}
					return null;
				}
				@Override
				public void finished()
				{
				}

			};
			worker.start();
			// Returns so that the page script below is not also run for the same key.
			return;
		}
						
		// Otherwise the raw, unencoded key is passed to the loaded page's own search script.
		if(webPane != null)
			webPane.getBrowser().executeSearchStript(okey);
	}

	private void loadPageInSystemBrowser(String address)
	{
		String request = address;
		if(request.startsWith("www."))
			request = "http://"+request;

		// Full http and file addresses are used as given; anything else is treated as a search
		// word.
		if(!(request.startsWith("http") || request.startsWith("file:")))
		{
			// the parts before and after the first slash are encoded separately so that the slash is preserved
			int i = request.indexOf('/'); //check to see if there is a slash in the word like 13/7/2007
			// Only the first slash survives: "13/7/2007" becomes "13" plus "7%2F2007", giving
			// "13/7%2F2007".
			if(i != -1)
			{
				String s1 = request.substring(0, i);
				String s2 = request.substring(i+1);
				try
				{
					s1 = URLEncoder.encode(s1, charset);
					s2 = URLEncoder.encode(s2, charset);					
					request = s1+"/"+s2;
				}
				catch(UnsupportedEncodingException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				try
				{
					request =  URLEncoder.encode(request, charset);
				}
				catch(UnsupportedEncodingException ex)
				{
					ex.printStackTrace();
				}
			}
			// Encoding has already turned spaces into "+", so "red car" becomes prefix + "red+car"
			// + suffix.
			request = prefix+request+suffix;

			if(request.indexOf("|") != -1) //escape the pipe character
				request =  request.replace("|", "%7C");
		}
		
		if(extCommand != null && extCommand.length > 0)
		{
			// cmd treats "&" as a command separator, so on Windows, when the external command
			// starts with "cmd", each "&" is escaped as "^&".
			if(request.indexOf("&") != -1)
			{
				String os = System.getProperty("os.name");
				if(os.startsWith("Windows"))
				{
					String s = extCommand[0];
					if(s.startsWith("cmd"))
						request = request.replaceAll("&", "^&");
				}
			}
			
			// The request replaces the last argument of the shared array, so each call reuses it.
			extCommand[extCommand.length-1] = request;
			try
			{
				Runtime.getRuntime().exec(extCommand);
			}
			catch(IOException io)
			{
				JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FAILED TO OPEN EXTERNAL BROWSER."), null, JOptionPane.ERROR_MESSAGE);				
			}
		}
		else
		{
			try
			{
				// The desktop handle is fetched once and then kept for later calls.
				if(desktop == null)
					desktop = Desktop.getDesktop();
					
				desktop.browse(new URI(request));
			}
			catch(URISyntaxException ex)
			{
				ex.printStackTrace();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/* Search for word in the search panel.
	 */
	private void find(String key)
	{
		key = key.trim();
		String request;
		if(key.startsWith("www."))
			request = "http://"+key;
		else
			request = key;

		if(!(request.startsWith("http") || request.startsWith("file:")))
		{
			// the parts before and after the first slash are encoded separately so that the slash is preserved
			int i = request.indexOf('/'); //check to see if there is a slash in the word like 13/7/2007
			if(i != -1)
			{
				String s1 = request.substring(0, i);
				String s2 = request.substring(i+1);
				try
				{
					s1 = URLEncoder.encode(s1, charset);
					s2 = URLEncoder.encode(s2, charset);					
					request = s1+"/"+s2;
				}
				catch(UnsupportedEncodingException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				try
				{
					request =  URLEncoder.encode(request, charset);
				}
				catch(UnsupportedEncodingException ex)
				{
					ex.printStackTrace();
				}
			}

			// A prefix without '?' that ends in '/' takes the word as a path segment, so "red car"
			// encoded as "red+car" becomes "red%20car"; a literal plus was already encoded as
			// "%2B" and is left alone.
			if(prefix != null && prefix.length() > 0 && prefix.indexOf('?') == -1)
			{
				if(prefix.charAt(prefix.length()-1) == '/') //address that takes the word as a path
				{
					/* convert the plus separator to %20 */
					request =  request.replace("+", "%20"); //replace the plus between words with %20
				}
			}

			request = prefix+request+suffix;

			if(request.indexOf("|") != -1) //escape the pipe character
				request =  request.replace("|", "%7C");
			
			// POST searches go through the manual fetch below; every GET search and every full
			// address is loaded directly by the pane.
			if(postMethod)
				start = false;
			else			
				start = true;
		}
		else
			start = true;

		BufferedReader in = null;

		try
		{
			// loadPage passes the URL to the pane and clears the status bar.
			if(start)
				loadPage(request);
			else
			{
				String post = null;
				if(postMethod)//check to see if default search is using post method
				{
					// Everything after the last '?' becomes the POST body, e.g. "a?q=x" is sent to
					// "a" with body "q=x".
					int index = request.lastIndexOf("?");
					if(index != -1)
					{
						post = request.substring(index+1);
						request = request.substring(0, index);
					}
				}

				url = new URL(request);
				running= true;
				StringBuilder line = new StringBuilder();
				in = getBufferedReader(url, post);
				String eline;

				// Reading stops at the end of the stream or as soon as running is cleared.
				while(((eline = in.readLine()) != null) && running)
				{
					line.append(eline);
					line.append("\n");
				}

				String htmlText = line.toString();
				if(start)
				{
					StringBuilder sb = new StringBuilder();
					sb.append("<html><body><head> <base href=\""); //insert a base tag so that css and images can be loaded
					sb.append(request);
					sb.append("\" target=\"_blank\" /> </head>"); // the target is set so that links open in a new window
					sb.append(htmlText);
					sb.append(tableEnd);
					webPane.getBrowser().loadHTML(sb.toString());
				}
				else
					webPane.getBrowser().loadHTML(htmlText);
			}
		}
		catch(Exception er)
		{
			// Any failure in loading, fetching or parsing is logged and reported on the status bar
			// as an unavailable page.
			er.printStackTrace();
			statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PAGE UNAVAILABLE"));
		}
		finally //always close the connection
		{
			// Runs on success and on failure; closeConnection skips a null reader, such as after a
			// direct load.
			closeConnection(in);
		}
	}
	
	public void loadPage(String address)
	{
		webPane.load(address);
		// Clears any earlier message, such as the unavailable-page text set by find.
		statusBar.setText("");
	}	
	/**
	 * Both find helpers pass the text and direction straight to the pane and need it to exist.
	 */
	public void findAndFrame(String s, boolean back )
	{		
		webPane.findAndFrame(s, back);
	}
	public void findInPage(String s, boolean back )
	{		
		webPane.findInPage(s, back);
	}
	
	private  void closeConnection(BufferedReader in)
	{
		try
		{
			if(in != null)
				in.close();
		}
		catch(Exception ex)
		{						
			// A failure to close is only reported on the status bar and is not rethrown.
			statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNABLE TO CLOSE THE CONNECTION"));						
		}
	}

	private void next() //only supported for html tab
	{
		if(webPane != null)
			webPane.goForward();
	}

	private void previous() //only supported for html tab
	{
		if(webPane != null)
			webPane.goBack();
	}

	@Override
	public void stopSearch()
	{
		// Stops the page load, ends the read loop in find and interrupts any running worker, in
		// that order.
		if(webPane != null)
				webPane.getBrowser().stopPage();
			
		running = false;
		if(worker != null)
			worker.interrupt();
	}

	/* Create a floating frame for the page */
	private void createFrame(String name)
	{
		// Addresses that are not http or file open an empty browser, and with a preview mode it
		// shows the preview site links instead.
		if(path != null)
		{
			if(path.startsWith("www"))
				path = "http://"+path;

			if(path.startsWith("http") || path.startsWith("file:"))
				webPane = new WebPane(new Browser(path));
			else //maybe the file path has been used for html
			{
				webPane = new WebPane(new Browser());
				if(realTimePreview != -1) //for instance document preview
					showOnlineDocumentPreviewSites();				
			}
		}
		else
			webPane = new WebPane(new Browser());
				
		int[] dim = null;

		// Only this frame name gets a fixed four-entry size array; every other name passes null.
		if(name.equals("ProZ.com - Authorization"))
		{
			dim = new int[4];
			dim[0] = -1; dim[1] = -1; dim[2] = 800; dim[3] = 400;
		}
		
		topui.floatComponent(webPane, name, dim);
		// A floating frame is not a tab, so closeResource will not try to remove one for it.
		setTransparentTab(false);		
		browsers++;
	}

	private void createHTMLTab()
	{
		if(path != null)
		{
			if(path.startsWith("www"))
				path = "http://"+path;

			if(path.startsWith("http") || path.startsWith("file:"))
				webPane = new WebPane(new Browser(path));
			else //maybe the file path has been used for html
			{
				webPane = new WebPane(new Browser());
				if(realTimePreview != -1) //for instance document preview
					showOnlineDocumentPreviewSites();
			}
		}
		else
			webPane = new WebPane(new Browser());
		
		if(blockJavaScript)		
			webPane.getBrowser().blockJavaScript(blockJavaScript);

		// The uid name lets tview.removeTab find this pane when the resource closes.
		webPane.setName(uid);
		tview.addTab(this, resourceName, webPane);
		// browsers counts open built-in browser tabs and frames. closeResource decrements it only when it
		// disposes of the pane.
		browsers++;
	}

	private void pageOpen()
	{
		// The JavaFX chooser must run on the FX thread, so it is opened through runLater, and the
		// chosen file is handed back to the Swing thread because search and the resource view are
		// Swing code.
		if(AppPreferences.isJavaFXReady())
		{
			Platform.runLater(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						FileChooser fileChooser = new FileChooser();
						fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN PAGE"));
						final File file = fileChooser.showOpenDialog(null);
						if(file != null)
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										// Remembers the chosen folder as the program's file
										// directory.
										AppPreferences.fileDirectory = file.getParent();
										// The file URL starts with "file:", so find loads it
										// directly without prefix or encoding.
										String path = file.toURI().toURL().toExternalForm();
										rview.setSearchBoxText(path);				
										search(path, null);
										topui.repaint();
									}
									catch(MalformedURLException ex)
									{
										ex.printStackTrace();
									}
								}
							});
						}
					}
					catch(Exception ex)
					{
						// Any chooser error is shown in a dialog on the Swing thread.
						final String s = ex.getMessage();
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								JOptionPane.showMessageDialog(topui, s);
							}
						});
					}
				}
			});
		}
		else //fallback
		{
			JFileChooser jFileChooser = new JFileChooser();
			jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN PAGE"));
			// 0 is JFileChooser.APPROVE_OPTION, returned when the user picks a file.
			if((0 == jFileChooser.showOpenDialog(topui)))
			{
				try
				{
					File file = jFileChooser.getSelectedFile();
					AppPreferences.fileDirectory = file.getParent();
					String path = file.toURI().toURL().toExternalForm();
					rview.setSearchBoxText(path);
					search(path, null);
					topui.repaint();
				}
				catch(MalformedURLException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void newResource(){} //not used for this kind of resource
	@Override
	public void openResource() //only for the built-in browser
	{
		pageOpen();
	}
	@Override
	public void saveResource(){} //not used for this kind of resource
	@Override
	public void saveAsResource(){} //not used for this kind of resource

	@Override
	public void closeResource()
	{
		// Stops any read loop and worker before the resource is unregistered.
		running = false;
		if(worker != null)
			worker.interrupt();

		// Resources loaded from an info file are removed by that path from the loader list, the
		// project references and the last session.
		if(infopath != null)
		{
			List loader = topui.getResourceLoader().getResourceLoaderList();
			loader.remove(infopath);
			topui.getProjectView().removeReference(infopath);
			topui.getResourceLoader().removeLastSessionResource(infopath);
		}
		else //remove the reference of a resource without info path
		{
			if(realTimePreview == 0)
			{
				List loader = topui.getResourceLoader().getResourceLoaderList();
				loader.remove(path);
				topui.getProjectView().removeReference(path);
			}
		}

		if(tbg != null)
		{
			TransparentBackgroundListener tbgl = topui.getTransparentBackgroundListener();
			if(tbgl != null)
				tbgl.removeBackgroundComp(tbg);
		}
		
		topui.getResourceView().removeWebResource(this);
		
		// The tab is removed only for a transparent tab when another browser exists, the FX
		// implicit-exit flag is set or a placeholder background was made.
		if((browsers > 1 || FX.canImplicitExitSet || tbg != null) && hasTransparentTab())
		{
			tview.removeTab(uid, resourceName);
			// With the sws preference on, closing a system-browser tab also removes every web
			// resource without a transparent tab.
			if(AppPreferences.sws)
			{
				if(tbg != null)
					closeExternalWebResources();
			}
		}

		if(webPane != null)
		{
			// With browsers at 1 and the flag unset the last pane is kept and the counter stays at
			// 1.
			if(browsers > 1 || FX.canImplicitExitSet)
			{
				webPane.disposeComponent();
				browsers--;
			}
		}
	}

	@Override
	public void nextResource()
	{
		next();
	}

	@Override
	public void previousResource()
	{
		previous();
	}

	@Override
	public void plusResource()
	{
		// Zooming assumes a pane exists; in system mode none is created.
		webPane.zoomUp();
	}

	@Override
	public void minusResource()
	{
		webPane.zoomDown();
	}

	@Override
	public String getInfoPath(){return infopath;}

	@Override
	public String getLocation(){return resourceName;}

	public String getResourceAddress(){return path;}

	/**
	 * Builds a fixed page with two preview-site links and a hint, its font sizes derived from the
	 * UI HTML size plus 4 and plus 2.
	 */
	private void showOnlineDocumentPreviewSites()
	{
		/* Show links to online document preview sites */
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append(HTMLFormat.styles);
		sb.append("<body bgcolor=#494949>");
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<table align=center WIDTH=66% CELLSPACING=4 CELLPADDING=4>");
		sb.append("<tr>");
		sb.append("<td align=center width=50% style=\"color:black; background-color:#455A64;border-style:outset;border-width: 1px;border-color:white\">");
		sb.append("<a href=\"https://office.live.com\"><p style=color:white;font-size:").append(AppPreferences.UIFontSizeHTML+4).append(">Preview via Office Live").append("</p>");
		sb.append("</td>");
		sb.append("<td align=center width=50% style=\"color:black; background-color:#455A64;border-style:outset; border-width: 1px;border-color:white\">");
		sb.append("<a href=\"https://www.dropbox.com/home\"><p style=color:white;font-size:").append(AppPreferences.UIFontSizeHTML+4).append(">Preview via Dropbox").append("</p>");
		sb.append("</td>");
		sb.append("</tr>");
		sb.append("<tr>");
		sb.append("<td align=center colspan=2>");
		sb.append("<p style=color:white;font-size:").append(AppPreferences.UIFontSizeHTML+2).append(">").append("or enter your website address in the search field above.").append("</p>");
		sb.append("</td>");
		sb.append("</tr>");
		sb.append("</table>");
		sb.append("</body></html>");		
		webPane.getBrowser().loadHTML(sb.toString());
	}
	
	protected BufferedReader getBufferedReader(URL page, String post)throws IOException
	{
		URLConnection conn = page.openConnection();
		// Sends a browser-like User-Agent header with every request.
		conn.setRequestProperty("User-Agent","Mozilla 5.0");
		conn.setDoOutput(true);
		// The POST body is written before the response code or stream is read, because reading the
		// response sends the request.
		if(post != null)
		{
			OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
			out.write(post);
			out.close();
		}
		if(conn instanceof HttpURLConnection)
		{
			HttpURLConnection hconn = (HttpURLConnection)conn;
			// Redirects are followed by hand: a 3xx Location starting with "http" is used as
			// given, any other is resolved against the current URL, and the call repeats with the
			// same body.
			hconn.setInstanceFollowRedirects(false);
			int response = hconn.getResponseCode();
			boolean redirect =(response >= 300 && response <= 399);
			if(redirect)
			{
				String loc = conn.getHeaderField("Location");
				if(loc.startsWith("http", 0))
					page = new URL(loc);
				else
					page = new URL(page, loc);

				return getBufferedReader(page, post);
			}
		}

		// The Content-Encoding header value, or charset when it is absent, names the decoder for
		// the reader.
		String enc = conn.getContentEncoding();
		if(enc == null)
			enc = charset;

		InputStream in = conn.getInputStream();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, enc));
		return r;
	}

	/* Close webresources that does not have transparent tabs */
	private void closeExternalWebResources()
	{
		// Removes through the iterator from the list that getWebResources returns; items that are
		// not WebResourceFX are kept.
		List list = topui.getResourceView().getWebResources();
		if(list != null)
		{
			Iterator it = list.iterator();
			while(it.hasNext())
			{
				Object object  = it.next();
				if(object instanceof WebResourceFX)
				{
					WebResourceFX wr = (WebResourceFX)object;
					if(!wr.hasTransparentTab())
						it.remove();
				}
			}
		}
	}
}
