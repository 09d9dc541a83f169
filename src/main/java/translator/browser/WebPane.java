/*
 * Wraps a JavaFX web browser in a Swing panel so Swing screens can show web pages. The constructor
 * takes the browser's history and registers its handlers at once. The JavaFX scene holding the web
 * view is built later on the JavaFX application thread, while the JFXPanel is added to the Swing
 * layout straight away and stays empty until that scene is set. Loading, search and framing calls
 * pass through to the browser, and zoom and focus changes are posted to the JavaFX thread.
 */
package translator.browser;

import java.awt.BorderLayout;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import translator.AppPreferences;

/**
 * Swing panel embedding a JavaFX web browser
 * 
 */
public class WebPane extends JPanel {

	private final Browser browser;
	private final JFXPanel jfxPanel = new JFXPanel();
	private History history;

	public WebPane() {
		this(new Browser());
	}

	public WebPane(final String url) {
		this(new Browser(url));
	}
	
	/**
	 * Every other constructor ends here, and the browser is fixed for the panel's life.
	 */
	public WebPane(final Browser browser) {
		super(new BorderLayout());
		this.browser=browser;
		history=browser.getHistory();
		initBrowserHandlers();		
		// The scene and web view must be built on the JavaFX thread, so this work is queued rather
		// than done inside the constructor.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				BorderPane borderPane = new BorderPane();
				Scene scene = new Scene(borderPane);
				borderPane.setCenter(getBrowser().getWebView());
				jfxPanel.setScene(scene);
				// A scale of 1 is the web view's default, so the call is skipped in that case.
				if (AppPreferences.fontScaleWebsites!=1f) {
					browser.getWebView().setFontScale(AppPreferences.fontScaleWebsites);
				}
			}
		});
		add("Center", jfxPanel);
	}

	public void load(final String url) {
		getBrowser().load(url);
	}

	public void findAndFrame(String name, boolean cornerFirst) {
		getBrowser().findAndFrame(name,cornerFirst);
	}
	
	public void findInPage(String t, boolean fresh) {
		getBrowser().findInPage(t,fresh);
	}
	
	public Browser getBrowser() {
		return browser;
	}
	
	public JFXPanel getJFXPanel() {
		return jfxPanel;
	}
	
	public void disposeComponent() {//removes the browser handlers and detaches the scene
		Platform.runLater(new Runnable() {
			@Override
			public void run() {					
				getBrowser().removeAllHandlers();
				jfxPanel.setScene(null);
			}
		});
	}
	
	/**
	 * Steps back through the history taken from this browser, and goForward passes 1 instead of
	 * -1.
	 */
	void goBack() {
		history.set(-1);
	}

	void goForward() {
		history.set(1);
	}
	
	/**
	 * Each call adds 0.1 to the current font scale, so 1.0 becomes 1.1, and zoomDown subtracts the
	 * same step.
	 */
	void zoomUp() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				double fontScale=browser.getWebView().getFontScale();
				browser.getWebView().setFontScale(fontScale+0.1);
			}
		});
	}
	
	public void takeFocus() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				browser.getWebView().requestFocus();
			}		
		});		
	}
	
	void zoomDown() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				double fontScale=browser.getWebView().getFontScale();
				browser.getWebView().setFontScale(fontScale-0.1);
			}
		});
	}

	private void initBrowserHandlers() {
		// Both error callbacks show the same dialog: the page location plus the error message, or
		// "Unexpected error." when no throwable is given.
		getBrowser().setErrorHandler(new Callback.EDT<Throwable>(){
			@Override protected void callImpl(Throwable value) {
				JOptionPane.showMessageDialog(
						WebPane.this,
						(value!=null ? getBrowser().getLocation() + "\n" + value.getMessage() : getBrowser().getLocation() + 
								"\nUnexpected error."),
							"Loading error...",
							JOptionPane.ERROR_MESSAGE
					);
			}

			@Override protected void callImplHTML(Throwable value) {
				JOptionPane.showMessageDialog(
						WebPane.this,
						(value!=null ? getBrowser().getLocation() + "\n" + value.getMessage() : getBrowser().getLocation() + 
								"\nUnexpected error."),
							"Loading error...",
							JOptionPane.ERROR_MESSAGE
					);
			}
		});
		// Status and title updates are accepted but ignored.
		getBrowser().setStatusHandler(new Callback.EDT<String>(){
			@Override protected void callImpl(String value) {
			}

			@Override protected void callImplHTML(String value) {
			}
		});
		getBrowser().addTitleChangeListener(new Callback.EDT<String>(){
			@Override protected void callImpl(String value) {
			}

			@Override protected void callImplHTML(String value) {
			}
		});
	}
}
