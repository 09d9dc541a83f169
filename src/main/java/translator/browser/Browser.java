/*
 * Wraps a JavaFX WebView and its WebEngine, building both on the FX application thread and
 * exposing page loading, in-page find, page scripts and listener registration. URL and HTML loads
 * go through the inherited Callback.FX call and callHTML, so engine.load and loadContent run on
 * the FX thread. Listeners installed by initHistory turn each navigation into a pending Entry on
 * the location change, title it on title changes, and commit it to History when the new document
 * arrives. They also react there to TM-Town and ProZ authorization pages. Text selected by a mouse
 * drag is handed to the Swing main view.
 */
package translator.browser;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import translator.MainClass;
import translator.Placeables;
import translator.web.Proz;
import translator.web.TMTown;

/**
 * FX内置浏览器，负责加载HTML网页
 */
public class Browser extends Callback.FX<String> {

    /**
     * Built on the FX thread by the constructor; null if the creating task threw, since
     * Helpers.doTask then returns null.
     */
    private final WebView view;
    /**
     * Assigned inside the creating FX task, so it is already set when the constructor goes on to
     * initHistory.
     */
    private WebEngine engine;
    /**
     * Stays null for the htmlDialog constructor, which never creates it.
     */
    private History history;
    /**
     * Pending entry for a navigation in progress: created on a location change, titled by title
     * changes, then committed to history and reset to null when the new document appears.
     */
    private Entry entry;

    /**
     * Listeners added through the add...Listener methods, kept so removeAllHandlers can detach
     * them; the history listeners from initHistory are not stored here.
     */
    private List<ChangeListener<String>> titleChangeListeners = new ArrayList<ChangeListener<String>>();
    private List<ChangeListener<String>> locationChangeListeners = new ArrayList<ChangeListener<String>>();
    private List<ChangeListener<Number>> progressChangeListeners = new ArrayList<ChangeListener<Number>>();
    private List<ChangeListener<Boolean>> runningChangeListeners = new ArrayList<ChangeListener<Boolean>>();
    private List<ChangeListener<Document>> documentChangeListeners = new ArrayList<ChangeListener<Document>>();
    /**
     * Most recently registered error listener, the one setErrorHandler(null) removes.
     */
    private ChangeListener<Throwable> errorListener = null;

    /**
     * Shared by every Browser; the first default constructor that finds it null creates it and
     * installs it as the JVM-wide cookie handler.
     */
    private static PersistentCookieStore cookieStore;

    /**
     * Field initializers run before the default constructor's body reads this, so that check sees
     * true for each new instance.
     */
    boolean persistentCookieStore = true;

    /**
     * Set only by the location listener, so it stays null until a page location is known, and
     * always for the htmlDialog instance; the execute...Script methods do nothing while it is
     * null.
     */
    private URI currentURI;
    /**
     * Set by the drag handler and consumed by the release handler.
     */
    private boolean dragStarted = false;
    /**
     * When true, the location listener turns JavaScript off at the next location that has a host.
     */
    private boolean blockJavaScript = false;

    /**
     * 构造函数，创建FX引擎，初始化浏览历史记录，设置鼠标监听事件
     */
    public Browser() {
        // The WebView must be created on the FX thread; doTask runs this there and blocks until
        // the view, engine and history exist.
        view = Helpers.doTask(new Callable<WebView>() {
            @Override
            public WebView call() throws Exception {
                final WebView webView = new WebView();
                webView.setOnMouseDragged(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouse) {
                        // The flag is set whenever a drag event sees an empty selection, which is
                        // the case at the start of a fresh text-selection drag; later drag events
                        // with text selected leave it set.
                        String selection = (String) webView.getEngine().executeScript("window.getSelection().toString()");
                        if (selection == null || selection.length() == 0) {
                            dragStarted = true;
                        }
                    }
                });
                webView.setOnMouseReleased(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouse) {
                        // Holding the shortcut key disarms the grab without sending anything.
                        boolean ctrl = mouse.isShortcutDown();
                        if (!ctrl) {
                            // Grabs only after a real primary-button drag; isStillSincePress
                            // filters out plain clicks.
                            if (!mouse.isStillSincePress() && dragStarted && mouse.getButton() == MouseButton.PRIMARY) {
                                dragStarted = false;
                                String selection = (String) webView.getEngine().executeScript("window.getSelection().toString()");
                                if (selection != null && selection.length() > 0) {
                                    // The target view is a Swing component, so the unmasked
                                    // selection is passed on the event dispatch thread rather than
                                    // the FX thread that read it.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            String selection1 = Placeables.unmaskTarget(selection);
                                            MainClass.getMainView().getTargetView().grabSelection(selection1);
                                        }
                                    });
                                }
                            }
                        } else dragStarted = false;
                    }
                });
                engine = webView.getEngine();
                history = new History(engine);
                return webView;
            }
        });
        // initHistory needs engine and history, which the task above has assigned by this point.
        initHistory();
        // The web views keep their cookies between runs in the one persistent store.
        if (persistentCookieStore && cookieStore == null) {
            // ACCEPT_ORIGINAL_SERVER accepts only cookies coming from the server that sent them.
            cookieStore = new PersistentCookieStore();
            java.net.CookieHandler.setDefault(new java.net.CookieManager(cookieStore, java.net.CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
    }

    /**
     * Delegates to the default constructor first, so history tracking and cookie handling are
     * ready before the first load.
     */
    public Browser(String url) {
        this();
        load(url);
    }

    /**
     * Creates a bare WebView without history tracking or mouse handlers.
     */
    public Browser(boolean htmlDialog) {
        // initHistory is not called here, so currentURI and history stay null: getHistory returns
        // null and the execute...Script methods do nothing.
        view = Helpers.doTask(new Callable<WebView>() {
            @Override
            public WebView call() throws Exception {
                final WebView webView = new WebView();

                engine = webView.getEngine();

                return webView;
            }
        });
    }

    public WebView getWebView() {
        return view;
    }

    /**
     * Trims the markup and ignores null or blank input; otherwise callHTML passes it to
     * engine.loadContent on the FX thread, returning at once when called from another thread.
     */
    public void loadHTML(String html) {
        if (html != null) {
            html = html.trim();

            if (html.isEmpty()) {
                return;
            }
            callHTML(html);
        }
    }

    /**
     * 加载URL
     * @param url 网址
     */
    public void load(String url) {

        if (url != null) {
            url = url.trim();

            if (url.isEmpty()) {
                return;
            }

            URL resolved = toURL(url);

            if (resolved == null) {
                resolved = toURL("http://" + url);
            }

            if (resolved != null) {
                // call runs engine.load on the FX thread, queued when invoked from elsewhere, so
                // this can return before loading starts.
                call(resolved.toExternalForm());
            }
        }
    }

    /**
     * url string to URL, or null if malformed
     */
    private static URL toURL(String url) {
        try {
            return new URL(url);
        }
        catch (MalformedURLException exception) {
            return null;
        }
    }

    /**
     * 执行聚焦脚本
     */
    public void executeFocusScript() {
        // Skipped until a page location is known; the script runs later on the FX thread, so this
        // returns before it does.
        if (currentURI != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    JScriptSearchExecutor.executeFocusJScript(engine);
                }
            });
        }
    }

    /**
     * 执行脚本代码以执行搜索
     * @param word 关键词
     */
    public void executeSearchStript(final String word) {
        // Same guard and deferral as executeFocusScript.
        if (currentURI != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    JScriptSearchExecutor.executeSearchJScript(currentURI, word, engine);
                }
            });
        }
    }

    /**
     * 执行脚本代码以绑定可编辑元素。
     */
    public void executeBindScript() {
        if (currentURI != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    JScriptEditorsBinder.executeBindJScript(currentURI, engine);
                }
            });
        }
    }

    /**
     * 执行脚本代码以停止绑定可编辑元素。
     */
    public static void stopBindScript() {
        // Unlike the instance script methods, this has no currentURI check and needs no Browser
        // instance.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                JScriptEditorsBinder.stopBinding();
            }
        });
    }

    /**
     * 执行脚本代码以转移译文
     */
    public  void executeTransferScript() {
        // Same guard and deferral as executeFocusScript.
        if (currentURI != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    JScriptEditorsBinder.executeTransferJScript(currentURI, engine);
                }
            });
        }
    }

    /**
     * 是否阻止JavaScript脚本。
     * @param block 为true时阻止
     */
    public void blockJavaScript(boolean block) {
        // Takes effect only at the next location change with a host; this class never switches
        // JavaScript back on when the flag is cleared.
        blockJavaScript = block;
    }

    /**
     * 在页面中查找关键词。
     * @param text 关键词
     * @param back 是否向后搜索
     */
    public void findAndFrame(final String text, final boolean back) {
        // Runs the find later on the FX thread, so this returns at once.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String script;
                if (!back) {
                    // In window.find's argument order only the third, backwards, differs between
                    // branches; the search is case-insensitive, does not wrap, searches in frames
                    // and shows no dialog.
                    script = "window.find('" + escapeScriptString(text) + "',false,false,false,false,true,false);";
                } else {
                    script = "window.find('" + escapeScriptString(text) + "',false,true,false,false,true,false);";
                }
                engine.executeScript(script);
            }
        });
    }

    /**
     * 在页面中搜索文本
     * @param text 搜索文本
     * @param back 是否向后搜索
     */
    public void findInPage(final String text, final boolean back) {

        // Builds the same two scripts as findAndFrame.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String script;
                if (!back) {
                    script = "window.find('" + escapeScriptString(text) + "',false,false,false,false,true,false);";
                }
                else {
                    script = "window.find('" + escapeScriptString(text) + "',false,true,false,false,true,false);";
                }
                engine.executeScript(script);
            }
        });
    }

    /**
     * Escapes text for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeScriptString(String text) {
        // A null stays null and then appears as the text null once concatenated into a script.
        if (text == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled; for example a'b\c becomes a\'b\\c.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void stopPage() {
        // doAction blocks until the cancel has run on the FX thread.
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                engine.getLoadWorker().cancel();
            }
        });
    }

    public void reloadPage() {
        // Blocks until the reload has been started on the FX thread.
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                engine.reload();
            }
        });
    }

    /**
     * 初始化浏览历史记录
     */
    private void initHistory() {
        // Registers these three listeners once; they are not put in the removable lists, so
        // removeAllHandlers leaves history tracking in place.
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                engine.locationProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
                        // A null location is ignored. Otherwise it replaces currentURI and starts
                        // a new pending entry, discarding any earlier pending entry that never got
                        // a document.
                        if (newValue != null) {
                            URI uri = URI.create(newValue);
                            currentURI = uri;
                            String host = uri.getHost();
                            // Only locations with a host are affected, so host-less locations keep
                            // the current script setting.
                            if (host != null && blockJavaScript && engine.isJavaScriptEnabled()) {
                                engine.setJavaScriptEnabled(false);
                            }
                            entry = new Entry(newValue);
                        }
                    }
                });
                engine.titleProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> ov,
                                        String oldValue, String newValue) {
                        // Before the document arrives the title belongs to the pending entry;
                        // afterwards a title change updates the current history entry instead.
                        if (entry != null) {
                            entry.setTitle(newValue);
                        }
                        else {
                            history.update(newValue);
                        }
                    }
                });
                engine.documentProperty().addListener(new ChangeListener<Document>() {
                    @Override
                    public void changed(ObservableValue<? extends Document> ov,
                                        Document oldValue, Document newValue) {
                        // Commits only when a navigation is pending, so a document change without
                        // a preceding location change leaves history alone.
                        if (null != newValue && entry != null) {

                            // While the TM-Town linking flag is set, each loaded page is checked
                            // against the redirect and account URLs.
                            if (TMTown.TMTownLinking) {
                                // Copied to a local because entry is reset to null below, before
                                // the Swing task runs.
                                final String location = entry.getLocation();
                                if (location.startsWith(TMTown.redirectURL)) {
                                    System.out.println("link");
                                    // Cleared so that only the first page matching the redirect is
                                    // exchanged.
                                    TMTown.TMTownLinking = false;
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            // closeFloatingFrame reports whether a floating frame
                                            // was closed; if none was, the tab with that title is
                                            // removed instead.
                                            boolean b = MainClass.getMainView().closeFloatingFrame("TM-Town - Authorization");
                                            if (!b) MainClass.getMainView().getTabView().removeTab("TM-Town - Authorization");
                                            TMTown tmtown = MainClass.getMainView().getResourceView().getTMTownService();
                                            MainClass.getMainView().getTabView().selectResourceTab(tmtown);
                                            // The full redirect location is handed to the service
                                            // for the token exchange.
                                            tmtown.exchangeAuthorizationForToken(location);
                                        }
                                    });
                                } else if (location.startsWith(TMTown.accountURL)) {
                                    System.out.println("authorize");
                                    // The linking flag stays set on this branch, so the later
                                    // redirect is still caught; the authorization request page is
                                    // prepared again under the same title.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean b = MainClass.getMainView().closeFloatingFrame("TM-Town - Authorization");
                                            // The fourth argument follows whether the old page had
                                            // been a floating frame.
                                            if (b)
                                                MainClass.getMainView().getResourceLoader().prepareWebResource(TMTown.authorizationRequest, "TM-Town - Authorization", false, true, -1);
                                            else {
                                                MainClass.getMainView().getTabView().removeTab("TM-Town - Authorization");
                                                MainClass.getMainView().getResourceLoader().prepareWebResource(TMTown.authorizationRequest, "TM-Town - Authorization", false, false, -1);
                                            }
                                        }
                                    });
                                }
                            } else if (Proz.ProzLinking) {
                                // For ProZ only the redirect is handled; other pages during
                                // linking are committed normally.
                                if (entry.getLocation().startsWith(Proz.redirectURL)) {
                                    System.out.println("link");
                                    Proz.ProzLinking = false;
                                    // Captured before entry is reset below, since the Swing task
                                    // runs later.
                                    final String location = entry.getLocation();
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean b = MainClass.getMainView().closeFloatingFrame("ProZ.com - Authorization");
                                            if (!b)
                                                MainClass.getMainView().getTabView().removeTab("ProZ.com - Authorization");
                                            Proz proz = MainClass.getMainView().getResourceView().getProzService();
                                            MainClass.getMainView().getTabView().selectResourceTab(proz);
                                            proz.exchangeAuthorizationForToken(location);
                                        }
                                    });
                                }
                            }
                            // Committed after any linking checks; History.update refreshes the
                            // current entry when the location matches, otherwise it appends the
                            // entry and drops forward entries.
                            history.update(entry);
                            entry = null;
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs synchronously on the FX thread. Detaches only listeners recorded by the add...Listener
     * methods, plus the status and popup handlers; the history listeners and any error listener
     * stay attached.
     */
    public void removeAllHandlers() {
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                for (ChangeListener<String> c : locationChangeListeners) engine.locationProperty().removeListener(c);
                for (ChangeListener<String> c : titleChangeListeners) engine.titleProperty().removeListener(c);
                for (ChangeListener<Number> c : progressChangeListeners) engine.getLoadWorker().workDoneProperty().removeListener(c);
                for (ChangeListener<Boolean> c : runningChangeListeners) engine.getLoadWorker().runningProperty().removeListener(c);
                for (ChangeListener<Document> c : documentChangeListeners) engine.documentProperty().removeListener(c);

                locationChangeListeners.clear();
                titleChangeListeners.clear();
                progressChangeListeners.clear();
                runningChangeListeners.clear();
                runningChangeListeners.clear();
                documentChangeListeners.clear();

                engine.setOnStatusChanged(null);
                engine.setCreatePopupHandler(null);
            }
        });
    }

    /**
     * Each add...Listener method wraps the callback, registers it on the FX thread before
     * returning, and records it for removeAllHandlers; a null callback registers nothing and
     * records null.
     */
    public void addDocumentChangeListener(final Callback<Document> doc) {
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                documentChangeListeners.add(addListener(doc, engine.documentProperty()));
            }
        });
    }

    public void addLocationChangeListener(final Callback<String> location) {
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                locationChangeListeners.add(addListener(location, engine.locationProperty()));
            }
        });
    }

    public void addTitleChangeListener(final Callback<String> title) {
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                titleChangeListeners.add(addListener(title, engine.titleProperty()));
            }
        });
    }

    public void addRunningChangeListener(final Callback<Boolean> callback) {
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                runningChangeListeners.add(addListener(callback, engine.getLoadWorker().runningProperty()));
            }
        });
    }

    public void addProgressChangeListener(final Callback<Number> callback) {
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                progressChangeListeners.add(addListener(callback, engine.getLoadWorker().workDoneProperty()));
            }
        });
    }

    public void setStatusHandler(final Callback<String> callback) {
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                // Replaces any earlier status handler; the status text goes through callback.call,
                // which runs it on that callback's own thread.
                engine.setOnStatusChanged(new EventHandler<WebEvent<String>>() {
                    @Override
                    public void handle(WebEvent<String> event) {
                        callback.call(event.getData());
                    }
                });
            }
        });
    }

    /**
     * Replaces the engine's popup handler on the FX thread; removeAllHandlers resets it to null.
     */
    public void setCreatePopupHandler(final javafx.util.Callback<PopupFeatures, WebEngine> handler) {
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                engine.setCreatePopupHandler(handler);
            }
        });
    }

    public void setErrorHandler(final Callback<Throwable> error) {
        Helpers.doAction(new Runnable() {
            @Override
            public void run() {
                // A null handler removes the last recorded listener when there is one. Any other
                // call registers a new listener and records only that one, so listeners from
                // earlier calls remain attached.
                if (error == null && errorListener != null) {
                    engine.getLoadWorker().exceptionProperty().removeListener(errorListener);
                }
                else {
                    engine.getLoadWorker().exceptionProperty().addListener(errorListener = new ChangeListener<Throwable>() {
                        @Override
                        public void changed(ObservableValue<? extends Throwable> o, Throwable old, Throwable value) {
                            // The exception property can change in other states; only a FAILED
                            // load is printed and reported.
                            if (engine.getLoadWorker().getState() == Worker.State.FAILED) {
                                engine.getLoadWorker().getException().printStackTrace();
                                if (error != null)
                                    error.call(engine.getLoadWorker().getException());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the listener so callers can store it for later removal, or null without registering
     * anything when call is null.
     */
    private static <T> ChangeListener<T> addListener(final Callback<T> call, ObservableValue<T> value) {
        if (call != null) {
            ChangeListener<T> listener = new ChangeListener<T>() {
                @Override
                public void changed(ObservableValue<? extends T> value, T oldValue, T newValue) {
                    // Only the new value is forwarded, through call, which runs it on the
                    // callback's thread.
                    call.call(newValue);
                }
            };
            value.addListener(listener);
            return listener;
        }
        return null;
    }

    @Override
    protected void callImpl(String value) {
        // Reached through the inherited call, which puts this on the FX thread.
        engine.load(value);
    }

    @Override
    protected void callImplHTML(String value) {
        // Reached through callHTML on the FX thread; the string is loaded as page content, not as
        // a URL.
        engine.loadContent(value);
    }

    public WebEngine getEngine() {
        return engine;
    }

    public String getTitle() {
        return engine.getTitle();
    }

    public String getLocation() {
        return engine.getLocation();
    }

    public History getHistory() {
        return history;
    }

    /**
     * Builds a fresh Entry from the engine; when the location is null or blank, both of its fields
     * stay null.
     */
    public Entry getEntry() {
        return new Entry(engine.getLocation(), engine.getTitle());
    }

    /**
     * Method marks all paragraphs containing selected word
     * @param text, selected text
     * @param el element which will be marked.
     */
    private void markElement(String text, Element el) {
        // Walks the DOM depth-first: a P element is checked for the text across all its descendant
        // text and styled, and its children are not visited; other elements recurse into their
        // element children only.
        if (el.getNodeName().equals("P")) {
            String content = el.getTextContent();
            boolean found = false;
            if (content != null) {
                if (content.indexOf(text) != -1) {
                    found = true;
                }
            }
            iterate(el, found);
        } else {
            NodeList childNodes = el.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node item = childNodes.item(i);
                if (item instanceof Element) {
                    markElement(text, (Element) item);
                }
            }
        }
    }

    /**
     * Appended to or removed from a paragraph's style attribute by iterate, and matched there as
     * an exact substring.
     */
    private String paragraphBorder = "border-style:solid; border-width:thin; border-color:#FF6600;";

    /**
     * Keeps the border in step with found: adds it when found and missing, removes it when not
     * found and present, and creates a style holding only the border when found and no style
     * exists. For example, style color:red; with found true becomes color:red; followed by the
     * border declarations.
     */
    private void iterate(Element el, boolean found) {
        NamedNodeMap attributesList = el.getAttributes();
        String style = null;
        for (int j = 0; j < attributesList.getLength(); j++) {
            String name = attributesList.item(j).getNodeName();
            if (name.equals("style")) {
                style = attributesList.item(j).getNodeValue();
                break;
            }
        }
        if (style != null) {
            int i = style.indexOf(paragraphBorder);
            if (!found) {
                if (i != -1) {
                    style = style.replace(paragraphBorder, "");
                    el.setAttribute("style", style);
                }
            } else if (i == -1) {
                style += paragraphBorder;
                el.setAttribute("style", style);
            }
        } else if (found)
            el.setAttribute("style", paragraphBorder);
    }

    private void highlight(WebEngine engine, String text) {
        // Depends on a $ function with highlight and removeHighlight being defined in the loaded
        // page; earlier highlights are removed before the new text is highlighted.
        engine.executeScript("$('body').removeHighlight().highlight('" + escapeScriptString(text) + "')");
    }

    private void removeHighlight(WebEngine engine) {
        engine.executeScript("$('body').removeHighlight()");
    }

    public static void clearPersistentCookieStore() {
        // With no shared store yet, a temporary one is created only to clear the saved cookies and
        // then dropped, so the next default constructor still finds null and installs the handler.
        if (cookieStore == null) {
            cookieStore = new PersistentCookieStore();
            cookieStore.removeAll();
            cookieStore = null;
        }
        else
            cookieStore.removeAll();
    }
}
