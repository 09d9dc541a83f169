/*
 * Serves translation-memory lookups and updates to one remote client over a socket, one thread per
 * connection. The run loop reads text lines and gathers them until an "EOI" line, then treats the
 * gathered text as an update (key and value split by "<=+>") or as a search against the memory
 * currently shown in the memory view. Search replies go back as serialized objects through an
 * ObjectOutputStream. A segment parser is kept per thread and rebuilt only when the memory name or
 * language pair changes. setMainView must be called before the thread starts, because run and
 * initParser read the view it stores.
 */
package translator.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import translator.AppPreferences;
import translator.MainView;
import translator.Project;
import translator.SegmentParser;
import translator.TranslationUnitMap;
import translator.XMLHelper;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.tmx.TMX;
import translator.tmx.TMXResult;

/**
 *
 * This class defines a thread for a RendezVous server. It runs
 * infinitely, until an error occurs or the client agent quits.
 * The server allows up to 1,000 translation units on the free version.  
 */

public class RendezVousServerThread extends Thread {

    private Socket socket = null;
    private MainView topui;
    private MemoryView mv;
    /**
     * Cached parser, reused across searches until the memory name or either language code differs
     * from the three fields below.
     */
    private SegmentParser parser;
    /**
     * Memory name and language codes the cached parser was built for; null until the first cache
     * miss.
     */
    private String memoryID;
    private String sourceLang;
    private String targetLang;
    private ObjectOutputStream oos;
    private BufferedReader in;
    private String host;
    /**
     * Set around each search call; a query is handled only while it is false, and a failed reply
     * write clears it.
     */
    private boolean running;

    /**
     * Creates a new serve thread to read and process requests from a client.
     *
     * @param socket the client connection
     */
    public RendezVousServerThread(Socket socket) {
        super("RendezVousServerThread");
        this.socket = socket;
    }

    /**
     * Stores the main window and caches its memory view; run fetches the current memory from that
     * view for every query.
     */
    void setMainView(MainView topui) {
        this.topui = topui;
        this.mv = topui.getMemoryView();
    }

    /**
     * Builds a parser from the memory's matching, priority and statistics settings and its TU map,
     * and also assigns it to the field. Function words are set only when both lists exist. The
     * source locale comes from the open project, or from the TMX when the project has none; with
     * no project it is left unset.
     */
    private SegmentParser initParser(Memory mem) {
        TMX tmx = mem.getTMX();
        TranslationUnitMap tumap = tmx.getTUMap();
        int matchtype = mem.getMatchType();
        boolean prefixmatch = mem.getPrefixMatch();
        boolean caseMatch = mem.getCaseMatch();

        parser = new SegmentParser(mem);
        parser.setCompareTargets(mem.isCompareTargets());
        parser.setPriority(mem.getPriority());
        parser.setMatchingType(matchtype, prefixmatch, caseMatch);
        parser.setTUMap(tumap);
        parser.setMemoryStatistics(mem.getMemoryStatistics());
        List fws = tumap.getFunctionWordsSource();
        List fwt = tumap.getFunctionWordsTarget();
        if (fws != null && fwt != null)
            parser.setFunctionWords(fws, fwt);

        Project project = topui.getProjectView().getProject();
        if (project != null) {
            Locale locale = project.getSrcLocale();
            if (locale == null)
                locale = tmx.getSrcLocale();

            parser.setSourceLocale(locale);
        }

        return parser;
    }

    public void run() {
        try {
            // The object stream is created first; its constructor writes the stream header the
            // client reads before any reply.
            oos = new ObjectOutputStream(socket.getOutputStream());
            in = new BufferedReader(new InputStreamReader(
                                    socket.getInputStream()));
            host = socket.getInetAddress().getHostName();
            // When confirmation is required, the question is asked on the Swing event thread and
            // invokeAndWait blocks here until it is answered.
            if (AppPreferences.request) {
                final boolean[] accepted = new boolean[1];
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            int i = JOptionPane.showConfirmDialog(topui,
                                    "Accept remote connection from " + host + "?",
                                    "Rendezvous request",
                                    JOptionPane.YES_NO_OPTION);
                            accepted[0] = (i == JOptionPane.YES_OPTION);
                        }
                    });
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; accepted[0] stays false, so the connection is
                    // closed below, as it is when the dialog code throws.
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                if (!accepted[0]) {
                    close();
                    return;
                }
                // Registers the session under the host name; close removes it with the same key.
                RendezVousServer.add(host, this);
            } else
                RendezVousServer.add(host, this);

            System.out.println (host + ": Hello!");
            String inputLine;
            StringBuffer sb = new StringBuffer();
            // A "#TrialVersion" line marks the client as trial for the rest of the connection and
            // is not added to any query.
            boolean trialVersionCilent = false;

            // Lines are joined without separators until "EOI": "Hello", "world", "EOI" gives the
            // query "Helloworld". With no memory loaded the query is dropped, and an empty query
            // gets no reply.
            while ((inputLine = in.readLine()) != null) {
                if (inputLine.equals("#TrialVersion")) {
                    trialVersionCilent = true;
                    continue;
                }
                if (inputLine.equals("EOI")) {
                    String query = sb.toString();
                    sb.setLength(0);
                    Memory mem = mv.getMemory();
                    if (mem != null) {
                        // "a<=+>b" gives key "a" and value "b"; the whole update is ignored when
                        // the server is set read-only.
                        int i = query.indexOf("<=+>");
                        if (i != -1) {
                            if (!AppPreferences.readonlyServer) {
                                String key = query.substring(0, i);
                                String value = query.substring(i + 4); // 4: length of "<=+>"
                                update(key, value, mem);
                            }
                        } else if (!running) {
                            running = true;
                            if (query.length() > 0)
                                search(query, mem, trialVersionCilent);
                            running = false;
                        }
                    }
                } else
                    sb.append(inputLine);
            }
            // The client closed its side (end of stream), so the session is ended.
            close();

        } catch (IOException e) {
            running = false;
            String mess = e.getMessage();
            System.out.println (host + ": " + mess);
        }
    }

    /**
     * Parses tags in both key and value, then writes the pair only if the memory is not read-only.
     */
    private synchronized void update(String key, String value, Memory mem) {
        key = XMLHelper.parseTags(key);
        value = XMLHelper.parseTags(value);
        boolean ro = mem.isReadOnly();
        if (!ro)
            mem.updateMemory(key, value, null, null);
    }

    /**
     * A trial client gets a localized String instead of a TMXResult once Memory.totalTUsLoaded
     * exceeds 1000, so the client must accept either type.
     */
    private synchronized void search(String query, Memory mem, boolean trialVersionClient) {
        if (trialVersionClient && Memory.totalTUsLoaded > 1000) {
            String m = ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).
                        getString("TRIAL VERSION LIMIT OF 1000 TRANSLATION UNITS IN THE MEMORY.");
            try {
                if (m != null)
                    oos.writeObject(m);
            } catch (IOException ex) {
                running = false;
                ex.printStackTrace();
            }
        } else {
            TMXResult result = null;
            String mid = mem.getName();
            String slang = mem.getSourceLangCode();
            String tlang = mem.getTargetLangCode();
            // The query is cleaned by the TMX's parser and looked up in its cache by the cleaned
            // text; only a miss runs the per-thread parser.
            String cleanSegment = mem.getTMX().getParser().cleanSegment(query);
            result = mem.getTMX().getParser().getFromCache(cleanSegment);
            if (result == null) {
                // On the first miss parser is null; later it is rebuilt when the memory name or
                // either language code differs from the recorded ones.
                if (parser == null || !mid.equals(memoryID) ||
                         !(slang.equals(sourceLang)) ||
                         !(tlang.equals(targetLang))) {
                    parser = initParser(mem);
                    memoryID = mid;
                    sourceLang = slang;
                    targetLang = tlang;
                }
                if (cleanSegment.trim().length() > 0)
                    result = parser.translate(query, cleanSegment, null, false);
                else // the guest waits for an answer, so a query without words gets an empty one
                    result = new TMXResult(slang, tlang, mem.getPriority(), mid);
            }
            // A failed write is printed and clears running, but the connection stays open for
            // further queries.
            try {
                if (result != null)
                    oos.writeObject(result);
            } catch (IOException ex) {
                running = false;
                ex.printStackTrace();
            }
        }
    }

    /**
     * Closes this session
     *
     */
    public void close() {
        // Streams are closed before the socket; if any close throws, the host is not removed from
        // the server and "Bye!" is not printed.
        try {
            if (oos != null)
                oos.close();
            if (in != null)
                in.close();
            if (!socket.isClosed())
                socket.close();
            RendezVousServer.remove(host);
            System.out.println (host + ": Bye!");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

}
