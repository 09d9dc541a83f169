package translator;

import java.lang.reflect.Method;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * Routes the Quit, About and Preferences items of the macOS application menu to methods of the
 * main view, through the older com.apple.eawt listener interface. Each setter registers one
 * listener; the handler method takes no arguments and is called on the main view.
 */
public class OSXAdapter extends ApplicationAdapter {

    private static final int QUIT = 0;
    private static final int ABOUT = 1;
    private static final int PREFERENCES = 2;

    /**
     * Every registered listener receives every event, so each adapter answers only for the one
     * menu item held in kind.
     */
    private final int kind;
    private final MainView target;
    private final Method handler;

    private OSXAdapter(int kind, MainView target, Method handler) {
        this.kind = kind;
        this.target = target;
        this.handler = handler;
    }

    public static void setQuitHandler(MainView target, Method handler) {
        Application.getApplication().addApplicationListener(new OSXAdapter(QUIT, target, handler));
    }

    public static void setAboutHandler(MainView target, Method handler) {
        Application app = Application.getApplication();
        // The About and Preferences items are switched on before their listener is added; the Quit
        // item is not switched on here.
        app.setEnabledAboutMenu(true);
        app.addApplicationListener(new OSXAdapter(ABOUT, target, handler));
    }

    public static void setPreferencesHandler(MainView target, Method handler) {
        Application app = Application.getApplication();
        app.setEnabledPreferencesMenu(true);
        app.addApplicationListener(new OSXAdapter(PREFERENCES, target, handler));
    }

    @Override
    public void handleQuit(ApplicationEvent event) {
        if (kind == QUIT) {
            callHandler(event);
        }
    }

    @Override
    public void handleAbout(ApplicationEvent event) {
        if (kind == ABOUT) {
            callHandler(event);
        }
    }

    @Override
    public void handlePreferences(ApplicationEvent event) {
        if (kind == PREFERENCES) {
            callHandler(event);
        }
    }

    /**
     * Calls the handler; the event counts as handled (for Quit: the application may quit) when the
     * call succeeds.
     */
    private void callHandler(ApplicationEvent event) {
        try {
            // Lets the handler be a method that is not public.
            handler.setAccessible(true);
            // A null argument array calls the handler with no arguments; a handler that takes
            // parameters fails here and is reported.
            handler.invoke(target, (Object[]) null);
            event.setHandled(true);
        } catch (Exception ex) {
            // On failure the event is left unhandled.
            System.err.println("OSXAdapter could not call " + handler.getName() + ": " + ex);
        }
    }
}
