/*
 * Registers About, Preferences and Quit handlers on the shared java.awt.Desktop, so these system
 * menu actions call into the main window. Desktop.getDesktop throws when the platform has no
 * desktop support, so the constructor only completes where that support exists.
 */
package translator;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * Redirects the desktop about, preferences and quit events to the {@link MainView}.
 */
public class OSXEventsHandler2 {

    private MainView topui;

    public OSXEventsHandler2(MainView ui) {

        topui = ui;
        Desktop desktop = Desktop.getDesktop();

        desktop.setAboutHandler(new AboutHandler() {

            @Override
            public void handleAbout(AboutEvent be) {
                topui.showAbout();
            }
        });

        desktop.setPreferencesHandler(new PreferencesHandler()  {

            @Override
            public void handlePreferences(PreferencesEvent pe) {
                // The options dialog opens with a null first argument and 0 as the second.
                topui.showOptions(null, 0);
            }
        });

        desktop.setQuitHandler(new QuitHandler() {

            @Override
            public void handleQuitRequestWith(QuitEvent qe, QuitResponse qr) {
                // The window's exit routine runs before performQuit, which then tells the platform
                // the quit may go ahead.
                topui.exitApplication();
                qr.performQuit();
            }
        });

    }
}
