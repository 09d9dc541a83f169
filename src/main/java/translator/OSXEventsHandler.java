/*
 * Sends the macOS application menu's About, Preferences and Quit actions to the main window. The
 * constructor registers one handler for each on the shared com.apple.eawt Application, and each
 * handler keeps using the stored window.
 */
package translator;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

/**
 * Redirects Mac OS X events to the {@link MainView}.
 */
public class OSXEventsHandler {


    private MainView topui;

    public OSXEventsHandler(MainView ui) {
        topui = ui;

        Application macApplication = Application.getApplication();

        macApplication.setAboutHandler(new AboutHandler() {

            public void handleAbout(AppEvent.AboutEvent evt) {
                topui.showAbout();
            }
        });

        macApplication.setPreferencesHandler(new PreferencesHandler() {

            public void handlePreferences(AppEvent.PreferencesEvent evt) {
                // The options dialog opens with a null first argument and 0 as the second.
                topui.showOptions(null, 0);
            }
        });

        macApplication.setQuitHandler(new QuitHandler() {

            public void handleQuitRequestWith(AppEvent.QuitEvent quitEvent,
                    QuitResponse quitResponse) {
                // The window's exit routine runs first; only then does performQuit let the
                // platform continue the quit.
                topui.exitApplication();
                quitResponse.performQuit();
            }
        });

    }
}
